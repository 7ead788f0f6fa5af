package de.talrolor.haveltec.ilockit.helper;

import android.app.Activity;
import android.content.Intent;

import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.screens.common.SplashActivity;

public class UtilsNavigator {

    /**
     * Starts the app again from the splash screen in a fresh task.
     */
    public static void restartApplication(Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        // CLEAR_TASK, which works only together with NEW_TASK, removes the old activities, so Back
        // does not return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Stops the service that keeps the lock connection.
     */
    public static void stopLongRunningService(Activity activity) {
        activity.stopService(new Intent(activity, LEService.class));
    }
}
