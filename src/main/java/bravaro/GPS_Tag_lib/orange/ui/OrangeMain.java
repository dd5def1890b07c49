/*
 * Hosts the sign-in flow: a fragment with id sign_in plus a container, into which signUp, forgot
 * and success swap fragments while hiding sign_in. signUp and forgot push a back stack entry, so
 * Back returns to sign-in. success pops that entry, shows the Success fragment without one and
 * records the signed-in login in settings. skip leaves for W_main without signing in.
 */
package bravaro.GPS_Tag_lib.orange.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.W_main;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.orange.ui.fragments.ForgotPassword;
import bravaro.GPS_Tag_lib.orange.ui.fragments.SignUp;
import bravaro.GPS_Tag_lib.orange.ui.fragments.Success;

public class OrangeMain extends FragmentActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.orange_main);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// restart the activity with the same intent
		finish();
		startActivity(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		View mainContainer = findViewById(R.id.main_container);
		// setBackground exists from API 16 on; older releases use setBackgroundDrawable. Either
		// way the view stops holding its background drawable.
		if (Build.VERSION.SDK_INT < 16) {
			mainContainer.setBackgroundDrawable(null);
		} else {
			mainContainer.setBackground(null);
		}
	}
	
	
	/**
	 * Starts {@link SignUp} fragment.
	 * 
	 * @param view
	 */
	public void signUp(View view) {
		// The View argument is unused; a public void method taking a View is what a layout onClick
		// attribute needs.
		switchMainFragment(new SignUp());
	}
	
	/**
	 * Starts {@link ForgotPassword} fragment.
	 * 
	 * @param view
	 */
	public void forgot(View view) {
		switchMainFragment(new ForgotPassword());
	}
	
	/**
	 * The back stack entry lets Back undo both the replace and the hide, bringing sign-in back.
	 */
	private void switchMainFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack("switch");
		transaction.replace(R.id.container, fragment);
		transaction.hide(getSupportFragmentManager().findFragmentById(R.id.sign_in));
		transaction.commit();
	}

	/**
	 * Starts {@link Success} fragment.
	 *
	 * @param text 
	 * 	text to display in success fragment
	 */
	public void success(String text, String login) {
		saveSigning(login);
		Fragment success = new Success();
		Bundle args = new Bundle();
		args.putString("success_text", text);
		success.setArguments(args);
		// Pops the entry pushed by switchMainFragment before the new transaction is queued, and
		// the new one adds no entry, so Back from Success does not return to the form.
		getSupportFragmentManager().popBackStack();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.disallowAddToBackStack();
		transaction.replace(R.id.container, success);
		transaction.hide(getSupportFragmentManager().findFragmentById(R.id.sign_in));
		transaction.commit();
	}
	
	private void saveSigning(String login) {
		// Settings go through TagSharedPrefs under orange_is_signed and orange_signed_login; the
		// writes take effect on commit.
		TagSharedPrefs.TagEditor settings = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS).edit();
		settings.putBoolean("orange_is_signed", true);
		settings.putString("orange_signed_login", login);
		settings.commit();
	}
	
	public void skip(View view) {
		// This activity is finished, so Back from W_main does not return to sign-in.
		finish();
		startActivity(new Intent(this, W_main.class));
	}
	
	public void hideSoftKeyboard() {
		InputMethodManager inputMethodManager= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Each part can be null, e.g. when no view has focus; the keyboard is then left as is.
		if ( inputMethodManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
}
