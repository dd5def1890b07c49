/*
 * Holds two broadcast action strings used across the application; both stay null until
 * refreshConstants fills them, and each call rebuilds them from the current package.
 */
package bravaro.GPS_Tag_lib;

/**
 * Broadcast actions of the application. They are built from the application package, so
 * refreshConstants must run after TagApplication has set APPLICATION_PACKAGE.
 */
public class Constants {
	public static String STATISTIC_CHANGED;
	public static String AUTO_START_STOP;

	public static void refreshConstants() {
		STATISTIC_CHANGED = TagApplication.APPLICATION_PACKAGE + ".STATISTIC_CHANGED";
		AUTO_START_STOP = TagApplication.APPLICATION_PACKAGE + ".AUTO_START_STOP";
	}
}
