/*
 * Stateless BLE helpers: two checks of whether StartApplication's device is connected, one through
 * SweetBlue device states and one through the platform's GATT connection list. There are also
 * MAC-address string builders and a test for a device in the middle of connecting. Each call reads
 * the LEManagerImpl singleton or StartApplication afresh.
 */
package de.talrolor.haveltec.ilockit.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;

import java.util.List;
import java.util.Locale;
import java.util.Random;

public class UtilsLE {
    private static final String LOG_TAG = UtilsLE.class.getName();

    public static boolean isConnectedToSpecificDevice() {
        boolean isConnected = false;
        // Only the first entry equal to StartApplication.getDevice() is examined, and its
        // CONNECTED state decides the result. A missing or unconnected device gives false.
        for (BleDevice device : LEManagerImpl.getInstance().getSweetBlueManager().getDevices_List()) {
            if (!device.equals(StartApplication.getDevice())) continue;
            if (device.is(BleDeviceState.CONNECTED)) {
                Log.d(LOG_TAG, "isConnectedToSpecificDevice: yes");
                return true;
            }
            break;
        }
        return isConnected;
    }

    public static boolean isConnectedToSpecificDeviceNative() {
        LEManager leManager = LEManagerImpl.getInstance();
        boolean isConnectedNative = false;
        // On Android 12 and higher without BLUETOOTH_CONNECT, the platform list is never queried
        // and the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e(LOG_TAG, "Permission BLUETOOTH_CONNECT needed on Android 12 and higher!");
        } else {
            List<BluetoothDevice> btDevices = leManager.getSweetBlueManager().getNative().getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice device : btDevices) {
                // Compares each GATT-connected platform address with the MAC of StartApplication's
                // device.
                if (device.getAddress().equals(StartApplication.getDevice().getMacAddress())) {
                    isConnectedNative = true;
                    Log.d(LOG_TAG, "isConnectedToSpecificDeviceNative: true");
                    return true;
                }
            }
        }
        Log.d(LOG_TAG, "isConnectedToSpecificDeviceNative: false");
        return isConnectedNative;
    }

    /**
     * @param macAddress MAC address of a device
     * @return MAC address with the last byte incremented by one
     */
    public static String incrementedMacAddress(String macAddress) {
        // Expects the 17-character colon form: the first 15 characters keep the last colon and the
        // rest is the final byte. Shorter input throws StringIndexOutOfBoundsException, and a
        // non-hex tail throws NumberFormatException.
        String prefix = macAddress.substring(0, 15);
        String last = macAddress.substring(15);
        int x = Integer.valueOf(last, 16);
        x++;
        // Wraps within the byte without carrying into the prefix, e.g. "AA:BB:CC:DD:EE:FF" gives
        // 0x100, masked to 0x00, so the result is "AA:BB:CC:DD:EE:00".
        x &= 0xFF;
        return prefix + String.format(Locale.US, "%02X", x);
    }

    public static String randomMacAddress() {
        Random mRand = new Random();
        final byte[] buf = new byte[6];
        mRand.nextBytes(buf);
        buf[0] &= 0xfe;  // clear multicast bit
        StringBuilder s = new StringBuilder(18);
        for (byte b : buf) {
            if (s.length() > 0) {
                s.append(":");
            }
            // %02x prints a byte as unsigned, so -1 becomes "ff". The result is six lowercase
            // groups, 17 characters in all.
            s.append(String.format("%02x", b));
        }

        return s.toString();
    }

    public static boolean isBleConnecting(BleDevice device) {
        boolean isIt = false;
        if (device == null) {
            Log.d(LOG_TAG, "isBleConnecting: device was null!");
        } else {
            // True only when all four states hold at once; a null device gives false.
            if (device.is(BleDeviceState.CONNECTING)
                    && device.is(BleDeviceState.BLE_CONNECTING)
                    && device.is(BleDeviceState.CONNECTING_OVERALL)
                    && device.is(BleDeviceState.INITIALIZED)) {
                isIt = true;
                Log.d(LOG_TAG, "isBleConnecting=" + isIt);
            } else {
                Log.d(LOG_TAG, "isBleConnecting=" + isIt);
            }
        }
        return isIt;
    }
}
