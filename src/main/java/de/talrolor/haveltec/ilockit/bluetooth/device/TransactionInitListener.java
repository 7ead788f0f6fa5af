/*
 * Outcome callback without payload: success, or failure carrying a SweetBlue read/write status.
 */
package de.talrolor.haveltec.ilockit.bluetooth.device;

import com.cyritro.sweetblue.ReadWriteListener;

public interface TransactionInitListener {
    void onSuccess();

    void onFailed(ReadWriteListener.Status status);
}
