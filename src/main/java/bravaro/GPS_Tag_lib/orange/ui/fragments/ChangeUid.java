/*
 * Child fragment that edits the unit id: the field starts with Utils.getDefaultId, a button swaps
 * in 8 random hex characters, and getAndUpdateUid stores the text as unit_id and broadcasts it.
 * changeVisibility shows or hides the fragment through the parent's child FragmentManager, so
 * getParentFragment must be non-null whenever it runs. The view starts hidden with the
 * unit_already_exists message preset.
 */
package bravaro.GPS_Tag_lib.orange.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.receivers.UnitIdChangeReceiver;
import bravaro.GPS_Tag_lib.utility.Utils;

public class ChangeUid extends Fragment {

	private EditText uid;
	private TextView error;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.orange_change_uid, container, false);
		uid = (EditText) view.findViewById(R.id.uid);
		uid.setText(Utils.getDefaultId(getParentFragment().getActivity()));
		error = (TextView) view.findViewById(R.id.error);
		view.findViewById(R.id.generate_uid).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first 8 characters of a random UUID are hex digits, e.g. 3f9a1c0b.
				uid.setText(UUID.randomUUID().toString().substring(0, 8));
			}
		});
		// A new fragment is not hidden yet, so this call takes the hide branch and presets the
		// error text.
		changeVisibility(false);
		return view;
	}
	
	public void changeVisibility(boolean visible) {
		FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
		fragmentTransaction.disallowAddToBackStack();
		// Only a real change queues a show or hide; otherwise an empty transaction is still
		// committed.
		if (visible && isHidden()) {
			fragmentTransaction.show(this);
		} else if ( !isHidden() && !visible){
			fragmentTransaction.hide(this);
			// The error text is set while hiding, so the message is already in place when the view
			// is shown again.
			setErrorText(R.string.unit_already_exists);
		}
		fragmentTransaction.commit();
	}

	/**
	 * Sets the error string of error view.
	 * @param textResource 
	 * 	string resource of text
	 */
	public void setErrorText(int textResource) {
		error.setText(textResource);
	}

	/**
	 * Gets the string in UID view.
	 * 
	 * @return
	 *	UID
	 */
	public String getUid() {
		return uid.getText().toString();
	}
	
	/**
	 * Updates unit id field in preferences with UID in view.
	 * 
	 * @return
	 * 	Value that is set to field
	 */
	public String getAndUpdateUid() {
		// Saved before the broadcast is sent; the same string is stored, broadcast and returned.
		String uid = getUid();
		TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(getActivity().getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		TagSharedPrefs.TagEditor editor = settings.edit();
		editor.putString("unit_id", uid);
		editor.commit();
		UnitIdChangeReceiver.sendUnitChangedBroadcast(getActivity(),uid);
		return uid;
	}
}
