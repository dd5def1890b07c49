package bravaro.GPS_Tag_lib.utility;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;

/**
 * Keeps the last location the application received (before any filtering) in the STATISTICS
 * prefs, apart from the last sent position ("last_*" keys), and gives it back as a Location
 * with the satellite count and battery level as extras.
 */
public class LocationHelper {

    public static final String SAT_KEY = "lal_sat_key";
    public static final String BATTERY_KEY = "lal_battery_key";

    private static final String PROVIDER = "lal_provider";
    private static final String TIME = "lal_time";
    private static final String LATITUDE = "lal_lat";
    private static final String LONGITUDE = "lal_lon";
    // Optional values; an empty text means the location had none.
    private static final String ALTITUDE = "lal_altitude";
    private static final String SPEED = "lal_speed";
    private static final String BEARING = "lal_bearing";
    private static final String ACCURACY = "lal_accuracy";

    public static void saveLastAppLocation(TagSharedPrefs statistics, Location location, int sats, float battery) {
        statistics.edit()
                .putString(PROVIDER, location.getProvider())
                .putLong(TIME, location.getTime())
                .putString(LATITUDE, String.valueOf(location.getLatitude()))
                .putString(LONGITUDE, String.valueOf(location.getLongitude()))
                .putString(ALTITUDE, location.hasAltitude() ? String.valueOf(location.getAltitude()) : "")
                .putString(SPEED, location.hasSpeed() ? String.valueOf(location.getSpeed()) : "")
                .putString(BEARING, location.hasBearing() ? String.valueOf(location.getBearing()) : "")
                .putString(ACCURACY, location.hasAccuracy() ? String.valueOf(location.getAccuracy()) : "")
                .putInt(SAT_KEY, sats)
                .putFloat(BATTERY_KEY, battery)
                .commit();
    }

    /**
     * The last saved location, or null when none was saved yet.
     */
    public static Location getLastLocation(Context context) {
        TagSharedPrefs statistics = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.STATISTICS);
        if (!statistics.contains(TIME))
            return null;
        Location location = new Location(statistics.getString(PROVIDER, ""));
        location.setTime(statistics.getLong(TIME, 0));
        location.setLatitude(Double.parseDouble(statistics.getString(LATITUDE, "0")));
        location.setLongitude(Double.parseDouble(statistics.getString(LONGITUDE, "0")));
        String value = statistics.getString(ALTITUDE, "");
        if (value.length() > 0)
            location.setAltitude(Double.parseDouble(value));
        value = statistics.getString(SPEED, "");
        if (value.length() > 0)
            location.setSpeed(Float.parseFloat(value));
        value = statistics.getString(BEARING, "");
        if (value.length() > 0)
            location.setBearing(Float.parseFloat(value));
        value = statistics.getString(ACCURACY, "");
        if (value.length() > 0)
            location.setAccuracy(Float.parseFloat(value));

        Bundle extras = new Bundle();
        extras.putInt(SAT_KEY, statistics.getInt(SAT_KEY, 0));
        extras.putFloat(BATTERY_KEY, statistics.getFloat(BATTERY_KEY, -1));
        location.setExtras(extras);
        return location;
    }
}
