/*
 * Password reset form: the button hides the keyboard, validates login, network and email, shows a
 * non-cancelable progress Dialogs and calls OrangeUtils.reset with the default device id and the
 * language from map_request_lang. The handler field receives the reply, dismisses that progress
 * dialog and writes the outcome into the error view, in black for success and red otherwise.
 */
package bravaro.GPS_Tag_lib.orange.ui.fragments;

import android.graphics.Color;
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

public class ForgotPassword extends Fragment {
	
	private EditText login;
	private EditText email;
	private TextView error;
	private Dialogs progress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.orange_forgot_password, container, false);
		login = (EditText) view.findViewById(R.id.login);
		email = (EditText) view.findViewById(R.id.email);
		error = (TextView) view.findViewById(R.id.error);
		view.findViewById(R.id.reset_password).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// to hide keyboard 
				((OrangeMain)getActivity()).hideSoftKeyboard();
				if (inputsAreValid()) {
					Bundle bundle = new Bundle();
					bundle.putInt(Dialogs.PARAM_TYPE, Dialogs.PROGRESS_DIALOG);
					bundle.putInt(Dialogs.PARAM_TEXT_RES, R.string.resetting_doted);
					// Assigned before reset is called, so progress is set by the time any handler
					// callback runs.
					progress = Dialogs.newInstance(bundle);
					progress.show(getActivity().getSupportFragmentManager(), "progress");
					OrangeUtils.reset(login.getText().toString(), email.getText().toString(), 
							Utils.getDefaultId(getActivity()), getString(R.string.map_request_lang), handler);
				}
			}
		});
		return view;
	}
	
	/**
	 * Checks if all inputs are valid. Sets error string in {@link #error}.
	 * 
	 * @return
	 * 	<code>true</code> if inputs are valid
	 */
	private boolean inputsAreValid() {
		// Checks run in order and only the first failure is shown: a login under 4 characters,
		// then no network, then an email that fails EMAIL_ADDRESS.
		boolean valid = false;
		if ( login.getText().length() < 4 ) {
			error.setText(R.string.wrong_login);
			error.setTextColor(Color.RED);
		} else if (!Utils.haveInternet(getActivity())) {
			error.setText(R.string.no_network_connection);
			error.setTextColor(Color.RED);
		} else if (!OrangeUtils.EMAIL_ADDRESS.matcher(email.getText()).matches()) {
			error.setText(R.string.wrong_email);
			error.setTextColor(Color.RED);
		} else {
			valid = true;
		}
		return valid;
	}
	
	JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
		public void onSuccess(org.json.JSONObject response) {
			super.onSuccess(response);
			// Dismissed before the isAdded check so the dialog closes even when this screen is
			// gone; the state-loss variant also works after the activity has saved its state.
			progress.dismissAllowingStateLoss();
			// A screen that was left or rebuilt (rotated) meanwhile has no activity to show the reply in
			if (!isAdded()) {
				return;
			}
			if (response.has("code")) {
				try {
					int code = response.getInt("code");
					if (code == 0) {
						// Code 0 formats the entered email into password_has_sent and shows it in
						// black.
						error.setText(getString(R.string.password_has_sent, email.getText()));
						error.setTextColor(Color.BLACK);
					} else if (code == 109) {
						error.setText(R.string.wrong_login_or_email);
						error.setTextColor(Color.RED);
					} else {
						// Any other code shows the server's text field; if that field is missing,
						// getString throws and the raw response is shown below instead.
						error.setText(response.getString("text"));
						error.setTextColor(Color.RED);
					}
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached when there is no code or reading the reply fails; shows the whole JSON reply
			// and keeps the previous text color.
			error.setText(response.toString());
		};

		// Both failure overloads, for a JSON and for a text error body, show the same short
		// connection error.
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			progress.dismissAllowingStateLoss();
			error.setText(R.string.con_error_short);
			error.setTextColor(Color.RED);
		};
        
        public void onFailure(Throwable e, String response) {
        	super.onFailure(e, response);
			progress.dismissAllowingStateLoss();
			error.setText(R.string.con_error_short);
			error.setTextColor(Color.RED);
        };
	};
}
