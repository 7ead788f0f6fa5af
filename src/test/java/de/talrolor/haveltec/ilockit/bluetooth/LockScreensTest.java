package de.talrolor.haveltec.ilockit.bluetooth;

import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.waitFor;
import static de.talrolor.haveltec.ilockit.screens.OtherScreensTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.bluetooth.services.DfuService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.OtherScreensTest;
import de.talrolor.haveltec.ilockit.screens.alarm.AlarmActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.livetracking.LiveTrackingActivity;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.backend.BackendServer;
import standin.lock.NoBondLock;
import standin.lock.StandInLocks;

/**
 * Screens that work with the connected stand-in lock: the alarm screen, the start of the firmware
 * update and the live-tracking dialogs that find the lock nearby.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NoBondLock lock;
    private LockSetUpDriver driver;
    private BackendServer server;
    private FragmentActivity myLock;

    @Before
    public void setUpTheLock() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("server.url", server.url());
        lock = new NoBondLock(StandInLocks.NO_BOND_MAC);
        driver = LockSetUpDriver.start(lock).setUp();
    }

    @After
    public void tearDown() {
        System.clearProperty("server.url");
        server.stop();
    }

    @Test
    public void alarmOfTheLockOpensTheAlarmScreenWhichRingsAndStopsIt() throws Exception {
        MediaPlayer[] ring = new MediaPlayer[1];
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.annoying_alarm_clock),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ring[0] = player);
        lock.triggerAlarm();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(AlarmActivity.class.getName(), started[0].getComponent().getClassName());
        Activity alarm = Robolectric.buildActivity(AlarmActivity.class, started[0]).setup().get();
        assertTrue(ring[0].isPlaying());
        OtherScreensTest.waitFor(() -> OtherScreensTest.db(() -> LockDatabase.getInstance(app).alarmDao()
                .getAlarmsById(StartApplication.getLock().getId())).size() == 1);

        // the action of the watch-alarm notification
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        driver.statuses.clear();
        shadowOf(notifications).getNotification(110).actions[0].actionIntent.send();
        waitFor(() -> driver.statuses.contains(NoBondStatus.WRITE_SUCCESS));
        assertNull(shadowOf(notifications).getNotification(110));

        driver.statuses.clear();
        alarm.findViewById(R.id.alarm_button).performClick();
        waitFor(() -> driver.statuses.contains(NoBondStatus.WRITE_SUCCESS));
        assertFalse(ring[0].isPlaying());
        assertEquals(HomeActivity.class.getName(), shadowOf(alarm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void firmwareUpdateStartsTheDfuServiceForTheLocksBootloaderWithTheFile() throws Exception {
        Dialog dialog = downloadFirmware();
        dialog.findViewById(R.id.dialog_fragment_firmware_start_firmware_update_btn).performClick();
        Intent[] service = new Intent[1];
        waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null
                && service[0].getComponent().getClassName().equals(DfuService.class.getName()));
        // the lock in DFU mode advertises with its MAC address plus one
        assertEquals("DA:7A:10:C4:00:11", service[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(app.getFilesDir() + "/i_lock_it_no_bond.zip", service[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    @Test
    public void liveTrackingDialogsSoundTheSignalAndRateTheDistance() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(LiveTrackingActivity.class).setup().get();
        activity.findViewById(R.id.activity_live_tracking_signal_sound_btn).performClick();
        OtherScreensTest.idle();
        Dialog sound = dialog(activity, "TAG_LIVE_TRACKING_SIGNAL_SOUND").getDialog();
        driver.statuses.clear();
        sound.findViewById(R.id.dialog_fragment_live_tracking_signal_sound_start_btn).performClick();
        waitFor(() -> driver.statuses.contains(NoBondStatus.WRITE_SUCCESS));
        sound.findViewById(R.id.dialog_fragment_live_tracking_signal_sound_close_btn).performClick();

        lock.setRssi(-85);
        activity.findViewById(R.id.activity_live_tracking_close_location_btn).performClick();
        OtherScreensTest.idle();
        TextView signal = dialog(activity, "TAG_LIVE_TRACKING_CLOSE_LOCATION").getDialog().findViewById(R.id.dialog_fragment_live_tracking_close_location_state_tv);
        waitFor(() -> signal.getText().toString().equals(activity.getString(R.string.weak_signal)));
    }

    //--- rules

    @Test
    public void firmwareUpdateNeedsAnOpenLockAndAtLeast40PercentBattery() throws Exception {
        lock.close();
        Dialog dialog = downloadFirmware();
        TextView text = dialog.findViewById(R.id.dialog_fragment_firmware_text_tv);
        dialog.findViewById(R.id.dialog_fragment_firmware_start_firmware_update_btn).performClick();
        waitFor(() -> text.getText().toString().equals(app.getString(R.string.alert_dialog_firmware_update_text)));

        lock.open();
        lock.setBatteryLevel(39);
        assertEquals(app.getString(R.string.alert_dialog_firmware_update_text), reopenFirmwareUpdate(dialog));
        lock.setBatteryLevel(40);
        assertEquals(app.getString(R.string.firmware_still_downloaded), reopenFirmwareUpdate(dialog));
    }

    /** From My lock: the check finds a newer version, the user downloads it. */
    private Dialog downloadFirmware() throws Exception {
        myLock = Robolectric.buildActivity(SettingsMyILockItActivity.class).setup().get();
        myLock.findViewById(R.id.activity_settings_my_i_lock_it_firmware_update_btn).performClick();
        OtherScreensTest.idle();
        Dialog dialog = dialog(myLock, "TAG_FIRMWARE_UPDATE").getDialog();
        TextView text = dialog.findViewById(R.id.dialog_fragment_firmware_text_tv);
        waitFor(() -> text.getText().toString().endsWith("Version 35: bug fixes."));
        dialog.findViewById(R.id.dialog_fragment_firmware_download_firmware_btn).performClick();
        waitFor(() -> text.getText().toString().equals(app.getString(R.string.firmware_download_success)));
        return dialog;
    }

    private String reopenFirmwareUpdate(Dialog dialog) throws Exception {
        dialog.findViewById(R.id.dialog_fragment_firmware_close_btn).performClick();
        OtherScreensTest.idle();
        myLock.findViewById(R.id.activity_settings_my_i_lock_it_firmware_update_btn).performClick();
        OtherScreensTest.idle();
        TextView text = dialog(myLock, "TAG_FIRMWARE_UPDATE").getDialog().findViewById(R.id.dialog_fragment_firmware_text_tv);
        OtherScreensTest.idle();
        return text.getText().toString();
    }
}
