/*
 * Shows one tappable entry for each name in the PARAM_NAMES string array extra. Tapping an entry
 * returns RESULT_OK with that entry's index and the PARAM_CONFIG_ID received, then closes the
 * screen.
 */
package bravaro.GPS_Tag_lib;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class W_send_custom extends PreferenceActivity 
 {
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	 {
		super.onCreate(savedInstanceState);
		
		setTitle(getString(R.string.choose_state));
		
		PreferenceScreen mainScreen = this.getPreferenceManager().createPreferenceScreen(this);
		
		// The caller must supply this array; its order sets the indexes reported back.
		final String[] paramNames = getIntent().getStringArrayExtra(W_send_param.PARAM_NAMES);
		// The id is only passed through: the caller receives the same value, or -1 if none was
		// sent.
		final long paramConfigId = getIntent().getLongExtra(W_send_param.PARAM_CONFIG_ID, -1);
		
		for(int i=0; i<paramNames.length; i++)
		 {
			Preference preference = new Preference(this);
			preference.setTitle( paramNames[i] );
			
			// Each listener captures its own final copy, so tapping the third entry reports 2
			// rather than the loop's last value.
			final int index = i;
					
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        	public boolean onPreferenceClick(Preference preference) 
	        	 {
	        		Intent intent = new Intent();
				    intent.putExtra(W_send_param.SELECTED_PARAM_IND, index);
				    intent.putExtra(W_send_param.PARAM_CONFIG_ID, paramConfigId);
				    
				    W_send_custom.this.setResult(RESULT_OK, intent);
				    W_send_custom.this.finish();
	        		
	                return true;
	        	 }
	         });
			
			mainScreen.addPreference( preference );
		 }		
		
		this.setPreferenceScreen(mainScreen);		
	 }
 }
