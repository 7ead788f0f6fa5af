/*
 * Builds and posts the app's system notifications: error hints with a help link, the watch alarm,
 * pre-alarm, low-battery and no-bond errors, and debug messages. Each method does nothing when
 * context is null. On API 26 and above it attaches a channel id, creates that channel through
 * NotificationManagerHelper and then posts. Below 26 it sets a vibration pattern plus default
 * sound, vibration and lights instead. Each kind has a fixed notification id, so posting it again
 * replaces the one already shown. No-bond errors and debug messages share id 117 and so replace
 * each other.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.receiver.NotificationReceiver;
import de.talrolor.haveltec.ilockit.screens.help.HelpActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.logbook.LogbookActivity;

public class Notifications {

    /**
     * Posts notification 111 showing title and text, with a "more infos" action that opens
     * HelpActivity. When link_id is given it is passed to HelpActivity as the LINK_ID extra.
     */
    public static void showErrorControllNotification(final String title,
                                               final String text,
                                               final String link_id,
                                               final Context context) {
        if (context != null) {
            Intent alertIntent = new Intent(context, HelpActivity.class);

            // With a null link_id the intent carries neither the extra nor the task flags. When
            // link_id is set, NEW_TASK|CLEAR_TASK makes HelpActivity start as the only activity of
            // a fresh task.
            if (link_id != null) {
                alertIntent.putExtra("LINK_ID", link_id);
                alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            // Request code 1112 together with FLAG_UPDATE_CURRENT means a later call reuses this
            // PendingIntent and overwrites its extras, so only the latest LINK_ID is delivered.
            PendingIntent pendingIntentAlert = PendingIntent.getActivity(context,
                    1112,
                    alertIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= 26) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,
                        "NOTIFICATION_CHANNEL_WARNING_ID")
                        .setSmallIcon(R.drawable.ic_warning_black_24dp)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setChannelId("NOTIFICATION_CHANNEL_WARNING_ID")
                        .addAction(R.drawable.ic_help_24dp,
                                context.getString(R.string.more_infos),
                                pendingIntentAlert);

                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // The channel has to exist before notify runs, or API 26+ drops the notification.
                // That is why it is created here, just ahead of posting.
                NotificationManagerHelper.createAlertAndWarningChannel(context);

                // A NullPointerException here, for example from a null manager, is only printed,
                // so the caller keeps running without a notification.
                try {
                    mNotifyMgr.notify(111, mBuilder.build());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_warning_black_24dp)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                        .addAction(R.drawable.ic_help_24dp,
                                context.getString(R.string.more_infos),
                                pendingIntentAlert);
                // Devices below API 26 have no channels, so sound, vibration and lights are
                // requested per notification through these defaults.
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotifyMgr.notify(111, mBuilder.build());
            }
        }
    }

    /**
     * Posts notification 110 for the watch alarm, using fixed title and text resources. Its action
     * broadcasts to NotificationReceiver with STOP_ALARM set to ALARM, so the alarm can be turned
     * off straight from the notification.
     */
    public static void showWatchAlarmNotification(final Context context) {
        if (context != null) {
            Intent alertIntent = new Intent(context, NotificationReceiver.class);
            alertIntent.putExtra("STOP_ALARM", "ALARM");

            // getBroadcast is used rather than getActivity, so tapping the action runs the
            // receiver without opening a screen. Request code 1113 keeps this PendingIntent
            // separate from the help one (1112).
            PendingIntent pendingIntentAlert = PendingIntent.getBroadcast(context,
                    1113,
                    alertIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= 26) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,
                        "NOTIFICATION_CHANNEL_WARNING_ID")
                        .setSmallIcon(R.drawable.ic_warning_black_24dp)
                        .setContentTitle(context.getString(R.string.watch_notification_alarm_title))
                        .setContentText(context.getString(R.string.watch_notification_alarm_text))
                        .setChannelId("NOTIFICATION_CHANNEL_WARNING_ID")
                        .addAction(R.drawable.ic_cancel,
                                context.getString(R.string.deactivate_alert),
                                pendingIntentAlert);

                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationManagerHelper.createAlertAndWarningChannel(context);

                try {
                    mNotifyMgr.notify(110, mBuilder.build());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_warning_black_24dp)
                        .setContentTitle(context.getString(R.string.watch_notification_alarm_title))
                        .setContentText(context.getString(R.string.watch_notification_alarm_text))
                        .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                        .addAction(R.drawable.ic_cancel,
                                context.getString(R.string.deactivate_alert),
                                pendingIntentAlert);
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotifyMgr.notify(110, mBuilder.build());
            }
        }
    }

    /**
     * Posts notification 115 whose text is the lock-alarm string formatted with warningTime. Both
     * a tap on the body and the logbook action open LogbookActivity through a synthesized back
     * stack.
     */
    public static void showPreAlarmNotification(final String warningTime,
                                                 final Context context) {
        if (context != null) {
            Intent alertIntent = new Intent(context, LogbookActivity.class);
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The parent chain declared in the manifest for HomeActivity is placed beneath the
            // logbook intent, so pressing back from the logbook follows that chain instead of
            // leaving the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(HomeActivity.class);
            stackBuilder.addNextIntent(alertIntent);

            // One PendingIntent, request code 115, serves both as the action and as the content
            // intent set below.
            PendingIntent intent = stackBuilder.getPendingIntent(115, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= 26) {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context,
                                "NOTIFICATION_CHANNEL_WARNING_ID")
                                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                                .setContentTitle(context.getString(R.string.note))
                                .setContentText(context.getString(R.string.dialog_fragment_lock_alarm_text, warningTime))
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.dialog_fragment_lock_alarm_text, warningTime)))
                                .setChannelId("NOTIFICATION_CHANNEL_WARNING_ID")
                                .addAction(R.drawable.ic_history, context.getString(R.string.logbook), intent);

                // Without a content intent, tapping the notification body would do nothing. Only
                // the action button would open the logbook.
                mBuilder.setContentIntent(intent);

                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationManagerHelper.createAlertAndWarningChannel(context);

                try {
                    mNotifyMgr.notify(115, mBuilder.build());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                                .setContentTitle(context.getString(R.string.note))
                                .setContentText(context.getString(R.string.dialog_fragment_lock_alarm_text, warningTime))
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.dialog_fragment_lock_alarm_text, warningTime)))
                                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                                .addAction(R.drawable.ic_history, context.getString(R.string.logbook), intent);
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                mBuilder.setContentIntent(intent);
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotifyMgr.notify(115, mBuilder.build());
            }
        }
    }

    /**
     * Posts notification 116 warning about low battery. isGps picks the GPS-specific message. The
     * notification has neither action nor content intent, so it only informs.
     */
    public static void showBatteryLow(final Context context, boolean isGps) {
        if (context != null) {

            String msg = isGps ? context.getString(R.string.toast_battery_level_low_gps)
                    : context.getString(R.string.toast_battery_level_low);

            if (Build.VERSION.SDK_INT >= 26) {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context,
                                "NOTIFICATION_CHANNEL_WARNING_ID")
                                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                                .setContentTitle(context.getString(R.string.note))
                                .setContentText(msg)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setChannelId("NOTIFICATION_CHANNEL_WARNING_ID");

                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationManagerHelper.createAlertAndWarningChannel(context);

                try {
                    mNotifyMgr.notify(116, mBuilder.build());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                                .setContentTitle(context.getString(R.string.note))
                                .setContentText(msg)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotifyMgr.notify(116, mBuilder.build());
            }
        }
    }

    /**
     * Posts notification 117 on its own no-bond error channel, with message inserted into the
     * an_error_occurred format string. No title is set, so only the icon and the formatted text
     * appear.
     */
    public static void showNoBondError(final String message, final Context context) {
        if (context != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context,
                                "NOTIFICATION_CHANNEL_NO_BOND_ERRORS")
                                .setSmallIcon(R.drawable.ic_error_black_24dp)
                                .setContentText(context.getString(R.string.an_error_occurred, message))
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.an_error_occurred, message)))
                                .setChannelId("NOTIFICATION_CHANNEL_NO_BOND_ERRORS");

                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Creates the no-bond channel rather than the warning channel, because the builder
                // above names NOTIFICATION_CHANNEL_NO_BOND_ERRORS.
                NotificationManagerHelper.createNoBondErrorChannel(context);

                try {
                    mNotifyMgr.notify(117, mBuilder.build());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_error_black_24dp)
                                .setContentText(context.getString(R.string.an_error_occurred, message))
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.an_error_occurred, message)))
                                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotifyMgr.notify(117, mBuilder.build());
            }
        }
    }

    /**
     * Posts msg as plain content text on the no-bond channel with id 117. It has no BigTextStyle,
     * so it appears as a single collapsed line. A later no-bond error replaces it, and it replaces
     * a shown no-bond error in turn.
     */
    public static void showDebugMsg(String msg, Context context) {
        if (context != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context,
                                "NOTIFICATION_CHANNEL_NO_BOND_ERRORS")
                                .setSmallIcon(R.drawable.ic_error_black_24dp)
                                .setContentText(msg)
                                .setChannelId("NOTIFICATION_CHANNEL_NO_BOND_ERRORS");

                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationManagerHelper.createNoBondErrorChannel(context);

                try {
                    mNotifyMgr.notify(117, mBuilder.build());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_error_black_24dp)
                                .setContentText(msg)
                                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotifyMgr.notify(117, mBuilder.build());
            }
        }
    }
}
