package bravaro.GPS_Tag_lib.orange.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bravaro.GPS_Tag_lib.R;

/**
 * Shown after a successful sign in or sign up with the "success_text" argument. Its button calls
 * OrangeMain.skip (android:onClick in orange_success), which opens W_main.
 */
public class Success extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.orange_success, container, false);
		((TextView) view.findViewById(R.id.success_text)).setText(getArguments().getString("success_text"));
		return view;
	}

}
