/*
 * Stops the lock's alarm when a broadcast arrives whose STOP_ALARM extra equals "ALARM". It writes
 * a stop command to the lock over Bluetooth LE, then cancels the alarm notification. The command
 * takes one of two forms, depending on whether the current Lock is marked no-bond.
 */
package de.talrolor.haveltec.ilockit.common.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Utils;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG =NotificationReceiver.class.getName();
    private LEDevice leDevice;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive: ");
        // Fetched again on each broadcast, so stopAlarm writes through whatever the LEDeviceImpl
        // singleton currently holds.
        leDevice = LEDeviceImpl.getInstance();
        if(intent != null){
            String alarmIntent = intent.getStringExtra("STOP_ALARM");
            Log.d(LOG_TAG, "onReceive: STOP ALARM GET EXTRA  " );

            // Putting the constant first keeps a missing extra (null) from throwing; any other
            // value is ignored.
            if("ALARM".equals(alarmIntent)){
                Log.d(LOG_TAG, "onReceive: STOP ALARM " );
                stopAlarm(context);
            }

        }

    }

    private void stopAlarm(Context ctx){
        // No-bond locks get a response built by the NoBondManager from the Base64-decoded auth id
        // with one byte appended, written to USER_INPUT_OUTPUT of AUTH_SERVICE. Other locks get a
        // single byte written straight to the ALARM characteristic.
        if(StartApplication.getLock().isNoBond()) {
            NoBondManager noBondManager = NoBondManagerImpl.getInstance();
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{(byte) 0x12}), Commands.RESPONSE_DEVICE_SETTINGS, new byte[]{(byte) 0x0A}));
        }else{
            leDevice.write(Constants.SERVICE, Constants.ALARM, new byte[]{(byte) 0x03});
        }
        // Both branches cancel notification id 110: the platform NotificationManager on Android O
        // and later, the compat wrapper below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(LOG_TAG,"CANCEL NOTIFICATION");
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(110);
        } else {
            NotificationManagerCompat manager = NotificationManagerCompat.from(ctx);
            manager.cancel(110);
        }
    }
}
