package de.talrolor.haveltec.ilockit.helper;

import android.content.Context;
import android.os.PowerManager;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;

public class Check {

    /**
     * True when the app is exempt from battery optimization, so background reconnects are not
     * throttled.
     */
    public static boolean checkBatteryOptimization() {
        Context context = StartApplication.getAppContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager this reports false, the same as when optimization applies.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
