// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): it needs a Firebase
// project and Google Play services, which this machine does not have. A small working replacement
// with the member the app calls: topic subscriptions are kept in memory, no push arrives.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String LOG_TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns void, unlike Firebase, which returns a Task.
     */
    public synchronized void subscribeToTopic(String topic) {
        if (topics.add(topic)) {
            Log.d(LOG_TAG, "subscribed to " + topic + ", topics: " + topics);
        }
    }
}
