/*
 * DialogFragment that builds either a progress dialog or an alert dialog from Bundle arguments:
 * PARAM_TYPE picks the kind, and PARAM_TEXT, if non-empty, wins over the string resource in
 * PARAM_TEXT_RES. A caller may also pass a ready AlertDialog, which is kept only in a field.
 * Because the instance is retained, that field survives rotation, and onCreateDialog closes such a
 * dialog if it is still owned by the old activity. onDestroyView detaches the dismiss listener so
 * the retained fragment is not removed when its old dialog goes away.
 */
package bravaro.GPS_Tag_lib.orange.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Contains all possible dialogs that can be shown from Orange UI
 */
public class Dialogs extends DialogFragment {

	// types of dialog that we want to show
	public static final int PROGRESS_DIALOG = 1;
	public static final int ALERT_DIALOG = 2;
	
	// args of dialog fragment in bundle
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_TEXT = "text";
	public static final String PARAM_TEXT_RES = "text_res";
	

	// if we need to show some special dialog. if specified sets it as return value onCreateDialog
	private AlertDialog alertDialog;

	/**
	 * args must be non-null; onCreateDialog reads it without a null check.
	 */
	public static Dialogs newInstance(Bundle args) {
		Dialogs dialog = new Dialogs();
		// sets parameters of dialog
		dialog.setArguments(args);
		return dialog;
	}
	
	/**
	 * Creates new dialog with given parameters.
	 *
	 * @param args 
	 * 	parameters for dialog
	 * @param alertDialog 
	 * 	{@link AlertDialog} that we want to display
	 * @return 
	 * 	new dialog
	 */
	public static Dialogs newInstance(Bundle args, AlertDialog alertDialog) {
		Dialogs dialog = newInstance(args);
		// Held only in this field, not in the arguments, so it is lost if the fragment is
		// recreated from saved state rather than retained.
		dialog.alertDialog = alertDialog;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		// if we want to show just progress dialog
		if (getArguments().getInt(PARAM_TYPE) == PROGRESS_DIALOG) {
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			dialog = progressDialog;
			// look through all possible text variables
			if (getArguments().getString(PARAM_TEXT) != null && !getArguments().getString(PARAM_TEXT).equals("")) {
				progressDialog.setMessage(getArguments().getString(PARAM_TEXT));
			} else {
				// With neither text given, getInt returns 0 and getString(0) has no resource to
				// load and throws, so callers must supply one of the two.
				progressDialog.setMessage(getString(getArguments().getInt(PARAM_TEXT_RES)));
			}
			// The Back key and outside touches do not close the progress dialog; callers must
			// dismiss it themselves.
			setCancelable(false);
		// if we want to show just alert dialog
		} else if (getArguments().getInt(PARAM_TYPE) == ALERT_DIALOG) {
			if ( alertDialog == null) {
				// The OK button has no listener, so pressing it only closes the dialog.
				AlertDialog builder = new AlertDialog.Builder(getActivity()).
						setPositiveButton(getString(android.R.string.ok), null).create();
				dialog = builder;
				// look through all possible text variables
				if (getArguments().getString(PARAM_TEXT) != null && !getArguments().getString(PARAM_TEXT).equals("")) {
					builder.setMessage(getArguments().getString(PARAM_TEXT));
				} else {
					builder.setMessage(getString(getArguments().getInt(PARAM_TEXT_RES)));
				}
			} else if (alertDialog.getOwnerActivity() != null && alertDialog.getOwnerActivity() != getActivity()) {
				// Kept over a rotation, the dialog still belongs to the old activity and its buttons
				// act on the old screen: it is closed, not shown in the new activity
				dismissAllowingStateLoss();
				// Returns a plain Dialog so onCreateDialog still returns something while the
				// fragment is being dismissed.
				dialog = super.onCreateDialog(savedInstanceState);
			} else {
				dialog = alertDialog;
			}
		} else {
			// Unknown types fall back to an empty base Dialog.
			dialog = super.onCreateDialog(savedInstanceState);
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Dialog);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// to prevent dialog from disappearing after orientation changed
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * Clears the dismiss listener of a retained dialog before its view is destroyed.
	 */
	@Override
	public void onDestroyView() {
		// DialogFragment sets itself as its dialog's dismiss listener. When the view is destroyed
		// during a configuration change, the closing dialog would otherwise reach onDismiss and
		// remove the retained fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}
	
}
