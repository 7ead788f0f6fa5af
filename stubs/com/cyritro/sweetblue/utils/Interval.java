// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue.utils;

public enum Interval {
    ONE_SEC(1000),
    FIVE_SECS(5000),
    TEN_SECS(10000);

    private final long millis;

    Interval(long millis) {
        this.millis = millis;
    }

    public long millis() {
        return millis;
    }
}
