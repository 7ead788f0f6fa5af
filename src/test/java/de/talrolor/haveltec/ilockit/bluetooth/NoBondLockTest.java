/*
 * Drives the no-bond lock through the app's real managers under Robolectric. Each test first
 * builds a fresh lock and a LockSetUpDriver for it. The test then either runs the driver's full
 * set-up or starts a scan itself. It checks the authentication flag, the NoBondStatus values and
 * errors the driver records, and the stored locks. State carries between steps through the manager
 * singletons and the driver's statuses list, so reconnect clears that list before the second
 * connection.
 */
package de.talrolor.haveltec.ilockit.bluetooth;

import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.authId;
import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.storedLocks;
import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import standin.lock.NoBondLock;
import standin.lock.StandInLocks;

/**
 * The no-bond lock from a scan to an authenticated session and a stored lock, the reconnect with
 * the stored key, and the errors the app handles on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class NoBondLockTest {

    /**
     * A new lock for each test, so a corrupted CRC, the drop flag or a factory reset does not
     * carry over into the next test.
     */
    private NoBondLock lock;
    private LockSetUpDriver driver;

    @Before
    public void setUp() throws Exception {
        lock = new NoBondLock(StandInLocks.NO_BOND_MAC);
        // Tests that skip driver.setUp() start the search themselves through
        // LEManagerImpl.scanAndConnect.
        driver = LockSetUpDriver.start(lock);
    }

    @Test
    public void pairsFromScanToStoredLock() throws Exception {
        driver.setUp();

        assertTrue(NoBondManagerImpl.getInstance().isAuthenticated());
        Lock stored = storedLocks().get(0);
        assertEquals(StandInLocks.NO_BOND_MAC, stored.getMacAddress());
        assertTrue(stored.isNoBond());
        assertEquals("032110", stored.getPersCode());
        // The stored key has to equal the one the lock holds for the phone's auth id, because the
        // reconnect test authenticates with it.
        assertArrayEquals(lock.longTermKeyOf(authId()), stored.getLongTermKey());
    }

    @Test
    public void reconnectsWithTheStoredKey() throws Exception {
        driver.setUp();
        reconnect();

        waitFor(() -> driver.statuses.contains(NoBondStatus.AUTHENTICATION_SUCCESSFUL));
        assertTrue(NoBondManagerImpl.getInstance().isAuthenticated());
        // A reconnect must not add a second stored entry for the same lock.
        assertEquals(1, storedLocks().size());
    }

    @Test
    public void pairingStartsAgainAfterAWrongCrc() throws Exception {
        // Only the next frame on the user channel is corrupted, so pairing is expected to start
        // again and still store the lock's key.
        lock.corruptNextCrc(Constants.USER_INPUT_OUTPUT);
        driver.setUp();

        assertArrayEquals(lock.longTermKeyOf(authId()), storedLocks().get(0).getLongTermKey());
    }

    @Test
    public void reportsAWrongCrcOnTheGeneralChannel() throws Exception {
        lock.corruptNextCrc(Constants.GENERAL_INPUT_OUTPUT);
        // The scan starts without the driver's set-up, so the corrupted general-channel frame is
        // met before any authentication.
        LEManagerImpl.getInstance().scanAndConnect();

        waitFor(() -> driver.statuses.contains(NoBondStatus.CRC_INVALID));
        assertFalse(NoBondManagerImpl.getInstance().isAuthenticated());
    }

    @Test
    public void reportsAnAuthIdTheLockDoesNotKnow() throws Exception {
        driver.setUp();
        // The lock forgets the phone while the app keeps its key and auth id, so the reconnect
        // presents an id the lock no longer has.
        lock.factoryReset();
        reconnect();

        waitFor(() -> driver.statuses.contains(NoBondStatus.ERROR_WRONG_AUTH_ID));
        assertFalse(NoBondManagerImpl.getInstance().isAuthenticated());
    }

    @Test
    public void lockThatDropsDuringPairingEndsTheSearch() throws Exception {
        lock.setDropsDuringPairing(true);
        LEManagerImpl.getInstance().scanAndConnect();

        // The driver records the ended search under the text "search".
        waitFor(() -> driver.errors.contains("search"));
        assertFalse(lock.isConnected());
        assertTrue(storedLocks().isEmpty());
    }

    @Test
    public void backgroundScanHandsTheLockToTheScanReceiver() throws Exception {
        driver.setUp();
        // The set-up leaves the device connected, so it is disconnected before the background scan
        // is registered.
        StartApplication.getDevice().disconnect();
        LEDeviceImpl.getInstance().scanInBackground();
        // The first active platform scan; its PendingIntent and filters are what the scan results
        // are delivered through.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(LEManagerImpl.getInstance().getLeScanner()).getActiveScans().get(0);

        StandInLocks.sendPlatformScanResults(RuntimeEnvironment.getApplication(), scan.pendingIntent(), scan.scanFilters());
        // Idling the main looper delivers the broadcast so the receiver can start the service
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(startedService("ACTION_CONNECT_TO_DISCOVERED_DEVICE"));
    }

    /**
     * Drains the queue of started services up to the first intent with the action; intents before
     * it are consumed, and false means none matched.
     */
    private static boolean startedService(String action) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Leaves the set-up as its success screen does, then reconnects with the LE service running. */
    private void reconnect() {
        // Cleared first so that the AUTHENTICATION_SUCCESSFUL from the set-up cannot satisfy the
        // wait after the reconnect.
        driver.statuses.clear();
        StartApplication.getDevice().popListener_Connect();
        StartApplication.getDevice().disconnect();
        // The service is created before reconnect() so it is running when the connection comes
        // back.
        Robolectric.buildService(LEService.class).create();
        LEDeviceImpl.getInstance().reconnect();
    }
}
