/*
 * Static helpers for the tag service and its widgets. They check whether W_service is running in
 * this package, probe GPS, network-location and connectivity state, and read or seed "unit_id" in
 * the SETTINGS store of TagSharedPrefs. validateUnitId builds on getDefaultId. migratePrefs copies
 * older SharedPreferences files into TagSharedPrefs. collectParams posts the SETTINGS contents to
 * a stats endpoint and writes the reply back there. backgroundDataEnabled and showNewServerAlert
 * build dialogs, so they need a Context that can show one; backgroundDataEnabled needs an
 * Activity.
 */
package bravaro.GPS_Tag_lib.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.TagApplication;
import bravaro.GPS_Tag_lib.W_log;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.receivers.UnitIdChangeReceiver;
import bravaro.GPS_Tag_lib.services.W_service;

public class Utils {
    /**
     * Scans every running service the ActivityManager reports and requires both the class name and
     * the package to match, so a same-named service under another package does not count.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (W_service.class.getName().equals(service.service.getClassName())) {
                if (TagApplication.APPLICATION_PACKAGE.equals(service.service.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true on API 14 and later without checking anything; only older releases consult the
     * background-data setting. When that setting is off, the method shows a non-cancelable dialog
     * and returns false at once, so the caller gets false before the user picks a button.
     */
    public static boolean backgroundDataEnabled(final Context context) {
        // Build.VERSION.SDK is a string, so it is parsed before the numeric comparison.
        if (Integer.valueOf(Build.VERSION.SDK) < 14) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (!cm.getBackgroundDataSetting()) {
                W_log.d("Background data disabled, needs to be enabled");
                // On old releases the caller must pass an Activity for this cast to work;
                // isFinishing skips the dialog when the window is going away.
                Activity ctx = (Activity) context;
                if (ctx.isFinishing()) return false;

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(R.string.background_data_disabled_title);
                alert.setMessage(String.format(context
                        .getString(R.string.background_data_disabled), context
                        .getString(R.string.app_name)));
                alert.setCancelable(false);
                // The enable button opens the sync settings screen for a result, with request code
                // 0.
                alert.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).startActivityForResult(new Intent(
                                Settings.ACTION_SYNC_SETTINGS), 0);
                    }
                });
                alert.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The service is stopped before the process is killed, because
                                // nothing after killProcess runs.
                                context.stopService(new Intent(context, W_service.class));
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });

                // The dialog built by create() is discarded; show() builds and shows its own.
                alert.create();
                alert.show();
                return false;
            }
        }
        return true;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and writes only count bytes each time, so a
     * 2500-byte stream goes out as 1024, 1024 and 452. Neither stream is closed here. Any error is
     * logged and rethrown.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        try {
            final int buffer_size = 1024;
                byte[] bytes = new byte[buffer_size];
                for (;;) {
                    int count = is.read(bytes, 0, buffer_size);
                    if (count == -1)
                        break;
                    os.write(bytes, 0, count);
                }
        }
        catch (Exception ex) {
            W_log.d(ex);
            throw ex;
        }
    }

    /**
     * Seeds "unit_id" when it is missing or shorter than 8 characters, then commits it and
     * broadcasts the new value, so the id is already stored when the broadcast goes out.
     */
    public static void validateUnitId(Context context) {
        TagSharedPrefs settingsPrefs = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
        String id = getDefaultId(context);
        if (!settingsPrefs.contains("unit_id") || settingsPrefs.getString("unit_id", id).length() < 8) {
                // getDefaultId returns the stored value when one exists, so a stored "123" comes
                // back as id, fails this length check and is replaced by the first 8 characters of
                // a random UUID.
                if (id.length() < 8) id = UUID.randomUUID().toString().substring(0, 8);
            TagSharedPrefs.TagEditor editor = settingsPrefs.edit();
            editor.putString("unit_id", id);
            editor.commit();
            UnitIdChangeReceiver.sendUnitChangedBroadcast(context, id);
            W_log.d("Initializing unit id to value " + id);
        }
    }

    /**
     * A stored "unit_id" always wins. The telephony device id is used only as the default for a
     * missing key, and an empty string is returned when there is no TelephonyManager or no device
     * id, which makes validateUnitId fall back to a random id.
     */
    public static String getDefaultId(Context context) {
        TagSharedPrefs settingsPrefs = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String id = "";
        if (tm != null) {
            if (tm.getDeviceId() != null) {
                id = tm.getDeviceId();
                id = settingsPrefs.getString("unit_id", id);
                return id;
            }
        }
        id = settingsPrefs.getString("unit_id", "");
        return id;
    }

    /**
     * Renders the MD5 digest as lowercase hex through BigInteger, which drops leading zero digits,
     * so a result can be shorter than 32 characters. Returns "" if MD5 is unavailable.
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes(), 0, in.length());
            String hash = new BigInteger(1, digest.digest()).toString(16);
            return hash;
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void showNewServerAlert(final Context context) {
        TagSharedPrefs prefs = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
        // The default used for a missing "server_addres" differs from the compared value, so the
        // dialog can appear only when that key is stored with exactly this value.
        if (prefs.getString("server_addres", "203.0.113.165").equals("203.0.113.166")) {
            // Shown only when the package is neither of the two known ones
            if (!Utils.md5(context.getPackageName()).equals("60cc6e0c862c0c84a10ee5e8cbb1a142") && !Utils.md5(context.getPackageName()).equals("63d13a54c4be897990c82354318e017a")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.tmp_alert_title));
                alert.setMessage(context.getString(R.string.tmp_alert_text));
                alert.setCancelable(false);
                // The positive button opens a store listing for another package through
                // ACTION_VIEW; the negative button only dismisses the dialog.
                alert.setPositiveButton(context.getString(R.string.tmp_alert_get_app), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=bravaro.GPS_Tag_Orange"));
                        context.startActivity(marketIntent);
                    }
                });
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alert.create();
                alert.show();
            }
        }
    }

    /**
     * Reports whether the GPS provider is enabled in settings, not whether a fix is available.
     */
    public static boolean haveGps(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Same check as haveGps, but for the network location provider.
     */
    public static boolean haveWireless(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * A null active network or one that is not connected gives false; any connected network gives
     * true, roaming or not.
     */
    public static boolean haveInternet(Context context) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            result = false;
        } else {
            if (networkInfo.isRoaming())
                result = true;
            else
                result = true;
        }
        return result;
    }

    /**
     * Copies every entry of the old "SETIINGS" and "STATISTICS" files into the matching
     * TagSharedPrefs stores as the value's toString form, so booleans and numbers are stored as
     * strings. Empty files are skipped without a commit, and the old files are left as they are.
     */
    public static void migratePrefs(Context context) {
        W_log.d("Migrating tag prefs");
        SharedPreferences prevSetting = context.getSharedPreferences("SETIINGS", Context.MODE_PRIVATE);
        SharedPreferences prevStatistics = context.getSharedPreferences("STATISTICS", Context.MODE_PRIVATE);
        TagSharedPrefs.TagEditor newSettingsEdit = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.SETTINGS).edit();
        TagSharedPrefs.TagEditor newStatisticsEdit = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.STATISTICS).edit();
        Map<String, ?> map = prevSetting.getAll();
        if (map != null && map.size() > 0) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                newSettingsEdit.putString(entry.getKey(), entry.getValue().toString());
            }
            W_log.d("Migrating " + newSettingsEdit.getSize() + " settings properties");
            newSettingsEdit.commit();
        }

        map = prevStatistics.getAll();
        if (map != null && map.size() > 0) {
            for (Map.Entry<String, ?> entry: map.entrySet()) {
                newStatisticsEdit.putString(entry.getKey(), entry.getValue().toString());
            }
            W_log.d("Migrating " + newStatisticsEdit.getSize() + " statistics properties");
            newStatisticsEdit.commit();
        }
        // The flag is cleared even when nothing was copied.
        TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.SETTINGS).edit().putBoolean("is_need_migrate_prefs", false).commit();
    }

    // AsyncHttpClient 1.4.4 refers to a response handler only weakly: kept here so its answer is not dropped
    private static JsonHttpResponseHandler collectParamsHandler;

    /**
     * Posts platform "1", the package name and every SETTINGS entry except "gpstag_password" as
     * form parameters. The request runs asynchronously. Only a reply whose "error" is present and
     * equals 0 clears "need_collect_params"; failures and other replies leave that flag as it was.
     */
    public static void collectParams(final Context context) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("platform", "1");
        params.put("app", context.getPackageName());
        final TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
        Map<String, ?> mSettings = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.SETTINGS).getAll();
        for (Map.Entry<String, ?> et : mSettings.entrySet()) {
            if ("gpstag_password".equals(et.getKey())) continue;
            params.put(et.getKey(), et.getValue().toString());
        }
        String url = "https://stats-svcs.example:8080/save";
        // Assigning to the static field keeps the latest handler reachable; a later call replaces
        // it.
        client.post(context, url, params, collectParamsHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (response.has("error") && response.optInt("error") == 0) {
                    TagSharedPrefs.TagEditor editor = settings.edit();
                    editor.putBoolean("need_collect_params", false);
                    // optString returns an empty string rather than null for a missing key, so the
                    // has check is what excludes a missing id.
                    if (response.has("id") && response.optString("id") != null) {
                        editor.putString("stats_server_id", response.optString("id"));
                    }
                    editor.commit();
                }
            }
        });
    }
}
