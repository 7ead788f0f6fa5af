// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue.utils;

import android.app.Activity;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerState;

/**
 * Turns Bluetooth on when it is off (no dialogs) and reports whether the adapter is on and the
 * location service, which a scan needs, is enabled.
 */
public final class BleSetupHelper {

    private BleSetupHelper() {
    }

    public static void runEnabler(BleManager manager, Activity activity, ResultListener listener) {
        if (!manager.is(BleManagerState.ON)) {
            manager.turnOn();
        }
        LocationManager location = activity.getSystemService(LocationManager.class);
        final Result result = new Result(manager.is(BleManagerState.ON) && location.isLocationEnabled());
        new Handler(Looper.getMainLooper()).post(() -> listener.onFinished(result));
    }

    public interface ResultListener {
        void onFinished(Result result);
    }

    public static class Result {
        private final boolean successful;

        Result(boolean successful) {
            this.successful = successful;
        }

        public boolean getSuccessful() {
            return successful;
        }
    }
}
