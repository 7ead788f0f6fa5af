// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served here): a
// small working replacement with the members the app calls. Reports stay on the device: keys and
// exceptions are kept until sendUnsentReports, which writes them to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String LOG_TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<Throwable> unsent = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void recordException(Throwable throwable) {
        unsent.add(throwable);
    }

    public synchronized void setCustomKey(String key, int value) {
        customKeys.put(key, String.valueOf(value));
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void sendUnsentReports() {
        for (Throwable throwable : unsent) {
            // Keys are those at send time, not, as in Crashlytics, at record time.
            Log.e(LOG_TAG, "report " + customKeys, throwable);
        }
        unsent.clear();
    }
}
