// Stand-in for a Bluetooth LE peripheral (the lock hardware this machine lacks): the base of the
// simulated locks that the SweetBlue stand-in finds, connects to, reads, writes and hears from.
package standin.lock;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class Peripheral {

    /** The central's side of a connection. */
    public interface Link {
        void notify(UUID charUuid, byte[] value);

        void drop();
    }

    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final int MAX_NOTIFICATION = 20;

    private final String macAddress;
    private final String name;
    /**
     * Signal strength stays fixed unless set. A real peripheral's RSSI changes with distance and
     * interference.
     */
    private int rssi = -55;
    private Link link;

    protected Peripheral(String macAddress, String name) {
        this.macAddress = macAddress;
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isConnected() {
        return link != null;
    }

    /** A lock advertises while no phone is connected. */
    public boolean isAdvertising() {
        return link == null;
    }

    /** Services and their characteristics, in discovery order. */
    public abstract Map<UUID, List<UUID>> services();

    public abstract byte[] read(UUID charUuid);

    public abstract boolean write(UUID charUuid, byte[] value);

    public boolean bond() {
        return false;
    }

    public void unbond() {
    }

    public boolean isBonded() {
        return false;
    }

    /** Called by the central. */
    public final void connect(Link link) {
        this.link = link;
        onConnect();
    }

    /** Called by the central. */
    public final void disconnect() {
        if (link != null) {
            link = null;
            onDisconnect();
        }
    }

    protected void onConnect() {
    }

    protected void onDisconnect() {
    }

    /** Drops the connection from the lock's side. */
    public void dropConnection() {
        Link l = link;
        if (l != null) {
            link = null;
            onDisconnect();
            l.drop();
        }
    }

    /** Sends a value as notifications of at most 20 bytes. */
    protected final void send(UUID charUuid, byte[] value) {
        if (link == null) {
            return;
        }
        for (int i = 0; i < Math.max(1, value.length); i += MAX_NOTIFICATION) {
            link.notify(charUuid, Arrays.copyOfRange(value, i, Math.min(value.length, i + MAX_NOTIFICATION)));
        }
    }

    /** Now as a lock stores an alarm: day of month in bits 15-11, hour in bits 10-6, minute. */
    protected static int alarmTimeBits() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.DAY_OF_MONTH) << 11 | now.get(Calendar.HOUR_OF_DAY) << 6 | now.get(Calendar.MINUTE);
    }
}
