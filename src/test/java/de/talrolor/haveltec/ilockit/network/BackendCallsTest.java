/*
 * Runs the app's Volley use cases against a local BackendServer, whose URL reaches the app through
 * the server.url system property. Before each test, signInAndLinkLock signs in, keeps the token
 * and links Lock 1 through UseCaseDevices, so lock carries its backend id. Listeners write their
 * answer, a response or a VolleyError, into the one-slot result array. await pumps the main looper
 * until that slot fills, then empties it. Calls therefore have to be awaited one at a time, in
 * order.
 */
package de.talrolor.haveltec.ilockit.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.ClientError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.DownloadHelper;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.common.model.LiveTrackingData;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackendCallsTest {

    private BackendServer server;
    private Lock lock;
    /**
     * Holds one pending answer; a second answer arriving before await overwrites the first.
     */
    private final Object[] result = new Object[1];

    @Before
    public void signInAndLinkLock() throws Exception {
        // Port 0 lets the server take a free port, and its URL is set before any use case sends a
        // request.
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
        // What the sign-in screen keeps from the answer: the token for session refreshes.
        SharedPreferencesManager.getInstance().save("TOKEN", new JSONObject((String) await()).getString("token"));

        // Marked unsynchronized so that awaitSynchronized only ends after a sync made in this
        // test.
        SharedPreferencesManager.getInstance().save("IS_SETTINGS_SYNCHRONIZED_Lock 1", false);
        lock = Lock.initWithDefaults();
        lock.setName("Lock 1");
        lock.setGPS(true);
        StartApplication.setLock(lock);
        // The answer to setDevice is the linked device object, whose id becomes the lock id the
        // position calls use.
        devices().setDevice("Lock 1", "A1B2C3", "01", "AA:BB:CC:DD:EE:FF", "bHRr", "012301");
        lock.setLockId(((JSONObject) await()).getString("id"));
    }

    @After
    public void stopServer() {
        // Cleared so that later tests do not reach a stopped server.
        System.clearProperty("server.url");
        server.stop();
    }

    @Test
    public void signInStoresTheSessionCookie() {
        assertTrue(StartApplication.getCookie().startsWith("session="));
        // The cookie kept in memory and the one persisted under COOKIE must be the same.
        assertEquals(StartApplication.getCookie(), SharedPreferencesManager.getInstance().load("COOKIE", null));
    }

    @Test
    public void settingsSyncReachesTheDevice() throws Exception {
        Settings settings = Settings.initWithDefaults();
        // uploadAllSettings reports through the synchronized flag rather than through result, so
        // awaitSynchronized waits for it.
        UseCaseSync.uploadAllSettings(lock, StartApplication.getUser_2(), settings);
        awaitSynchronized();

        // Reading the devices back shows what the server stored for sound mode and alarm.
        devices().getDevices();
        JSONObject device = ((JSONArray) await()).getJSONObject(0);
        assertEquals(settings.getSoundSettings().getSoundmode(), device.getInt("sound"));
        assertEquals(settings.getAlarmSettings().isAlarm(), device.getBoolean("alarmArmed"));
    }

    @Test
    public void expiredSessionIsRefreshedAndTheCallRetried() throws Exception {
        // The expired cookie forces a refresh; the sync still finishing and the cookie changing
        // show that the call was retried with a new session.
        StartApplication.setCookie("session=expired");
        UseCaseSync.uploadAllSettings(lock, StartApplication.getUser_2(), Settings.initWithDefaults());
        awaitSynchronized();
        assertNotEquals("session=expired", StartApplication.getCookie());
    }

    @Test
    public void uploadedPositionComesBackInHistoryAndLive() throws Exception {
        final CountDownLatch live = new CountDownLatch(1);
        final LiveTrackingData[] seen = new LiveTrackingData[1];
        LiveTrackingClient client = new LiveTrackingClient(URI.create("wss://prod.cyclevault.example/api/socket"),
                Collections.singletonMap("Cookie", StartApplication.getCookie()), lock.getLockId());
        client.registerListener(new LiveTrackingClient.Listener() {
            public void onLocationChanged(LiveTrackingData data) { seen[0] = data; live.countDown(); }
            public void onDeviceStateChanged(boolean isOnline) { }
            public void onOpen() { }
            public void onClosed() { }
        });
        // The socket is opened before the upload so the live update caused by that upload can
        // reach the listener.
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));

        UseCasePositions positions = positions();
        // One cached fix at 52.52, 13.40; the history window queried below brackets its timestamp.
        positions.uploadPosition(Collections.singletonList(new Cache(lock.getLockId(), 52.52, 13.40, "2024-03-15T10:30:00")));
        assertEquals("uploaded", await());
        positions.getPositions(lock.getLockId(), "2024-03-15T00:00Z", "2024-03-16T00:00Z");
        JSONArray history = (JSONArray) await();
        assertEquals(1, history.length());
        assertEquals(52.52, history.getJSONObject(0).getDouble("latitude"), 1e-9);

        // The live update arrives on the socket's thread, so a latch is awaited here instead of
        // the result slot.
        assertTrue(live.await(5, TimeUnit.SECONDS));
        assertEquals(13.40, seen[0].getLongitude(), 1e-9);
        client.closeBlocking();
    }

    @Test
    public void firmwareMetadataPointsToADownloadableZip() throws Exception {
        UseCaseFirmwareVersions versions = new UseCaseFirmwareVersions();
        versions.registerListener(new UseCaseFirmwareVersions.Listener() {
            public void onFirmwareVersionFetched(JSONObject version, FirmwareVersionOptions option) { result[0] = version; }
            public void onFirmwareVersionError(VolleyError error) { result[0] = error; }
        });
        versions.getFirmwareVersion(FirmwareVersionOptions.GPS);
        // The GPS metadata is nested under two keys; its firmware_version is a numeric string that
        // must be above zero.
        JSONObject gps = ((JSONObject) await()).getJSONObject("ilockit").getJSONObject("gps");
        assertTrue(Integer.parseInt(gps.getString("firmware_version")) > 0);

        // DownloadHelper is queued directly; its error and byte listeners write into the same
        // result slot as the use cases.
        VolleyRequestQueue.getInstance(StartApplication.getAppContext()).addToRequestQueue(new DownloadHelper(
                Request.Method.GET, gps.getString("download_url"), error -> result[0] = error, bytes -> result[0] = bytes, null));
        byte[] zip = (byte[]) await();
        // A zip file starts with the bytes P and K.
        assertEquals('P', zip[0]);
        assertEquals('K', zip[1]);
    }

    @Test
    public void clientErrorCarriesTheServerTextInTheDeviceLanguage() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale is switched to German and restored in finally so later tests keep
        // their language.
        Locale.setDefault(Locale.GERMANY);
        try {
            UseCaseFactoryReset reset = new UseCaseFactoryReset();
            reset.registerListener(new UseCaseFactoryReset.Listener() {
                public void onDeviceUnlink(String response) { result[0] = response; }
                public void onError(VolleyError error, int errorTries) { result[0] = error; }
            });
            // An id the server does not know gives a 4xx answer, which Volley reports as
            // ClientError.
            reset.unlinkDevice("999", 0);
            VolleyError error = (VolleyError) await();
            assertTrue(error instanceof ClientError);
            assertEquals("Gerät nicht gefunden.", UtilsNetwork.parseVolleyError(error));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void serverErrorIsReported() throws Exception {
        // Date bounds the server cannot parse give a 5xx answer, seen as ServerError.
        positions().getPositions(lock.getLockId(), "yesterday", "today");
        assertTrue(await() instanceof ServerError);
    }

    @Test
    public void silentServerGivesTimeout() throws Exception {
        // A socket that accepts connections but never answers, so the upload runs into Volley's
        // timeout within await's limit; the try closes it and the @After method clears server.url.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("server.url", "http://127.0.0.1:" + silent.getLocalPort());
            positions().uploadPosition(Collections.singletonList(new Cache(lock.getLockId(), 52.5, 13.4, "2024-03-15T10:30:00")));
            assertTrue(await() instanceof TimeoutError);
        }
    }

    /**
     * Every callback writes into result: the fetched lists, the linked object, the text synced, or
     * the error.
     */
    private UseCaseDevices devices() {
        UseCaseDevices devices = new UseCaseDevices();
        devices.registerListener(new UseCaseDevices.Listener() {
            public void onDevicesFetched(JSONArray list) { result[0] = list; }
            public void onDeviceFetched(JSONArray list) { result[0] = list; }
            public void onDeviceLinked(JSONObject object) { result[0] = object; }
            public void onKeySync() { result[0] = "synced"; }
            public void onError(VolleyError error, int errorTries) { result[0] = error; }
        });
        return devices;
    }

    private UseCasePositions positions() {
        UseCasePositions positions = new UseCasePositions();
        // Positions come back as the array, an upload as the text uploaded, and a failure as the
        // error.
        positions.registerListener(new UseCasePositions.Listener() {
            public void onPositionsFetched(JSONArray array) { result[0] = array; }
            public void onPositionUploaded() { result[0] = "uploaded"; }
            public void onError(VolleyError error, int errorTries) { result[0] = error; }
        });
        return positions;
    }

    private void awaitSynchronized() throws InterruptedException {
        // At most 1500 rounds of idling plus a 10 ms sleep, about 15 s, before the assertion
        // fails.
        for (int i = 0; !SharedPreferencesManager.getInstance().load("IS_SETTINGS_SYNCHRONIZED_Lock 1", false); i++) {
            assertTrue("settings not synchronized", i < 1500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // Volley delivers on the main looper: run it until the listener has answered (about 15 s).
    private Object await() throws InterruptedException {
        for (int i = 0; result[0] == null; i++) {
            assertTrue("no answer from the backend", i < 1500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The slot is read and set back to null so the next await waits for a fresh answer; a
        // listener that answers null keeps the loop going until its limit.
        Object answer = result[0];
        result[0] = null;
        return answer;
    }
}
