/*
 * Runs a home-screen widget with one icon that starts or stops a background service. buildLayout
 * picks the icon from Utils.isServiceRunning and wires a tap to broadcast START_STOP_ACTION back
 * to this provider. onReceive turns that broadcast into a PendingIntent for W_schedule_service
 * carrying TYPE_ACTION 3. updateWidgetsState rebuilds every placed instance of the widget through
 * buildLayout.
 */
package bravaro.GPS_Tag_lib.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.W_log;
import bravaro.GPS_Tag_lib.W_schedule_service;
import bravaro.GPS_Tag_lib.utility.Utils;

public class TagWidgetProvider extends AppWidgetProvider {

    /**
     * The same field sets the click intent's action in buildLayout and is matched in onReceive, so
     * the tap and its handler always agree.
     */
    public static String START_STOP_ACTION = "bravaro.GPS_Tag.start_stop_action";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        W_log.d("Widget on Update");
        for (int i = 0; i < appWidgetIds.length; i++) {
            RemoteViews layout = buildLayout(context, appWidgetIds[i]);
            appWidgetManager.updateAppWidget(appWidgetIds[i], layout);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        W_log.d("Widget on Enabled");
    }

    @Override
    public void onDisabled(Context context) {
        W_log.d("Widget on Disabled");
    }


    public static RemoteViews buildLayout(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        int resIcon;
        // The icon shows the action a tap will take: stop while the service runs, start otherwise.
        if (Utils.isServiceRunning(context))
            resIcon = R.drawable.stop_quick_serv_icon;
        else
            resIcon = R.drawable.start_quick_serv_icon;
        rv.setImageViewResource(R.id.service_status_icon, resIcon);

        Intent refreshIntent = new Intent(context, TagWidgetProvider.class);
        refreshIntent.setAction(START_STOP_ACTION);
        // Request code 0 with an identical intent yields one shared PendingIntent for all
        // instances; FLAG_UPDATE_CURRENT reuses it rather than creating duplicates.
        PendingIntent startStopPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setOnClickPendingIntent(R.id.service_status_icon, startStopPendingIntent);

        return rv;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(START_STOP_ACTION)) {
            Intent myIntent = new Intent(context, W_schedule_service.class);
            myIntent.putExtra("TYPE_ACTION", 3);
            // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so each tap sends a
            // fresh one.
            PendingIntent start_stop_service = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                start_stop_service.send();
            } catch (PendingIntent.CanceledException e) {
                W_log.d(e);
            }
        }
        // Other broadcasts, including standard widget updates, reach the base class, which
        // dispatches them to onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    public static void updateWidgetsState(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, TagWidgetProvider.class);
        // With no widget placed this is empty and the loop updates nothing.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        W_log.d("Small widgets length for updating is " + String.valueOf(allWidgetIds.length));
        for (int widgetId : allWidgetIds) {
            RemoteViews rv = buildLayout(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, rv);
        }
    }
}
