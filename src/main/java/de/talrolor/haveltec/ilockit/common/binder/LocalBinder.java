/*
 * Binder that returns the LEService reference stored in its leService field.
 */
package de.talrolor.haveltec.ilockit.common.binder;

import android.os.Binder;

import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;

public class LocalBinder extends Binder {

    private LEService leService;

    public LEService getLeService(){
        return leService;
    }
}
