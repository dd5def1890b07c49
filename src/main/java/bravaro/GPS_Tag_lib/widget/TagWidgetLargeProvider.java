/*
 * Home-screen widget that shows service, GPS, internet and network-location state, the time of the
 * last position, and one custom parameter with its last sent value. Each build attaches four
 * broadcast PendingIntents that point back to this provider. onReceive maps them to a start/stop
 * request through W_schedule_service, a refresh, or a step of the shared customParamIndex followed
 * by a rebuild of every instance through updateWidgetsState. Because the index is static, paging
 * on one instance pages all of them.
 */
package bravaro.GPS_Tag_lib.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.W_log;
import bravaro.GPS_Tag_lib.W_schedule_service;
import bravaro.GPS_Tag_lib.content_providers.CustomParamsDb;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.content_providers.base.ParamConfig;
import bravaro.GPS_Tag_lib.content_providers.base.ParamItem;
import bravaro.GPS_Tag_lib.utility.Utils;

public class TagWidgetLargeProvider extends AppWidgetProvider {

    /**
     * Process-wide and reset to 0 when the process restarts; buildLayout clamps it against the
     * parameter list on every build.
     */
    public static int customParamIndex = 0;

    /**
     * These action strings link the click intents built in buildLayout to the branches in
     * onReceive; both sides must use the same values.
     */
    private static String START_STOP_ACTION = "bravaro.GPS_Tag.start_stop_action";
    private static String REFRESH_ACTION = "bravaro.GPS_Tag.refresh_action";
    private static String PREV_ACTION = "bravaro.GPS_Tag.prev_action";
    private static String NEXT_ACTION = "bravaro.GPS_Tag.next_action";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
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

    /**
     * The appWidgetId is not used, so every instance gets identical content.
     */
    public static RemoteViews buildLayout(Context context, int appWidgetId) {
        CustomParamsDb customParamsDb = CustomParamsDb.getInstance(context);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_large_layout);

        int resIcon;
        if (Utils.isServiceRunning(context)) {
            resIcon = R.drawable.stop_quick_serv_icon;
        } else {
            resIcon = R.drawable.start_quick_serv_icon;
        }
        rv.setImageViewResource(R.id.service_status_icon, resIcon);
        if (Utils.haveGps(context)) {
            rv.setImageViewResource(R.id.gps_connection, R.drawable.gps_on);
        } else {
            rv.setImageViewResource(R.id.gps_connection, R.drawable.gps_off);
        }
        if (Utils.haveInternet(context)) {
            rv.setImageViewResource(R.id.internet_connection, R.drawable.internet_on);
        } else {
            rv.setImageViewResource(R.id.internet_connection, R.drawable.internet_off);
        }
        if (Utils.haveWireless(context)) {
            rv.setImageViewResource(R.id.wireless_networks_state, R.drawable.wirelles_on);
        } else {
            rv.setImageViewResource(R.id.wireless_networks_state, R.drawable.wirelles_off);
        }
        TagSharedPrefs statistics = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.STATISTICS);
        long last_pos_time = statistics.getLong("last_time", 0);
        // A stored time of 0 means no position is recorded; the text view then keeps the layout's
        // default text.
        if (last_pos_time != 0) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            String formattedDate = dateFormat.format(new Date(last_pos_time)) + " " +
                    timeFormat.format(new Date(last_pos_time));
            rv.setTextViewText(R.id.last_position, formattedDate);
        }
        Intent startStopIntent = new Intent(context, TagWidgetLargeProvider.class);
        startStopIntent.setAction(START_STOP_ACTION);
        // All four PendingIntents use request code 0, but their actions differ, so
        // FLAG_UPDATE_CURRENT does not make one replace another.
        PendingIntent startStopPendingIntent = PendingIntent.getBroadcast(context,
                0, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.service_status_icon, startStopPendingIntent);

        Intent refreshIntent = new Intent(context, TagWidgetLargeProvider.class);
        refreshIntent.setAction(REFRESH_ACTION);
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context,
                0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.last_position, refreshPendingIntent);

        Intent prevCustomStatus = new Intent(context, TagWidgetLargeProvider.class);
        prevCustomStatus.setAction(PREV_ACTION);
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context,
                0, prevCustomStatus, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.prev, prevPendingIntent);

        Intent nextCustomStatus = new Intent(context, TagWidgetLargeProvider.class);
        nextCustomStatus.setAction(NEXT_ACTION);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context,
                0, nextCustomStatus, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.next, nextPendingIntent);

        List<ParamConfig> paramConfigs = customParamsDb.getParamsConfigList();
        // Paging stops at the ends instead of wrapping: with 3 configs, an index of 5 from
        // repeated Next becomes 2, and -1 from Prev becomes 0.
        if (customParamIndex >= paramConfigs.size()) {
            customParamIndex = paramConfigs.size() - 1;
        } else if (customParamIndex < 0) {
            customParamIndex = 0;
        }
        W_log.d("customParamIndex=" + customParamIndex);
        // This size check keeps get from running on an empty list, whatever the clamp left in the
        // index.
        if (paramConfigs.size() > 0) {
            ParamConfig paramConfig = paramConfigs.get(customParamIndex);
            if (paramConfig != null) {
                rv.setTextViewText(R.id.custom_status, paramConfig.getName());
                ParamItem paramItem = paramConfig.getLastSentParam();
                if (paramItem != null) {
                    rv.setTextViewText(R.id.custom_status_value, paramItem.getText());
                    return rv;
                } else {
                    // A parameter that has never been sent shows "---" as its value.
                    rv.setTextViewText(R.id.custom_status_value, "---");
                    return rv;
                }
            }
        }
        // Reached when there are no configs or the selected config is null.
        rv.setTextViewText(R.id.custom_status, "---");
        rv.setTextViewText(R.id.custom_status_value, "---");
        return rv;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(START_STOP_ACTION)) {
            Intent myIntent = new Intent(context, W_schedule_service.class);
            // Start/stop is delegated to W_schedule_service with TYPE_ACTION 3 rather than
            // toggling W_service here; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for
            // it.
            myIntent.putExtra("TYPE_ACTION", 3);
            PendingIntent start_stop_service = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                start_stop_service.send();
            } catch (PendingIntent.CanceledException e) {
                W_log.d(e);
            }
        } else if (action.equals(REFRESH_ACTION)) {
            updateWidgetsState(context);
        } else if (action.equals(PREV_ACTION)) {
            // The index is only stepped here; the clamp in buildLayout corrects any overshoot.
            customParamIndex--;
            updateWidgetsState(context);
        } else if (action.equals(NEXT_ACTION)) {
            customParamIndex++;
            updateWidgetsState(context);
        }
        // The superclass dispatches the standard widget broadcasts, such as updates, to onUpdate
        // and the other callbacks.
        super.onReceive(context, intent);
    }

    /**
     * Rebuilds and pushes the layout for every placed instance of this provider; being static, it
     * can also be called from outside a broadcast.
     */
    public static void updateWidgetsState(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, TagWidgetLargeProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        W_log.d("Large widgets length for updating is " + String.valueOf(allWidgetIds.length));
        for (int widgetId : allWidgetIds) {
            RemoteViews layout = buildLayout(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, layout);
        }
    }
}
