/*
 * Exercises screens that need a lock already set up over the no-bond path and a backend: the alarm
 * screen and its sound, the firmware update dialog up to the DfuService start, live tracking with
 * uploaded positions, and the GPS expiry shown in about. Before each test a BackendServer is
 * started and its URL is put into the server.url system property, and then LockSetUpDriver sets up
 * a NoBondLock. After each test the property is cleared and the server is stopped. The class is
 * also the UseCasePositions listener, and it passes upload results through a one-slot array that
 * LockSetUpDriver.await polls.
 */
package de.talrolor.haveltec.ilockit.bluetooth;

import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.waitFor;
import static de.talrolor.haveltec.ilockit.screens.OtherScreensTest.dialog;
import static de.talrolor.haveltec.ilockit.screens.OtherScreensTest.start;
import static de.talrolor.haveltec.ilockit.screens.OtherScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.bluetooth.services.DfuService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.UseCasePositions;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.about.AboutActivity;
import de.talrolor.haveltec.ilockit.screens.alarm.AlarmActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.livetracking.LiveTrackingActivity;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import standin.backend.BackendServer;
import standin.lock.NoBondLock;
import standin.lock.StandInLocks;

/**
 * Screens that work with the set-up stand-in lock and the backend stand-in: alarm, firmware update
 * up to the start of the DFU service, live tracking and the GPS expiry in about.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest implements UseCasePositions.Listener {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single slot written by onPositionUploaded or onError and then taken and cleared by await,
     * so only one upload can be waited on at a time.
     */
    private final Object[] answer = new Object[1];
    private NoBondLock lock;
    private LockSetUpDriver driver;
    private BackendServer server;
    /**
     * The My lock screen from the first openFirmwareUpdate call; later calls reuse it and only
     * close and reopen the firmware dialog.
     */
    private FragmentActivity myLock;

    @Before
    public void setUpTheLock() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("server.url", server.url());
        lock = new NoBondLock(StandInLocks.NO_BOND_MAC);
        // setUp returns only after the driver has seen the colour code write succeed, so every
        // test starts with StartApplication's lock fully set up.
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
        // Registers media info with a 3000 ms duration for the alarm sound resource, so the shadow
        // MediaPlayer can prepare and play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.annoying_alarm_clock),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Captures whichever player the app creates, so the test can later check whether it is
        // playing and what state it ends in.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ring[0] = player);
        lock.triggerAlarm();
        Intent[] started = new Intent[1];
        // The lock's alarm makes the app start an activity; the loop pumps the main looper until
        // that intent is recorded, and the intent is then used to start AlarmActivity.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        Activity alarm = start(AlarmActivity.class, started[0]);
        assertTrue(ring[0].isPlaying());

        // the action of the watch-alarm notification
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Cleared so that the wait below only sees a WRITE_SUCCESS caused by the notification
        // action and not one left from set-up.
        driver.statuses.clear();
        // Sending the first action of notification 110 makes the app write to the lock, and
        // afterwards that notification is expected to be gone.
        shadowOf(notifications).getNotification(110).actions[0].actionIntent.send();
        waitFor(() -> driver.statuses.contains(NoBondStatus.WRITE_SUCCESS));
        assertNull(shadowOf(notifications).getNotification(110));

        driver.statuses.clear();
        // The alarm button writes to the lock again, stops the sound and leads on to HomeActivity.
        tap(alarm.getWindow().getDecorView(), R.id.alarm_button);
        waitFor(() -> driver.statuses.contains(NoBondStatus.WRITE_SUCCESS));
        assertFalse(ring[0].isPlaying());
        assertEquals(HomeActivity.class.getName(), shadowOf(alarm).getNextStartedActivity().getComponent().getClassName());

        // leaving the alarm with back ends its sound too
        ActivityController<AlarmActivity> again = Robolectric.buildActivity(AlarmActivity.class, started[0]).setup();
        // A second AlarmActivity built from the same intent starts the sound again; pressing back
        // and then tearing the activity down must release the player, which leaves it in state
        // END.
        assertTrue(ring[0].isPlaying());
        again.get().onBackPressed();
        again.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring[0]).getState());
    }

    @Test
    public void firmwareUpdateStartsTheDfuServiceForTheLocksBootloaderWithTheFile() throws Exception {
        // downloadFirmware ends by tapping start, and the service is started asynchronously, so
        // the wait skips any other started services until the DfuService intent appears.
        downloadFirmware();
        Intent[] service = new Intent[1];
        waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null
                && service[0].getComponent().getClassName().equals(DfuService.class.getName()));
        // the lock in DFU mode advertises with its MAC address plus one
        assertEquals("DA:7A:10:C4:00:11", service[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The downloaded firmware is expected in the app's files directory under this name.
        assertEquals(app.getFilesDir() + "/i_lock_it_no_bond.zip", service[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    @Test
    public void liveTrackingShowsHistoryByDaysLivePositionsAndFindsTheLockNearby() throws Exception {
        // Signs in, links the lock on the backend and flags it as GPS, so that live tracking and
        // upload have a lock id to work with.
        LockSetUpDriver.signInAndLinkAsGpsLock(server);
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // Of these three positions, only the 10-day-old one and the one-hour-old one fall inside
        // two weeks, which together with the header gives the count of 3 awaited below.
        upload(now.minusDays(20), now.minusDays(10), now.minusHours(1));
        LiveTrackingActivity activity = start(LiveTrackingActivity.class, null);
        View screen = activity.getWindow().getDecorView();
        RecyclerView rv = activity.findViewById(R.id.activity_live_tracking_rv);
        TextView state = activity.findViewById(R.id.activity_live_tracking_device_state_tv);
        // a header and the positions of the last two weeks
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        waitFor(() -> state.getText().toString().equals(activity.getString(R.string.live_tracking_device_online)));
        tap(screen, R.id.activity_live_tracking_filter_btn);
        ((SeekBar) dialog(activity, "TAG_LIVE_TRACKING_FILTER").getView().findViewById(R.id.dialog_fragment_live_tracking_filter_sb)).setProgress(7);
        // Setting the filter seek bar to 7 and confirming brings the list down to 2 items, so the
        // 10-day-old position no longer shows.
        tap(dialog(activity, "TAG_LIVE_TRACKING_FILTER").getView(), R.id.dialog_fragment_live_tracking_filter_ok_btn);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // A position uploaded while the screen is open brings the count back to 3, so the screen
        // picks up new positions without being reopened.
        upload(now);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);

        tap(screen, R.id.activity_live_tracking_signal_sound_btn);
        View sound = dialog(activity, "TAG_LIVE_TRACKING_SIGNAL_SOUND").getView();
        driver.statuses.clear();
        // The start button of the signal sound dialog writes to the lock, which shows up as a
        // WRITE_SUCCESS status.
        tap(sound, R.id.dialog_fragment_live_tracking_signal_sound_start_btn);
        waitFor(() -> driver.statuses.contains(NoBondStatus.WRITE_SUCCESS));
        tap(sound, R.id.dialog_fragment_live_tracking_signal_sound_close_btn);
        // With an RSSI of -85, the close-location dialog opened next is expected to show the
        // weak-signal text.
        lock.setRssi(-85);
        tap(screen, R.id.activity_live_tracking_close_location_btn);
        TextView signal = dialog(activity, "TAG_LIVE_TRACKING_CLOSE_LOCATION").getView().findViewById(R.id.dialog_fragment_live_tracking_close_location_state_tv);
        waitFor(() -> signal.getText().toString().equals(activity.getString(R.string.weak_signal)));
    }

    @Test
    public void aboutShowsTheGpsExpiryFromTheBackend() throws Exception {
        LockSetUpDriver.signInAndLinkAsGpsLock(server);
        Activity about = start(AboutActivity.class, null);
        // The expected expiry is one year from today in UTC, in the dd.MM.yyyy form that the
        // screen shows.
        String expiry = ZonedDateTime.now(ZoneOffset.UTC).plusYears(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        TextView date = about.findViewById(R.id.activity_about_expire_date_tv);
        waitFor(() -> date.getText().toString().equals(expiry));
    }

    //--- rules

    @Test
    public void firmwareOfTheServersVersionIsUpToDate() throws Exception {
        // 35 is the version that the backend's firmware check offers (see the changes text in
        // downloadFirmware), so a lock already on 35 counts as up to date.
        StartApplication.getLock().setFirmwareVersion(35);
        TextView text = openFirmwareUpdate();
        waitFor(() -> text.getText().toString().equals(app.getString(R.string.firmware_most_recent)));
    }

    @Test
    public void firmwareUpdateNeedsAnOpenLockAndAtLeast40PercentBattery() throws Exception {
        // With the lock closed, the dialog shows the firmware update alert even after a successful
        // download instead of going on.
        lock.close();
        TextView text = downloadFirmware();
        waitFor(() -> text.getText().toString().equals(app.getString(R.string.alert_dialog_firmware_update_text)));
        lock.open();
        // At 39 percent battery the alert still shows; 40 is the lowest level that passes, and
        // since the file is already there the dialog reports it as still downloaded.
        lock.setBatteryLevel(39);
        assertEquals(app.getString(R.string.alert_dialog_firmware_update_text), openFirmwareUpdate().getText().toString());
        lock.setBatteryLevel(40);
        assertEquals(app.getString(R.string.firmware_still_downloaded), openFirmwareUpdate().getText().toString());
    }

    //--- helpers

    /** From My lock; closes the dialog first if it is open. */
    private TextView openFirmwareUpdate() {
        // The first call opens My lock; later calls close the open firmware dialog and tap the
        // button again, so the check runs afresh.
        if (myLock == null) {
            myLock = start(SettingsMyILockItActivity.class, null);
        } else {
            tap(dialog(myLock, "TAG_FIRMWARE_UPDATE").getView(), R.id.dialog_fragment_firmware_close_btn);
        }
        tap(myLock.getWindow().getDecorView(), R.id.activity_settings_my_i_lock_it_firmware_update_btn);
        // Returns the dialog's text view, and callers wait on its text because the check result
        // arrives asynchronously.
        return dialog(myLock, "TAG_FIRMWARE_UPDATE").getView().findViewById(R.id.dialog_fragment_firmware_text_tv);
    }

    /** The check finds a newer version and shows its changes; the user downloads it. */
    private TextView downloadFirmware() throws Exception {
        TextView text = openFirmwareUpdate();
        // The backend check offers a newer version and lists its changes before the download
        // button is used.
        waitFor(() -> text.getText().toString().equals("A new firmware is available.\nChanges:\nVersion 35: bug fixes."));
        tap(text.getRootView(), R.id.dialog_fragment_firmware_download_firmware_btn);
        // Start is tapped only after the download has reported success.
        waitFor(() -> text.getText().toString().equals(app.getString(R.string.firmware_download_success)));
        tap(text.getRootView(), R.id.dialog_fragment_firmware_start_firmware_update_btn);
        return text;
    }

    private void upload(ZonedDateTime... times) throws Exception {
        List<Cache> list = new ArrayList<>();
        for (ZonedDateTime time : times) {
            // Each position is at 52.5, 13.4 for the set-up lock's id, with its UTC time written
            // without an offset; the lock id is set by signInAndLinkAsGpsLock, so that must run
            // first.
            list.add(new Cache(StartApplication.getLock().getLockId(), 52.5, 13.4, time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))));
        }
        // A fresh UseCasePositions is made for each call, with this test as its listener; if
        // onError fills the slot, the assertion below fails instead of waiting out the timeout.
        UseCasePositions positions = new UseCasePositions();
        positions.registerListener(this);
        positions.uploadPosition(list);
        assertEquals("uploaded", await());
    }

    /**
     * Errors fill the slot too, so await returns at once and upload's assertion reports the
     * failure.
     */
    public void onError(VolleyError error, int errorTries) { answer[0] = error; }
    public void onPositionsFetched(JSONArray array) { }
    public void onPositionUploaded() { answer[0] = "uploaded"; }

    private Object await() throws InterruptedException {
        return LockSetUpDriver.await(answer);
    }
}
