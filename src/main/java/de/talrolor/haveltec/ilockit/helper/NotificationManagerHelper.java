/*
 * Creates, deletes and prunes the app's notification channels through the system
 * NotificationManager. Each create method registers one fixed id with a display name and an
 * importance. removeOldChannels checks every registered channel against CURRENT_CHANNELS and
 * deletes the rest, so a new id must be added to that list or its channel is removed on the next
 * cleanup. Runtime failures while deleting are rethrown as the checked RemoveOldChannelsException,
 * so callers must handle them.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Notification channels (API 26+); the ids are the ones the notification builders name.
 */
public class NotificationManagerHelper {

    private static final String CHANNEL_WARNING = "NOTIFICATION_CHANNEL_WARNING_ID";
    private static final String CHANNEL_NO_BOND_ERRORS = "NOTIFICATION_CHANNEL_NO_BOND_ERRORS";
    private static final String CHANNEL_LE_SERVICE = "NOTIFY_CHANNEL_LE_SERVICE_ID";
    private static final String CHANNEL_LOCATION = "NOTIFICATION_CHANNEL_LOCATION_FORGROUND_SERVICE";
    private static final String CHANNEL_DFU = "dfu";
    /**
     * Keep-list for removeOldChannels; it includes the dfu id although no method in this class
     * creates that channel, so such a channel survives cleanup.
     */
    private static final List<String> CURRENT_CHANNELS = Arrays.asList(
            CHANNEL_WARNING, CHANNEL_NO_BOND_ERRORS, CHANNEL_LE_SERVICE, CHANNEL_LOCATION, CHANNEL_DFU);

    /**
     * Checked wrapper, so callers of the deleting methods must handle failure; the original
     * RuntimeException is kept as its cause.
     */
    public static class RemoveOldChannelsException extends Exception {
        public RemoveOldChannelsException(Throwable cause) {
            super(cause);
        }
    }

    public static void createAlertAndWarningChannel(Context context) {
        createChannel(context, CHANNEL_WARNING, "Alerts and warnings", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void createNoBondErrorChannel(Context context) {
        createChannel(context, CHANNEL_NO_BOND_ERRORS, "Connection errors", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void createLEServiceChannel(Context context) {
        // Minimum importance means the lock-connection notification makes no sound and shows no
        // status-bar icon.
        createChannel(context, CHANNEL_LE_SERVICE, "Lock connection", NotificationManager.IMPORTANCE_MIN);
    }

    public static void createLocationForegroundChannel(Context context) {
        createChannel(context, CHANNEL_LOCATION, "Location", NotificationManager.IMPORTANCE_MIN);
    }

    public static void deleteLocationForegroundChannel(Context context) throws RemoveOldChannelsException {
        try {
            manager(context).deleteNotificationChannel(CHANNEL_LOCATION);
        } catch (RuntimeException e) {
            throw new RemoveOldChannelsException(e);
        }
    }

    /**
     * Deletes every channel that is not one of the current ones, e.g. channels of older versions.
     */
    public static void removeOldChannels(Context context) throws RemoveOldChannelsException {
        try {
            NotificationManager manager = manager(context);
            for (NotificationChannel channel : manager.getNotificationChannels()) {
                // Ids are matched exactly through List.contains, e.g. "dfu" is kept, but an id
                // that differs from one of the five only in case is deleted.
                if (!CURRENT_CHANNELS.contains(channel.getId())) {
                    manager.deleteNotificationChannel(channel.getId());
                }
            }
        } catch (RuntimeException e) {
            throw new RemoveOldChannelsException(e);
        }
    }

    private static void createChannel(Context context, String id, String name, int importance) {
        manager(context).createNotificationChannel(new NotificationChannel(id, name, importance));
    }

    /**
     * Looked up afresh on each call; nothing is cached between calls.
     */
    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
