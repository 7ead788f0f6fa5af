// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

/**
 * Asked before the library bonds on its own (attempt 0 after a connect) or retries a failed bond
 * (attempt 1, 2, ...). Returns true to bond.
 */
public interface BondFilter {
    boolean onEvent(BleDevice device, int attempt);
}
