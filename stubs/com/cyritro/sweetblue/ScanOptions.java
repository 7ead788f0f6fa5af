// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

import com.cyritro.sweetblue.utils.Interval;

public class ScanOptions {
    ScanFilter filter;
    DiscoveryListener discoveryListener;
    Interval scanTime;
    Interval pauseTime;

    public ScanOptions withScanFilter(ScanFilter filter) {
        this.filter = filter;
        return this;
    }

    public ScanOptions withDiscoveryListener(DiscoveryListener listener) {
        this.discoveryListener = listener;
        return this;
    }

    public ScanOptions scanFor(Interval time) {
        this.scanTime = time;
        this.pauseTime = null;
        return this;
    }

    public ScanOptions scanPeriodically(Interval scanTime, Interval pauseTime) {
        this.scanTime = scanTime;
        this.pauseTime = pauseTime;
        return this;
    }
}
