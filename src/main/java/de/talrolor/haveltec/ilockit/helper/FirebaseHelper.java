package de.talrolor.haveltec.ilockit.helper;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseHelper {

    private static final String LOG_TAG = FirebaseHelper.class.getName();

    /**
     * Subscribes to a push topic (language, marketing, outdated firmware, battery optimization).
     */
    public static void subscribeToTopic(String topic) {
        Log.d(LOG_TAG, "subscribeToTopic: " + topic);
        // Runs asynchronously and the returned task is not observed, so this may return before the
        // subscription is made.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }
}
