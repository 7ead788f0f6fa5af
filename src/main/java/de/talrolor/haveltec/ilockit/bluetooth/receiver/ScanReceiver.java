/*
 * Reacts to an ACTION_FOUND scan broadcast once a lock is set up and no background connect is
 * flagged as running. It reads the scan results from the SweetBlue manager and compares only the
 * first device's MAC with the saved last selected device. On a match it sets the
 * IS_BACKGROUND_CONNECT_RUNNING preference and starts LEService to connect. Otherwise, if the
 * found device's name equals the current lock's name, it moves that MAC onto the lock, stops
 * scanning and starts LEService to reinitialise and scan again. The preference is set in this
 * class but cleared elsewhere, if at all.
 */
package de.talrolor.haveltec.ilockit.bluetooth.receiver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.cyritro.sweetblue.BleDevice;

import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.LockUtil;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.List;

public class ScanReceiver extends BroadcastReceiver {

    private final static String LOG_TAG = ScanReceiver.class.getName();

    public ScanReceiver() {
        super();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Android may deliver a null intent, so a null intent is logged and ignored.
        if(intent == null) {
            Log.w(LOG_TAG, "onReceive: intent is null!");
            return;
        }
        if("de.talrolor.haveltec.ilockit.ACTION_FOUND".equals(intent.getAction())) {

            // No lock, or a lock still in its default state, means there is no device to look for.
            if(StartApplication.getLock() == null || Lock.isSupposedInDefaultState(StartApplication.getLock())) {
                Log.w(LOG_TAG, "onReceive: no valid lock set up!");
                return;
            }
            // The flag written by connectToFoundDevice makes every later broadcast return here
            // while it stays true.
            boolean isBackgroundConnectRunning = SharedPreferencesManager.getInstance().load("IS_BACKGROUND_CONNECT_RUNNING", false);
            if(isBackgroundConnectRunning) {
                Log.w(LOG_TAG, "onReceive: background connect already running!");
                return;
            }

            LEManager leManager;
            try {
                leManager =  LEManagerImpl.getInstance();
                // Inside the try, any RuntimeException from the manager or the scan results is
                // caught below.
                List<BleDevice> scanResults = leManager.getSweetBlueManager().getDevices(intent);

                // The fallback string is used only when no device has been saved.
                String lastSelectedDevice = SharedPreferencesManager.getInstance().load("LAST_SELECTED_DEVICE", "60:35:4B:79:D8:0B");

                // A null or empty list ends handling; from here on only element 0 is used.
                if(scanResults == null || scanResults.size() <= 0) {
                    Log.d(LOG_TAG, "Scan results empty!");
                    return;
                }
                //  on some change of MAC addresses we try to assign the new address to the current lock via LE_NAME
                if(scanResults.get(0).getMacAddress().equals(lastSelectedDevice)) {
                    connectToFoundDevice(context, scanResults);
                } else {
                    migrateMacAddressAndInitLe(context, leManager, scanResults);
                }
            } catch (RuntimeException e) {
                // Every RuntimeException in the block lands here with this message and is not
                // rethrown.
                Log.e(LOG_TAG, "onReceive: user has to give background permissions!");
            }
        }
    }

    /**
     * Sets the flag before starting the service, so broadcasts arriving during the connect return
     * early in onReceive.
     */
    private void connectToFoundDevice(Context context, List<BleDevice> scanResults) {
        Log.d(LOG_TAG, "connectToFoundDevice: ILI FOUND WITH MAC: " + scanResults.get(0).getMacAddress());
        SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", true);
        Intent serviceIntent = new Intent(context, LEService.class);
        serviceIntent.setAction("ACTION_CONNECT_TO_DISCOVERED_DEVICE");
        context.startService(serviceIntent);
    }

    private void migrateMacAddressAndInitLe(Context context, LEManager leManager, List<BleDevice> scanResults) {
        // On Android S and above, reading the native device name needs BLUETOOTH_CONNECT; without
        // it the method returns before migrating.
        if(Utils.isAndroidSOrHigher() && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e(LOG_TAG, "Error: missing permission BLUETOOTH_CONNECT!");
            return;
        }
        String lastSelectedDevice = SharedPreferencesManager.getInstance().load("LAST_SELECTED_DEVICE", "60:35:4B:79:D8:0B");
        // A device that reports no name gives null here, which fails the equals check below, so no
        // migration occurs.
        String foundLeName = scanResults.get(0).getNative().getName();
        String foundMacAddress = scanResults.get(0).getMacAddress();

        Log.e(LOG_TAG, "migrateMacAddressAndInitLe: looking for "+ lastSelectedDevice + ", but found "+ foundMacAddress + " and name="+foundLeName);

        // When the names differ the broadcast is dropped and the saved MAC stays unchanged.
        if(StartApplication.getLock().getName().equals(foundLeName)) {
            Log.d(LOG_TAG, "migrateMacAddressAndInitLe: migrating mac.");
            LockUtil.migrateMacAddressOfCurrentLock(foundMacAddress, leManager);
            // Scanning stops before the service is asked to reinitialise and scan again with the
            // migrated address.
            leManager.stopAllScanning();
            // restart service with new mac
            Intent serviceIntent = new Intent(context, LEService.class);
            serviceIntent.setAction("ACTION_INIT_BLE_AND_RESTART_SCAN");
            context.startService(serviceIntent);
        }
    }
}
