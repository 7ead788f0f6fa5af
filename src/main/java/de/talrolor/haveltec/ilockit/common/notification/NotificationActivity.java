package de.talrolor.haveltec.ilockit.common.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

/**
 * Target of the firmware update notification: brings the app to the front and closes itself.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only when the app has no other screen open is Home started; otherwise finishing
        // reveals the screen that was open.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, HomeActivity.class);
            // getExtras() returns null when the intent has no extras, so nothing is copied then.
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
        }
        // Runs in both branches, so this activity never stays on screen.
        finish();
    }
}
