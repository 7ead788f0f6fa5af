/*
 * Adapts the Nordic DFU library's base service for over-the-air firmware updates by supplying the
 * two settings the library asks its subclasses for.
 */
package de.talrolor.haveltec.ilockit.bluetooth.services;

import android.app.Activity;
import android.util.Log;

import de.talrolor.haveltec.ilockit.common.notification.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Service for Over-The-Air firmware updates.
 */
public class DfuService extends DfuBaseService {

    private static final String LOG_TAG = "DfuService";

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        Log.i(LOG_TAG, "getNotificationTarget: ");
        // The library opens this activity when the user taps its DFU notification.
        return NotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        // Returning false keeps the library's verbose debug logging switched off.
        return false;
    }
}
