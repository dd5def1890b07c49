/*
 * Runs a sign-in form (login, password and an embedded ChangeUid child fragment), checks the
 * inputs locally, then sends them through OrangeUtils.login with one shared JSON response handler.
 * The handler acts on the reply's "code". A 0 passes the login to the OrangeMain activity, 105
 * reveals the uid field, and 106 or 110 ask whether to replace a unit. Confirming that either
 * opens a unit chooser built from the reply's "units" object or logs in again with the override
 * flag. Every request is preceded by showProgress, whose dialog the handler callbacks dismiss.
 */
package bravaro.GPS_Tag_lib.orange.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.orange.OrangeUtils;
import bravaro.GPS_Tag_lib.orange.ui.OrangeMain;
import bravaro.GPS_Tag_lib.utility.Utils;

public class SignIn extends Fragment {

    /**
     * Its visibility decides which id a regular login sends: the typed uid when shown, the device
     * default id otherwise.
     */
    private ChangeUid changeUid;

    private EditText login;
    private EditText password;

    private TextView error;

    /**
     * Overwritten by each showProgress call, so the callbacks dismiss only the most recently shown
     * dialog.
     */
    private Dialogs progress;

    private String sentUid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.orange_sign_in, container, false);

        login = (EditText) view.findViewById(R.id.login);
        password = (EditText) view.findViewById(R.id.password);

        error = (TextView) view.findViewById(R.id.error);

        changeUid = new ChangeUid();

        // The child fragment manager places the uid field inside this form's uid_fragment
        // container, and with no back stack entry the Back key cannot remove it.
        getChildFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.uid_fragment, changeUid).commit();

        view.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((OrangeMain) getActivity()).hideSoftKeyboard();
                // A failed check has already written its message, so nothing is sent.
                if (inputsAreValid()) {
                    showProgress();
                    if (changeUid.isVisible()) {
                        sentUid = changeUid.getAndUpdateUid();
                    } else {
                        sentUid = Utils.getDefaultId(getActivity());
                    }
                    // The field is hidden again once read; a later 105 reply is what shows it
                    // again.
                    changeUid.changeVisibility(false);
                    // The false flag and null unit id mark a regular login, as opposed to
                    // loginWithOverride.
                    OrangeUtils.login(login.getText().toString(), password.getText().toString(), sentUid,
                            getString(R.string.map_request_lang), false, handler, null);
                }
            }
        });

        return view;
    }

    /**
     * Shared by regular and override logins, so replies to both arrive here and a 105 or 106 can
     * come back from either.
     */
    JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(JSONObject jsonObject) {
            super.onSuccess(jsonObject);
            // Dismissed before the isAdded check so the dialog closes even when the reply has
            // nowhere to be shown; state loss is allowed because the reply can land after state
            // was saved.
            progress.dismissAllowingStateLoss();
            // A screen that was left or rebuilt (rotated) meanwhile has no activity to show the reply in
            if (!isAdded()) {
                return;
            }

            // A reply without "code", or one whose fields fail to parse, drops through to showing
            // the raw JSON below.
            if (jsonObject.has("code")) {
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // If "login" is missing, getString throws and the raw JSON is shown
                        // instead of the success screen.
                        String l = jsonObject.getString("login");
                        ((OrangeMain) getActivity()).success(getString(R.string.success_login_text, l), l);
                    } else if (code == 105) {
                        changeUid.changeVisibility(true);
                    } else if (code == 103) {
                        error.setText(R.string.wrong_login_or_password);
                    } else if (code == 106 || code == 110) {
                        showReplaceAlert(jsonObject);
                    } else {
                        // Any other code shows the server's "text"; a missing "text" likewise ends
                        // in the raw JSON.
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
     * The checks run in order and the first failure's message wins. With login "abc" and no
     * network, only wrong_login appears. The 8-character uid minimum applies only while the uid
     * field is visible, and its message goes to that field rather than to error.
     */
    private boolean inputsAreValid() {
        if (login.getText().length() < 4) {
            error.setText(R.string.wrong_login);
            return false;
        }
        if (!Utils.haveInternet(getActivity())) {
            error.setText(R.string.no_network_connection);
            return false;
        }
        if (changeUid.isVisible() && changeUid.getUid().length() < 8) {
            changeUid.setErrorText(R.string.wrong_uid);
            return false;
        }
        if (password.getText().length() < 1) {
            error.setText(R.string.empty_password);
            return false;
        }
        return true;
    }

    /**
     * Builds two parallel arrays so the tapped index maps back to its key. Each label reads "name
     * (type-imei)", with absent fields left empty. For example, {"42":{"name":"Car","imei":"123"}}
     * gives the label "Car (-123)" and the id "42". A non-object value still gets a slot, with an
     * empty label.
     */
    private void showUnitChooseDialog(JSONObject result) {
        Bundle b = new Bundle();
        b.putInt(Dialogs.PARAM_TYPE, Dialogs.ALERT_DIALOG);

        CharSequence[] units = new CharSequence[result.length()];
        final String[] unitIds = new String[units.length];
        int i = 0;
        String key;
        for (Iterator<String> iterator = result.keys(); iterator.hasNext();) {
            key = iterator.next();
            StringBuilder unit = new StringBuilder();
            if (result.optJSONObject(key) != null) {
                JSONObject jObj = result.optJSONObject(key);
                if (jObj.has("name")) {
                    unit.append(jObj.optString("name"));
                }
                unit.append(" (");
                if (jObj.has("type")) {
                    unit.append(jObj.optString("type"));
                }
                unit.append("-");
                if (jObj.has("imei")) {
                    unit.append(jObj.optString("imei"));
                }
                unit.append(")");
            }
            units[i] = unit;
            unitIds[i++] = key;
        }

        AlertDialog ad = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.choose_unit)).setItems(units, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loginWithOverride(unitIds[which]);
            }
        }).create();
        Dialogs alert = Dialogs.newInstance(b, ad);
        alert.show(getActivity().getSupportFragmentManager(), "choose");
    }

    /**
     * An override login always sends the device default id, never the uid field, together with the
     * true flag and the chosen unit id (null when no units were offered).
     */
    private void loginWithOverride(String unitId) {
        showProgress();
        OrangeUtils.login(login.getText().toString(), password.getText().toString(), Utils.getDefaultId(getActivity()), getString(R.string.map_request_lang), true,
                handler, unitId);
    }

    private void showReplaceAlert(final JSONObject result) {
        Bundle b = new Bundle();
        b.putInt(Dialogs.PARAM_TYPE, Dialogs.ALERT_DIALOG);
        AlertDialog ad = new AlertDialog.Builder(getActivity()).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // "units" must be a non-empty JSON object for the chooser; otherwise Yes logs in
                // with override and no unit. No just closes the alert.
                if (result.has("units") && result.optJSONObject("units") != null && result.optJSONObject("units").length() > 0) {
                    dialog.dismiss();
                    showUnitChooseDialog(result.optJSONObject("units"));
                } else {
                    loginWithOverride(null);
                }
            }
        }).setNegativeButton(getString(R.string.no), null).setMessage(getString(R.string.do_you_want_to_replace_unit)).create();
        Dialogs alert = Dialogs.newInstance(b, ad);
        alert.show(getActivity().getSupportFragmentManager(), "alert");
    }

    /**
     * Both the regular and the override login pass through here before their request.
     */
    private void showProgress() {
        Bundle b = new Bundle();
        b.putInt(Dialogs.PARAM_TYPE, Dialogs.PROGRESS_DIALOG);
        b.putInt(Dialogs.PARAM_TEXT_RES, R.string.signing_up_doted);
        progress = Dialogs.newInstance(b);
        progress.show(getActivity().getSupportFragmentManager(), "progress");
    }

}
