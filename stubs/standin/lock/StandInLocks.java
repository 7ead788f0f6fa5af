// Stand-in for the radio range around the phone: which simulated locks the SweetBlue stand-in can
// find and connect to. Set it with putInRange/clear, or with the system property
// standin.locks=nobond,gps,bonded,classic_v2,classic (read at first use).
package standin.lock;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one process-wide list of simulated locks, guarded by the class lock and filled once from
 * the property on first use; clear() marks the list loaded, so emptying it stops a later fill.
 */
public final class StandInLocks {

    public static final String PROPERTY = "standin.locks";
    public static final String NO_BOND_MAC = "DA:7A:10:C4:00:10";
    public static final String BONDED_MAC = "DA:7A:10:C4:00:20";
    public static final String GPS_MAC = "DA:7A:10:C4:00:30";

    private static final List<Peripheral> inRange = new ArrayList<>();
    private static boolean loaded;

    private StandInLocks() {
    }

    public static synchronized List<Peripheral> inRange() {
        load();
        return new ArrayList<>(inRange);
    }

    /** The lock in range with this MAC address, or null. */
    public static synchronized Peripheral find(String macAddress) {
        load();
        for (Peripheral p : inRange) {
            if (p.getMacAddress().equalsIgnoreCase(macAddress)) {
                return p;
            }
        }
        return null;
    }

    public static synchronized void putInRange(Peripheral lock) {
        load();
        if (!inRange.contains(lock)) {
            inRange.add(lock);
        }
    }

    /** Takes a lock out of range; a connection to it drops. */
    public static synchronized void remove(Peripheral lock) {
        load();
        inRange.remove(lock);
        lock.dropConnection();
    }

    public static synchronized void clear() {
        loaded = true;
        for (Peripheral p : new ArrayList<>(inRange)) {
            remove(p);
        }
    }

    /**
     * Hands the advertising locks in range that match a platform scan's filters (address or name;
     * none = all) to that scan's PendingIntent, as the system does.
     */
    public static void sendPlatformScanResults(Context context, PendingIntent pendingIntent, List<ScanFilter> filters)
            throws PendingIntent.CanceledException {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ArrayList<ScanResult> results = new ArrayList<>();
        for (Peripheral p : inRange()) {
            if (p.isAdvertising() && matches(p, filters)) {
                // The scan record is null, so unlike a real scan result this carries no advertised
                // name, services or data.
                results.add(new ScanResult(adapter.getRemoteDevice(p.getMacAddress()), null, p.getRssi(),
                        SystemClock.elapsedRealtimeNanos()));
            }
        }
        if (!results.isEmpty()) {
            Intent fillIn = new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
            pendingIntent.send(context, 0, fillIn);
        }
    }

    private static boolean matches(Peripheral p, List<ScanFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter f : filters) {
            // A lock passes if any filter's address or name matches, and other filter fields such
            // as service UUIDs are ignored; Android's ScanFilter instead requires every field it
            // sets to match.
            if (p.getMacAddress().equalsIgnoreCase(f.getDeviceAddress()) || p.getName().equals(f.getDeviceName())) {
                return true;
            }
        }
        return false;
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        for (String name : System.getProperty(PROPERTY, "").split(",")) {
            switch (name.trim()) {
                case "nobond":
                    inRange.add(new NoBondLock(NO_BOND_MAC));
                    break;
                case "gps":
                    inRange.add(new NoBondLock(GPS_MAC, true));
                    break;
                case "bonded":
                case "plus":
                    inRange.add(new BondedLock(BONDED_MAC, BondedLock.Firmware.PLUS));
                    break;
                case "classic_v2":
                    inRange.add(new BondedLock(BONDED_MAC, BondedLock.Firmware.CLASSIC_V2));
                    break;
                case "classic":
                    inRange.add(new BondedLock(BONDED_MAC, BondedLock.Firmware.CLASSIC));
                    break;
                default:
                    break;
            }
        }
    }
}
