/*
 * Activity without a title bar that only shows a non-cancelable licensing dialog. Buy opens this
 * app's store page and closes the Activity. Quit closes the Activity, stops W_service and kills
 * the process. A cancel only closes the Activity.
 */
package bravaro.GPS_Tag_lib.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.W_log;
import bravaro.GPS_Tag_lib.services.W_service;

public class CheckFirman extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        W_log.d("Application didn't allow by google play from widget call");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.unlicensed_dialog_title);
        alert.setMessage(R.string.unlicensed_dialog_body);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The link is built from this app's own package name, so each build of the library
                // opens its own listing.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                startActivity(marketIntent);
                finish();
            }
        });
        alert.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finish and stopService are issued before killProcess, because nothing runs after
                // the process is killed.
                finish();
                stopService(new Intent(CheckFirman.this, W_service.class));
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // Closing on cancel keeps a blank, title-less window from staying on screen.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();

            }
        });

        alert.create();
        alert.show();
    }

}
