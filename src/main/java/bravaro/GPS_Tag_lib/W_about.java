/*
 * Shows the about layout and fills its version label with the application name followed by the
 * versionName read from the package manager.
 */
package bravaro.GPS_Tag_lib;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen opened from the main menu: the logo and the application name with its version.
 */
public class W_about extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_dialog);
		// Stays empty if the package lookup fails, so the label then shows the name and a trailing
		// space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			W_log.d(e);
		}
		((TextView) findViewById(R.id.version_about)).setText(getString(R.string.app_name) + " " + version);
	}

}
