// Stand-in for a bonded lock (hardware this machine lacks): a simulated peripheral with the plain
// GATT characteristics of the lock service, the key fob service and the battery service. It keeps
// its state, answers reads from it, stores writes and notifies lock state, alarm and button.
package standin.lock;

import com.cyritro.sweetblue.utils.Uuids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static de.talrolor.haveltec.ilockit.constants.Constants.*;

public class BondedLock extends Peripheral {

    /** PLUS has every characteristic; CLASSIC_V2 lacks ALARM_TIME; CLASSIC also PERSONAL_CODE. */
    public enum Firmware {
        PLUS, CLASSIC_V2, CLASSIC
    }

    private static final byte UNSET = 99;

    private final Firmware firmware;
    private final Map<UUID, byte[]> values = new LinkedHashMap<>();
    private boolean bonded;

    public BondedLock(String macAddress, Firmware firmware) {
        super(macAddress, "I LOCK IT");
        this.firmware = firmware;
        byte fwPlus = (byte) (firmware == Firmware.PLUS ? 20 : 0);
        values.put(FIRMWARE_VERSION, new byte[]{(byte) (firmware == Firmware.CLASSIC ? 8 : 12), 2, fwPlus});
        reset();
    }

    private void reset() {
        values.put(LOCKSTATE, new byte[]{0});
        values.put(ALARM, new byte[]{0});
        values.put(OTHERS, new byte[]{0});
        values.put(ALARM_CONFIG, new byte[]{4});
        values.put(AUTO_OPEN_CLOSE, new byte[]{0});
        values.put(DISTANCE_OPEN, new byte[]{3});
        values.put(DISTANCE_CLOSE, new byte[]{2});
        values.put(TON, new byte[]{0});
        values.put(PERSONAL_CODE, new byte[]{UNSET, UNSET, UNSET});
        values.put(SHARE_CODE, new byte[]{UNSET, UNSET, UNSET});
        values.put(ALARM_TIME, new byte[10]);
        values.put(KEY_FOB_AUTO_MODE, new byte[]{0});
        values.put(KEY_FOB_RECONNECT_INTERVAL, new byte[]{0});
        values.put(KEY_FOB_PLUS_SERIE_FW, new byte[]{0});
        if (!values.containsKey(Uuids.BATTERY_LEVEL)) {
            values.put(Uuids.BATTERY_LEVEL, new byte[]{80});
        }
    }

    //--- what a test or the start runner can do with the lock

    /** Teach button: the app is asked to put the lock into pairing mode. */
    public synchronized void pressButton() {
        send(OTHERS, new byte[]{0x11});
    }

    public synchronized void close() {
        setLockState(1);
    }

    public synchronized void open() {
        setLockState(0);
    }

    /** Someone moves the closed lock: movement check. */
    public synchronized void move() {
        if (values.get(LOCKSTATE)[0] == 1) {
            send(LOCKSTATE, new byte[]{6});
        }
    }

    public synchronized void triggerAlarm() {
        byte[] times = values.get(ALARM_TIME);
        System.arraycopy(times, 0, times, 2, 8);
        //high byte first
        int time = alarmTimeBits();
        times[0] = (byte) (time >> 8);
        times[1] = (byte) time;
        send(ALARM, new byte[]{0x02});
    }

    public synchronized void setBatteryLevel(int percent) {
        values.put(Uuids.BATTERY_LEVEL, new byte[]{(byte) percent});
    }

    /** A key fob taught to the lock (automatic modes off); a Plus fob reports serial (3 bytes, low first) and firmware. */
    public synchronized void teachKeyFob(byte[] serialAndFirmware) {
        values.put(KEY_FOB_AUTO_MODE, new byte[]{1});
        values.put(KEY_FOB_PLUS_SERIE_FW, serialAndFirmware);
    }

    public synchronized boolean isClosed() {
        return values.get(LOCKSTATE)[0] == 1;
    }

    /** The stored value of a characteristic. */
    public synchronized byte[] valueOf(UUID charUuid) {
        byte[] value = values.get(charUuid);
        return value == null ? null : value.clone();
    }

    //--- GATT

    @Override
    public Map<UUID, List<UUID>> services() {
        List<UUID> lock = new ArrayList<>(Arrays.asList(LOCKSTATE, ALARM, OTHERS, ALARM_CONFIG, ALARM_TIME,
                AUTO_OPEN_CLOSE, DISTANCE_OPEN, DISTANCE_CLOSE, TON, PERSONAL_CODE, SHARE_CODE, FIRMWARE_VERSION));
        if (firmware != Firmware.PLUS) {
            lock.remove(ALARM_TIME);
        }
        if (firmware == Firmware.CLASSIC) {
            lock.remove(PERSONAL_CODE);
        }
        Map<UUID, List<UUID>> map = new LinkedHashMap<>();
        map.put(SERVICE, lock);
        map.put(KEY_FOB_SERVICE, Arrays.asList(KEY_FOB_AUTO_MODE, KEY_FOB_RECONNECT_INTERVAL, KEY_FOB_PLUS_SERIE_FW));
        map.put(BATTERY_SERVICE, Arrays.asList(Uuids.BATTERY_LEVEL));
        return map;
    }

    @Override
    public synchronized byte[] read(UUID charUuid) {
        byte[] value = values.get(charUuid);
        return value == null ? null : value.clone();
    }

    @Override
    public synchronized boolean write(UUID charUuid, byte[] value) {
        if (value.length == 0 || charUuid.equals(FIRMWARE_VERSION) || charUuid.equals(Uuids.BATTERY_LEVEL)
                || charUuid.equals(KEY_FOB_PLUS_SERIE_FW)) {
            return false;
        }
        if (charUuid.equals(LOCKSTATE)) {
            setLockState(value[0]);
        } else if (charUuid.equals(ALARM) && value[0] == 3) {
            //stops a running alarm, the setting stays
            return true;
        } else if (charUuid.equals(ALARM_TIME)) {
            values.put(ALARM_TIME, new byte[10]);
        } else if (charUuid.equals(OTHERS)) {
            onOthers(value[0]);
        } else {
            values.put(charUuid, value);
        }
        return true;
    }

    private void onOthers(byte command) {
        switch (command) {
            case 0x02:
                reset();
                bonded = false;
                break;
            case 0x03:
                values.put(SHARE_CODE, new byte[]{UNSET, UNSET, UNSET});
                break;
            default:
                break;
        }
    }

    private void setLockState(int state) {
        values.put(LOCKSTATE, new byte[]{(byte) state});
        send(LOCKSTATE, new byte[]{(byte) state});
    }

    @Override
    public synchronized boolean bond() {
        bonded = true;
        return true;
    }

    @Override
    public synchronized void unbond() {
        bonded = false;
    }

    @Override
    public synchronized boolean isBonded() {
        return bonded;
    }
}
