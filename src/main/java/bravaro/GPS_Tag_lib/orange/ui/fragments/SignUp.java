/*
 * Runs a registration form (login, email, password and an embedded ChangeUid child fragment),
 * validates the inputs and sends them through OrangeUtils.register with a shared JSON response
 * handler. The handler acts on the reply's "code": 0 hands the login to the OrangeMain activity
 * with a message that includes the email, 105 reveals the uid field for another try, 107 reports
 * an existing user, and other codes show the server's text. A progress dialog stored in a field is
 * opened before the request and dismissed by whichever callback fires.
 */
package bravaro.GPS_Tag_lib.orange.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.orange.OrangeUtils;
import bravaro.GPS_Tag_lib.orange.ui.OrangeMain;
import bravaro.GPS_Tag_lib.utility.Utils;

public class SignUp extends Fragment {

    /**
     * Its visibility decides whether the typed uid or the device default id is sent.
     */
    private ChangeUid changeUid;

    private EditText login;
    private EditText email;
    private EditText password;


    private TextView error;
    private Dialogs progress;

    private String sentUid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.orange_sign_up, container, false);

        login = (EditText) view.findViewById(R.id.login);
        email = (EditText) view.findViewById(R.id.email);
        password = (EditText) view.findViewById(R.id.password);

        error = (TextView) view.findViewById(R.id.error);

        changeUid = new ChangeUid();

        // The child fragment manager puts the uid field inside this form's uid_fragment container
        // without a back stack entry.
        getChildFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.uid_fragment, changeUid).commit();

        view.findViewById(R.id.sign_up).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((OrangeMain) getActivity()).hideSoftKeyboard();
                if (inputsAreValid()) {
                    Bundle b = new Bundle();
                    b.putInt(Dialogs.PARAM_TYPE, Dialogs.PROGRESS_DIALOG);
                    b.putInt(Dialogs.PARAM_TEXT_RES, R.string.signing_up_doted);
                    progress = Dialogs.newInstance(b);
                    progress.show(getActivity().getSupportFragmentManager(), "progress");

                    // The field is read while visible, then hidden; only a 105 reply reveals it
                    // again.
                    if (changeUid.isVisible()) {
                        sentUid = changeUid.getAndUpdateUid();
                    } else {
                        sentUid = Utils.getDefaultId(getActivity());
                    }
                    changeUid.changeVisibility(false);
                    OrangeUtils.register(login.getText().toString(), email.getText().toString(), password.getText().toString(),
                            sentUid, getString(R.string.map_request_lang), handler);
                }
            }
        });

        return view;
    }

    JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(JSONObject jsonObject) {
            super.onSuccess(jsonObject);
            // Dismissed before the isAdded check so the dialog closes even if the reply cannot be
            // shown; state loss is allowed for replies that land after state was saved.
            progress.dismissAllowingStateLoss();
            // A screen that was left or rebuilt (rotated) meanwhile has no activity to show the reply in
            if (!isAdded()) {
                return;
            }

            // A reply without "code", or one missing "login" or "text" where needed, ends in the
            // raw JSON being shown.
            if (jsonObject.has("code")) {
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // The email in the message is read from the field when the reply arrives,
                        // so it reflects any edit made while waiting.
                        String l = jsonObject.getString("login");
                        ((OrangeMain) getActivity()).success(
                                getString(R.string.success_registration_text, l, email.getText()), l);
                    } else if (code == 105) {
                        changeUid.changeVisibility(true);
                    } else if (code == 107) {
                        error.setText(R.string.user_already_exists);
                    } else {
                        error.setText(jsonObject.getString("text"));
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            error.setText(jsonObject.toString());
        }

        // Both failure overloads, for a JSON body and for a plain string body, show the same short
        // connection error.
        @Override
        public void onFailure(Throwable throwable, JSONObject jsonObject) {
            super.onFailure(throwable, jsonObject);
            progress.dismissAllowingStateLoss();

            error.setText(R.string.con_error_short);
        }

        @Override
        public void onFailure(Throwable throwable, String s) {
            super.onFailure(throwable, s);
            progress.dismissAllowingStateLoss();

            error.setText(R.string.con_error_short);
        }

    };

    /**
     * The order differs from sign-in: password comes before the network check, the email must
     * match OrangeUtils.EMAIL_ADDRESS, and the uid comes last. With an empty password and no
     * network, only empty_password appears.
     */
    private boolean inputsAreValid() {
        if (login.getText().length() < 4) {
            error.setText(R.string.wrong_login);
            return false;
        }
        if (password.getText().length() < 1) {
            error.setText(R.string.empty_password);
            return false;
        }
        if (!Utils.haveInternet(getActivity())) {
            error.setText(R.string.no_network_connection);
            return false;
        }
        if (!OrangeUtils.EMAIL_ADDRESS.matcher(email.getText()).matches()) {
            error.setText(R.string.wrong_email);
            return false;
        }
        if (changeUid.isVisible() && changeUid.getUid().length() < 8) {
            changeUid.setErrorText(R.string.wrong_uid);
            return false;
        }
        return true;
    }
}
