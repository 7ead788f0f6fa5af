package de.talrolor.haveltec.ilockit.screens;

import static de.talrolor.haveltec.ilockit.screens.OtherScreensTest.dialog;
import static de.talrolor.haveltec.ilockit.screens.OtherScreensTest.idle;
import static de.talrolor.haveltec.ilockit.screens.OtherScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.UseCaseAccount;
import de.talrolor.haveltec.ilockit.network.UseCaseDevices;
import de.talrolor.haveltec.ilockit.network.UseCasePositions;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.about.AboutActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.livetracking.LiveTrackingActivity;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import standin.backend.BackendServer;

/**
 * Screens of a GPS lock that work with the backend stand-in: live tracking, the firmware check and
 * download, and the GPS expiry in about.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingFirmwareTest {

    private BackendServer server;
    private Lock lock;
    private final Object[] result = new Object[1];

    @Before
    public void signInAndLinkAGpsLock() throws Exception {
        OtherScreensTest.reset();
        SharedPreferencesManager.initializeInstance(RuntimeEnvironment.getApplication());
        server = BackendServer.start(0);
        System.setProperty("server.url", server.url());
        server.addUser("rider@example.org", "secret");
        UseCaseAccount account = new UseCaseAccount();
        account.registerListener(new UseCaseAccount.Listener() {
            public void onSignIn(String response) { result[0] = response; }
            public void onSignOut(String response) { }
            public void onError(VolleyError error, UseCaseAccount.RequestCase requestCase, int tries) { result[0] = error; }
        });
        account.signIn(new User("rider", "rider@example.org", "secret", "Europe/Berlin", "EN"), "fcm-token");
        await();
        // A GPS lock as the set-up leaves it: no-bond, plus, GPS, firmware 30.
        lock = Lock.initWithDefaults();
        lock.setName("4004711");
        lock.setNoBond(true);
        lock.setILockITPlus(true);
        lock.setGPS(true);
        lock.setFirmwareVersion(30);
        StartApplication.setLock(lock);
        UseCaseDevices devices = new UseCaseDevices();
        devices.registerListener(new UseCaseDevices.Listener() {
            public void onDevicesFetched(JSONArray list) { }
            public void onDeviceFetched(JSONArray list) { }
            public void onDeviceLinked(JSONObject object) { result[0] = object; }
            public void onKeySync() { }
            public void onError(VolleyError error, int errorTries) { result[0] = error; }
        });
        devices.setDevice("4004711", "A1B2C3", "01", "DA:7A:10:C4:00:40", "bHRr", "012301");
        lock.setLockId(((JSONObject) await()).getString("id"));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("server.url");
        server.stop();
        OtherScreensTest.reset();
    }

    @Test
    public void liveTrackingShowsHistoryByDaysThenLivePositionsAndOnlineState() throws Exception {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        upload(now.minusDays(20), now.minusDays(10), now.minusHours(1));
        FragmentActivity activity = Robolectric.buildActivity(LiveTrackingActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.activity_live_tracking_rv);
        TextView state = activity.findViewById(R.id.activity_live_tracking_device_state_tv);
        // header and the positions of two weeks
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        waitFor(() -> state.getText().toString().equals(activity.getString(R.string.live_tracking_device_online)));

        activity.findViewById(R.id.activity_live_tracking_filter_btn).performClick();
        idle();
        Dialog filter = dialog(activity, "TAG_LIVE_TRACKING_FILTER").getDialog();
        ((SeekBar) filter.findViewById(R.id.dialog_fragment_live_tracking_filter_sb)).setProgress(7);
        filter.findViewById(R.id.dialog_fragment_live_tracking_filter_ok_btn).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        upload(now);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
    }

    @Test
    public void firmwareUpdateFindsANewerVersionShowsItsChangesAndDownloadsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingsMyILockItActivity.class).setup().get();
        Dialog dialog = openFirmwareUpdate(activity);
        TextView text = dialog.findViewById(R.id.dialog_fragment_firmware_text_tv);
        assertEquals("A new firmware is available.\nChanges:\nVersion 35: bug fixes.", text.getText().toString());
        dialog.findViewById(R.id.dialog_fragment_firmware_download_firmware_btn).performClick();
        waitFor(() -> text.getText().toString().equals(activity.getString(R.string.firmware_download_success)));
        assertTrue(new File(activity.getFilesDir(), "i_lock_it_no_bond.zip").length() > 0);
        assertTrue(lock.isFirmwareDownloaded());
    }

    @Test
    public void aboutShowsTheGpsExpiryFromTheBackend() throws Exception {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String expiry = ZonedDateTime.now(ZoneOffset.UTC).plusYears(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        waitFor(() -> ((TextView) about.findViewById(R.id.activity_about_expire_date_tv)).getText().toString().equals(expiry));
        assertTrue(OtherScreensTest.texts(about.getWindow().getDecorView()).contains("Firmware version: GPS 30\nSerial number: 4004711\n"));
    }

    //--- rules

    @Test
    public void firmwareOfTheServersVersionIsUpToDateAndChangesFollowTheLanguage() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingsMyILockItActivity.class).setup().get();
        lock.setFirmwareVersion(35);
        TextView text = openFirmwareUpdate(activity).findViewById(R.id.dialog_fragment_firmware_text_tv);
        assertEquals(activity.getString(R.string.firmware_most_recent), text.getText().toString());

        lock.setFirmwareVersion(34);
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            activity = Robolectric.buildActivity(SettingsMyILockItActivity.class).setup().get();
            text = openFirmwareUpdate(activity).findViewById(R.id.dialog_fragment_firmware_text_tv);
            assertTrue(text.getText().toString().endsWith("\nVersion 35: Fehlerbehebungen."));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** From My lock; waits for the answer of the firmware server. */
    private Dialog openFirmwareUpdate(Activity activity) throws Exception {
        activity.findViewById(R.id.activity_settings_my_i_lock_it_firmware_update_btn).performClick();
        idle();
        Dialog dialog = dialog((FragmentActivity) activity, "TAG_FIRMWARE_UPDATE").getDialog();
        TextView text = dialog.findViewById(R.id.dialog_fragment_firmware_text_tv);
        waitFor(() -> text.getText().toString().contains("35") || text.getText().toString().equals(activity.getString(R.string.firmware_most_recent)));
        return dialog;
    }

    private void upload(ZonedDateTime... times) throws Exception {
        UseCasePositions positions = new UseCasePositions();
        positions.registerListener(new UseCasePositions.Listener() {
            public void onPositionsFetched(JSONArray array) { }
            public void onPositionUploaded() { result[0] = "uploaded"; }
            public void onError(VolleyError error, int errorTries) { result[0] = error; }
        });
        List<Cache> list = new ArrayList<>();
        for (ZonedDateTime time : times) {
            list.add(new Cache(lock.getLockId(), 52.5, 13.4, time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))));
        }
        positions.uploadPosition(list);
        assertEquals("uploaded", await());
    }

    private Object await() throws Exception {
        waitFor(() -> result[0] != null);
        Object answer = result[0];
        result[0] = null;
        return answer;
    }
}
