/*
 * Sets up process-wide state when the application starts. It caches the app name and package in
 * static fields, refreshes the content-provider URIs and constants, migrates preferences when the
 * settings flag asks for it, then validates the unit id.
 */
package bravaro.GPS_Tag_lib;

import android.app.Application;

import bravaro.GPS_Tag_lib.content_providers.MessagesCP;
import bravaro.GPS_Tag_lib.content_providers.SimpleContentProvider;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.utility.Utils;

public class TagApplication extends Application{

    public static String APPLICATION_NAME;
    public static String APPLICATION_PACKAGE;

    @Override
    public void onCreate() {
        super.onCreate();

        APPLICATION_NAME = this.getString(R.string.app_name);

        W_log.d("Setting application package to " + getPackageName());
        APPLICATION_PACKAGE = getPackageName();
        MessagesCP.refreshUris();
        SimpleContentProvider.updateUris();

        Constants.refreshConstants();
        // A missing flag counts as true, so migration runs unless the settings store false.
        if(TagSharedPrefs.getSharedPrefs(
                getContentResolver(), TagSharedPrefs.Type.SETTINGS)
                .getBoolean("is_need_migrate_prefs",true)) {
            Utils.migratePrefs(this);
        }

        Utils.validateUnitId(this);
    }

}
