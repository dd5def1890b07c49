/*
 * Window launched from a widget that toggles W_service only when the typed text equals the stored
 * "gpstag_password". On a match it stops the service if it is running, starts it otherwise, and
 * closes. On a mismatch it shows a toast and stays open for another try. Cancel closes without
 * changing anything.
 */
package bravaro.GPS_Tag_lib.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.W_log;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.services.W_service;
import bravaro.GPS_Tag_lib.utility.Utils;

public class CheckAdminPassword extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.check_access_widget);
        // Makes the window full width, with its height wrapping the content.
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        Button ok = (Button) findViewById(R.id.ok);
        Button cancel = (Button) findViewById(R.id.cancel);

        final TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText password = (EditText) findViewById(R.id.access_password);
                // The settings object is fetched once in onCreate and read again on each click;
                // the comparison is exact, case included.
                if (password.getText().toString().equals(settings.getString("gpstag_password", ""))) {
                    // The current running state decides the direction, so each accepted entry
                    // flips the service.
                    if (Utils.isServiceRunning(CheckAdminPassword.this)) {
                        W_log.d("Service stopped by widget call with password checking");
                        stopService(new Intent(CheckAdminPassword.this, W_service.class));
                    } else {
                        W_log.d("Service started by widget call with password checking");
                        startService(new Intent(CheckAdminPassword.this, W_service.class));
                    }
                    finish();
                } else {
                    Toast.makeText(CheckAdminPassword.this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }
}
