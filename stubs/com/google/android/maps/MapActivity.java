// Stand-in for the unavailable Google Maps add-on library (com.google.android.maps),
// written for this project: only what the project's code uses.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base activity of a screen that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Whether the activity shows route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
