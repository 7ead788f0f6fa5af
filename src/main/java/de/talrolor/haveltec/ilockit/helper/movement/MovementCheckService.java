/*
 * Runs one delayed lock-state query after a movement check. Each start clears pending callbacks
 * and schedules a single Runnable on the main looper. After MOVEMENT_CHECK_PERIOD_MS it queries
 * the lock through the app-wide device and stops with that start's id. Repeated starts therefore
 * push the query back, and onDestroy removes any callback still waiting.
 */
package de.talrolor.haveltec.ilockit.helper.movement;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.cyritro.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Utils;

/**
 * Started when the lock reports a movement check. After the check period it asks the lock for its
 * lock state again, so the open screens learn the outcome, and stops itself.
 */
public class MovementCheckService extends Service {

    private static final String LOG_TAG = MovementCheckService.class.getName();
    private static final long MOVEMENT_CHECK_PERIOD_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.d(LOG_TAG, "onStartCommand: movement check started");
        // Drops the query still pending from an earlier start, so a burst of starts yields one
        // query 5 s after the last.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestLockState();
                // stopSelf with this start's id stops the service only if no later start has
                // arrived in the meantime.
                stopSelf(startId);
            }
        }, MOVEMENT_CHECK_PERIOD_MS);
        // Not sticky: if the process dies before the delay ends, the service is not restarted and
        // the query is lost.
        return START_NOT_STICKY;
    }

    private void requestLockState() {
        if (StartApplication.getDevice() == null || !StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
            Log.w(LOG_TAG, "requestLockState: lock not connected");
            return;
        }
        // No-bond locks need an authenticated session. The request is the authId decoded from
        // Base64 plus byte 0x12, wrapped by the manager; without authentication nothing is sent.
        // Other locks read the lock state characteristic directly.
        if (StartApplication.getLock().isNoBond()) {
            if (NoBondManagerImpl.getInstance().isAuthenticated()) {
                byte[] request = Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{0x12});
                LEDeviceImpl.getInstance().write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                        NoBondManagerImpl.getInstance().request(request, Commands.REQUEST_LOCK_STATE));
            }
        } else {
            LEDeviceImpl.getInstance().read(Constants.SERVICE, Constants.LOCKSTATE);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
