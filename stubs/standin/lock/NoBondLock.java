// Stand-in for a no-bond lock (hardware this machine lacks): a simulated peripheral that speaks the
// authenticated, encrypted GIO/UIO protocol with the app's own CRC_CITT, CipherAES256 and SHA256,
// keeps its state (peers, keys, codes, settings, lock state, battery, alarm times) and answers
// every message from it.
package standin.lock;

import de.talrolor.haveltec.ilockit.bluetooth.nobond.CRC_CITT;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.CipherAES256;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.SHA256;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Utils;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static de.talrolor.haveltec.ilockit.constants.Constants.GENERAL_INPUT_OUTPUT;
import static de.talrolor.haveltec.ilockit.constants.Constants.USER_INPUT_OUTPUT;

public class NoBondLock extends Peripheral {

    private static final byte UNSET = 0x63;

    private enum Phase {
        IDLE, SERIAL_SENT, NONCE_SENT, LOCK_NONCE_SENT, AUTH_ID_SENT,
        PAIR_IV_SENT, PAIR_CHALLENGE_SENT, SEED_SENT, IV_SENT, CHALLENGE_SENT, AUTHENTICATED
    }

    private static final class Peer {
        final byte[] hardwareId;
        final byte[] longTermKey;

        Peer(byte[] hardwareId, byte[] longTermKey) {
            this.hardwareId = hardwareId;
            this.longTermKey = longTermKey;
        }
    }

    private final SecureRandom random = new SecureRandom();
    //300000001: a leading 3 marks a no-bond lock, 400000001: a 4 a GPS lock
    private final byte[] serial;
    private final Map<Integer, Peer> peers = new TreeMap<>();
    private boolean pairingMode;

    //lock state and settings, the layout of the config message
    private boolean closed;
    private boolean alarmOn;
    private int alarmConfig = 4;
    private int openDistance = 3;
    private int closeDistance = 2;
    private int autoMode;
    private int sound;
    private int battery = 85;
    private boolean doNotDisturb;
    private byte[] personalCode = {UNSET, UNSET, UNSET};
    private byte[] shareCode = {UNSET, UNSET, UNSET};
    private final byte[] alarmTimes = new byte[10];
    private final int firmware = 30;
    private final int hardware = 3;

    //session
    private Phase phase = Phase.IDLE;
    private byte[] nonce;
    private byte[] lockNonce;
    private byte[] lockNonce2;
    private byte[] appNonce;
    private byte[] hardwareId;
    private int authId;
    private byte[] iv;
    private byte[] challenge;
    private byte[] pendingKey;
    private byte[] sessionKey;
    private int lockActionCounter;

    //firmware update: the challenge and the session it was sent in
    private byte[] dfuChallenge;
    private byte[] dfuIv;

    //faults
    private UUID corruptCrcOn;
    private boolean dropsDuringPairing;

    public NoBondLock(String macAddress) {
        this(macAddress, false);
    }

    public NoBondLock(String macAddress, boolean gps) {
        super(macAddress, "I LOCK IT");
        serial = gps ? new byte[]{0x17, (byte) 0xD7, (byte) 0x84, 0x01} : new byte[]{0x11, (byte) 0xE1, (byte) 0xA3, 0x01};
    }

    //--- what a test or the start runner can do with the lock

    /** Pairing (teach) mode; a connected, authenticated phone is told with status 0x60. */
    public synchronized void pressButton() {
        pairingMode = true;
        if (phase == Phase.AUTHENTICATED) {
            status(0x60);
        }
    }

    public synchronized void close() {
        moveBolt(true);
    }

    public synchronized void open() {
        moveBolt(false);
    }

    /** Someone moves the closed lock: movement check. */
    public synchronized void move() {
        if (closed && phase == Phase.AUTHENTICATED) {
            status(0x05);
        }
    }

    /** The bolt is blocked while closing: status 0x03, the lock stays open. */
    public synchronized void blockWhileClosing() {
        if (phase == Phase.AUTHENTICATED) {
            status(0x03);
        }
    }

    /** The bolt stops between open and closed: status 0x0F. */
    public synchronized void stopHalfway() {
        if (phase == Phase.AUTHENTICATED) {
            status(0x0F);
        }
    }

    public synchronized void triggerAlarm() {
        System.arraycopy(alarmTimes, 0, alarmTimes, 2, 8);
        //low byte first
        int time = alarmTimeBits();
        alarmTimes[0] = (byte) time;
        alarmTimes[1] = (byte) (time >> 8);
        if (phase == Phase.AUTHENTICATED) {
            status(0x10);
        }
    }

    public synchronized void setBatteryLevel(int percent) {
        battery = percent;
    }

    /** Long press: forgets all phones, codes and settings. */
    public synchronized void factoryReset() {
        peers.clear();
        personalCode = new byte[]{UNSET, UNSET, UNSET};
        shareCode = new byte[]{UNSET, UNSET, UNSET};
        alarmOn = false;
        alarmConfig = 4;
        openDistance = 3;
        closeDistance = 2;
        autoMode = 0;
        sound = 0;
        doNotDisturb = false;
        Arrays.fill(alarmTimes, (byte) 0);
        pairingMode = false;
    }

    /** The CRC of the next frame on this channel (GIO or UIO) goes out wrong. */
    public synchronized void corruptNextCrc(UUID channel) {
        corruptCrcOn = channel;
    }

    /** The lock drops the connection whenever the app sends its authentication data. */
    public synchronized void setDropsDuringPairing(boolean drops) {
        dropsDuringPairing = drops;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** The long-term key the lock keeps for a phone, or null. */
    public synchronized byte[] longTermKeyOf(int peerAuthId) {
        Peer peer = peers.get(peerAuthId);
        return peer == null ? null : peer.longTermKey.clone();
    }

    //--- GATT

    @Override
    public Map<UUID, List<UUID>> services() {
        Map<UUID, List<UUID>> map = new LinkedHashMap<>();
        map.put(Constants.AUTH_SERVICE, Arrays.asList(GENERAL_INPUT_OUTPUT, USER_INPUT_OUTPUT));
        map.put(BATTERY_SERVICE, Arrays.asList(com.cyritro.sweetblue.utils.Uuids.BATTERY_LEVEL));
        map.put(Constants.KEY_FOB_SERVICE, Arrays.asList(Constants.KEY_FOB_AUTO_MODE,
                Constants.KEY_FOB_RECONNECT_INTERVAL, Constants.KEY_FOB_PLUS_SERIE_FW));
        map.put(Constants.DFU_SERVICE, Arrays.asList(Constants.DFU_CONTROL_POINT));
        return map;
    }

    @Override
    public synchronized byte[] read(UUID charUuid) {
        if (charUuid.equals(com.cyritro.sweetblue.utils.Uuids.BATTERY_LEVEL)) {
            return new byte[]{(byte) battery};
        }
        if (charUuid.equals(Constants.KEY_FOB_PLUS_SERIE_FW) || charUuid.equals(Constants.KEY_FOB_AUTO_MODE)
                || charUuid.equals(Constants.KEY_FOB_RECONNECT_INTERVAL)) {
            return new byte[]{0};
        }
        return null;
    }

    @Override
    public synchronized boolean write(UUID charUuid, byte[] value) {
        if (charUuid.equals(GENERAL_INPUT_OUTPUT)) {
            onGeneral(value);
        } else if (charUuid.equals(USER_INPUT_OUTPUT)) {
            onUser(value);
        } else if (charUuid.equals(Constants.DFU_CONTROL_POINT) && value.length == 2 && value[0] == 1 && value[1] == 4) {
            //restart into the bootloader, which advertises with the MAC address + 1
            StandInLocks.remove(this);
            StandInLocks.putInRange(new Bootloader(this));
        }
        return true;
    }

    @Override
    protected synchronized void onConnect() {
        onDisconnect();
        lockActionCounter = 0;
    }

    @Override
    protected synchronized void onDisconnect() {
        phase = Phase.IDLE;
        iv = null;
        sessionKey = null;
    }

    //--- GENERAL INPUT OUTPUT: plain frames [cmd, length, body, crc]

    private void onGeneral(byte[] frame) {
        if (frame.length == 0) {
            if (!peers.isEmpty() && !pairingMode) {
                status(0x98);
            } else if (phase == Phase.SERIAL_SENT) {
                nonce = randomBytes(32);
                phase = Phase.NONCE_SENT;
                general(0x04, nonce);
            } else {
                phase = Phase.SERIAL_SENT;
                general(0x03, serial);
            }
            return;
        }
        if (frame.length < 4 || !CRC_CITT.validate(frame, frame.length)) {
            status(0x92);
            return;
        }
        byte[] body = Arrays.copyOfRange(frame, 2, frame.length - 2);
        byte cmd = frame[0];
        if (cmd == Commands.REQUEST_IV[0]) {
            iv = randomBytes(16);
            phase = Phase.IV_SENT;
            general(0x09, iv);
        } else if (cmd == Commands.AUTHENTICATOR[0] && phase == Phase.NONCE_SENT && body.length == 32) {
            if (!Arrays.equals(body, sha(concat(shortTermKey(), nonce)))) {
                failPairing();
                return;
            }
            lockNonce = randomBytes(32);
            phase = Phase.LOCK_NONCE_SENT;
            general(0x04, lockNonce);
        } else if (cmd == Commands.AUTH_DATA[0] && phase == Phase.LOCK_NONCE_SENT && body.length > 64) {
            if (dropsDuringPairing) {
                dropConnection();
                return;
            }
            byte[] appAuth = Arrays.copyOfRange(body, 0, 32);
            hardwareId = Arrays.copyOfRange(body, 32, body.length - 32);
            appNonce = Arrays.copyOfRange(body, body.length - 32, body.length);
            if (!Arrays.equals(appAuth, sha(concat(hardwareId, appNonce, lockNonce)))) {
                failPairing();
                return;
            }
            authId = 1;
            while (peers.containsKey(authId)) {
                authId++;
            }
            lockNonce2 = randomBytes(32);
            byte[] id = {(byte) authId};
            phase = Phase.AUTH_ID_SENT;
            general(0x07, concat(sha(concat(id, lockNonce2, appNonce)), id, lockNonce2));
        } else if (cmd == Commands.AUTHENTICATION_ID_CONFIRMATION[0] && phase == Phase.AUTH_ID_SENT && body.length == 33) {
            byte[] id = {(byte) authId};
            if (!Arrays.equals(body, concat(sha(concat(id, lockNonce2)), id))) {
                failPairing();
                return;
            }
            iv = randomBytes(16);
            sessionKey = shortTermKey();
            phase = Phase.PAIR_IV_SENT;
            general(0x09, iv);
        } else {
            status(0x90);
        }
    }

    private void failPairing() {
        phase = Phase.IDLE;
        status(0x98);
    }

    //--- USER INPUT OUTPUT: [authId, length, AES(authId, length, cmd, 0, data, crc)]

    private void onUser(byte[] frame) {
        if (frame.length < 18 || (frame.length - 2) % 16 != 0) {
            status(0x95);
            return;
        }
        int id = frame[0] & 0xFF;
        boolean pairing = phase == Phase.PAIR_IV_SENT || phase == Phase.PAIR_CHALLENGE_SENT || phase == Phase.SEED_SENT;
        Peer peer = peers.get(id);
        byte[] key;
        if (pairing) {
            key = phase == Phase.SEED_SENT ? pendingKey : sessionKey;
        } else if (peer == null) {
            status(0x96);
            return;
        } else {
            key = peer.longTermKey;
        }
        if (iv == null) {
            status(0x99);
            return;
        }
        if (pairing && id != authId) {
            status(0x96);
            return;
        }
        byte[] plain = openUser(key, iv, frame);
        if (plain == null || (plain[0] & 0xFF) != id) {
            boolean authenticating = phase == Phase.IV_SENT || phase == Phase.CHALLENGE_SENT;
            status(authenticating ? 0x97 : 0x92);
            return;
        }
        byte cmd = plain[2];
        byte[] data = Arrays.copyOfRange(plain, 4, plain.length - 2);
        if (cmd == Commands.REQUEST_CHALLENGE[1] && (phase == Phase.PAIR_IV_SENT || phase == Phase.IV_SENT)) {
            authId = id;
            sessionKey = key;
            challenge = randomBytes(32);
            phase = phase == Phase.IV_SENT ? Phase.CHALLENGE_SENT : Phase.PAIR_CHALLENGE_SENT;
            user(0x04, challenge);
        } else if (cmd == Commands.RESPONSE_CHALLENGE[1] && (phase == Phase.PAIR_CHALLENGE_SENT || phase == Phase.CHALLENGE_SENT)) {
            byte[] expected = concat(challenge, pairing ? hardwareId : peer.hardwareId);
            if (!Arrays.equals(data, expected)) {
                phase = pairing ? Phase.PAIR_IV_SENT : Phase.IV_SENT;
                status(0x97);
            } else if (pairing) {
                byte[] seed = randomBytes(16);
                pendingKey = sha(concat(seed, Constants.FILLER, Constants.ASCII_CODE_ILI_LTK));
                phase = Phase.SEED_SENT;
                user(0x0A, seed);
            } else {
                phase = Phase.AUTHENTICATED;
                status(0x31);
            }
        } else if (cmd == Commands.LONG_TERM_KEY_CONFIRMATION[1] && phase == Phase.SEED_SENT) {
            peers.put(authId, new Peer(hardwareId, pendingKey));
            sessionKey = pendingKey;
            pairingMode = false;
            phase = Phase.AUTHENTICATED;
            status(0x30);
        } else if (phase != Phase.AUTHENTICATED || id != authId) {
            status(0x99);
        } else {
            onCommand(cmd, data);
        }
    }

    private void onCommand(byte cmd, byte[] data) {
        if (cmd == Commands.REQUEST_PERSONAL_CODE[1]) {
            user(0x12, personalCode);
        } else if (cmd == Commands.REQUEST_LOCK_CONFIG[1]) {
            user(0x0F, config());
        } else if (cmd == Commands.REQUEST_GPS_UNIQUE_ID[1]) {
            user(0x23, concat(serial, serial));
        } else if (cmd == Commands.REQUEST_ALARM_TIMES[1]) {
            user(0x19, alarmTimes.clone());
        } else if (cmd == Commands.REQUEST_BATTERY_LEVEL[1]) {
            user(0x1B, new byte[]{(byte) battery});
        } else if (cmd == Commands.REQUEST_LOCK_STATE[1]) {
            user(0x17, new byte[]{(byte) (closed ? 0x02 : 0x0B)});
        } else if (cmd == Commands.REQUEST_KEY_FOB_PLUS_INFO[1]) {
            user(0x1E, new byte[]{0});
        } else if (cmd == Commands.RESPONSE_START_DFU[1]) {
            dfuChallenge = randomBytes(32);
            dfuIv = iv;
            user(0x22, dfuChallenge);
        } else if (cmd == Commands.RESPONSE_START_SIGNAL_SOUND[1]) {
            status(0x00);
        } else if (!hasLength(cmd, data)) {
            status(0x95);
        } else if (cmd == Commands.RESPONSE_PERSONAL_CODE[1]) {
            personalCode = data;
            status(0x00);
        } else if (cmd == Commands.RESPONSE_SHARE_CODE[1]) {
            boolean off = (data[0] & 0xFF) == 0xFF;
            shareCode = off ? new byte[]{UNSET, UNSET, UNSET} : data;
            status(0x00);
        } else if (cmd == Commands.RESPONSE_DO_NOT_DISTURB_MODE[1]) {
            doNotDisturb = data[0] == 1;
            status(0x00);
        } else if (cmd == Commands.RESPONSE_ALARM_TIMES[1]) {
            Arrays.fill(alarmTimes, (byte) 0);
            status(0x00);
        } else if (cmd == Commands.RESPONSE_DELETE_PEER[1]) {
            peers.remove(data[0] & 0xFF);
            status(0x00);
        } else if (cmd == Commands.RESPONSE_DEVICE_SETTINGS[1]) {
            onDeviceSettings(data[0]);
        } else if (cmd == Commands.RESPONSE_LOCK_ACTION[1]) {
            onLockAction(data);
        } else if (doNotDisturb) {
            status(0x94);
        } else if (cmd == Commands.RESPONSE_ALARM_SETTINGS[1]) {
            alarmOn = data[0] == 1;
            alarmConfig = data[1] & 0xFF;
            status(0x00);
        } else if (cmd == Commands.RESPONSE_SOUND_SETTINGS[1]) {
            sound = data[0];
            status(0x00);
        } else if (cmd == Commands.RESPONSE_AUTOMODE[1]) {
            autoMode = data[0];
            openDistance = data[1];
            closeDistance = data[2];
            status(0x00);
        } else {
            status(0x90);
        }
    }

    private boolean hasLength(byte cmd, byte[] data) {
        byte[][] commands = {Commands.RESPONSE_PERSONAL_CODE, Commands.RESPONSE_SHARE_CODE,
                Commands.RESPONSE_DO_NOT_DISTURB_MODE, Commands.RESPONSE_ALARM_TIMES, Commands.RESPONSE_DELETE_PEER,
                Commands.RESPONSE_DEVICE_SETTINGS, Commands.RESPONSE_LOCK_ACTION, Commands.RESPONSE_ALARM_SETTINGS,
                Commands.RESPONSE_SOUND_SETTINGS, Commands.RESPONSE_AUTOMODE};
        for (byte[] c : commands) {
            if (c[1] == cmd) {
                return data.length == c[0] - 6;
            }
        }
        return true;
    }

    private void onDeviceSettings(byte setting) {
        switch (setting) {
            case 0x02:
                status(0x53);
                factoryReset();
                break;
            case 0x05:
                pairingMode = true;
                status(0x00);
                break;
            case 0x0A:
            case 0x0F:
                status(0x00);
                break;
            default:
                status(0x95);
                break;
        }
    }

    /** [counter low, counter high, 0x01 close | 0x0A open]; the counter must grow. */
    private void onLockAction(byte[] data) {
        int counter = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
        if (counter <= lockActionCounter || (data[2] != 0x01 && data[2] != 0x0A)) {
            status(0x95);
            return;
        }
        lockActionCounter = counter;
        moveBolt(data[2] == 0x01);
    }

    private void moveBolt(boolean close) {
        closed = close;
        if (phase == Phase.AUTHENTICATED) {
            status(close ? 0x01 : 0x0A);
            status(close ? 0x02 : 0x0B);
        }
    }

    /** The lock config message: [1] and [5] alarm, [6] alarm config, [7..9] distances, mode, [10] sound, [12..17] codes, [18] DND. */
    public synchronized byte[] config() {
        byte on = (byte) (alarmOn ? 1 : 0);
        return new byte[]{(byte) (closed ? 0x02 : 0x0B), on, (byte) firmware, (byte) hardware, 0, on,
                (byte) alarmConfig, (byte) openDistance, (byte) closeDistance, (byte) autoMode, (byte) sound,
                (byte) battery, personalCode[0], personalCode[1], personalCode[2],
                shareCode[0], shareCode[1], shareCode[2], (byte) (doNotDisturb ? 1 : 0)};
    }

    //--- frames out

    private void status(int code) {
        general(0x0E, new byte[]{(byte) code});
    }

    private void general(int cmd, byte[] body) {
        send(GENERAL_INPUT_OUTPUT, generalFrame(cmd, body));
    }

    private byte[] generalFrame(int cmd, byte[] body) {
        byte[] head = concat(new byte[]{(byte) cmd, (byte) (body.length + 4)}, body);
        return concat(head, crc(head, GENERAL_INPUT_OUTPUT));
    }

    private void user(int cmd, byte[] payload) {
        byte[] head = concat(new byte[]{(byte) authId, (byte) (payload.length + 6), (byte) cmd, 0}, payload);
        byte[] cipher;
        try {
            cipher = CipherAES256.encrypt(sessionKey, iv, concat(head, crc(head, USER_INPUT_OUTPUT)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        send(USER_INPUT_OUTPUT, concat(new byte[]{(byte) authId, (byte) (cipher.length + 2)}, cipher));
    }

    /** CRC-16 of the bytes, little-endian, as the app appends it. */
    private byte[] crc(byte[] bytes, UUID channel) {
        byte[] le = Utils.reverse(CRC_CITT.calculate(bytes), 2);
        if (channel.equals(corruptCrcOn)) {
            corruptCrcOn = null;
            le[0] ^= (byte) 0xFF;
        }
        return le;
    }

    /** A user-channel frame's plaintext, cut to its length, when that length and its CRC hold; else null. */
    private static byte[] openUser(byte[] key, byte[] iv, byte[] frame) {
        byte[] plain;
        try {
            plain = CipherAES256.decrypt(key, iv, Arrays.copyOfRange(frame, 2, frame.length));
        } catch (Exception e) {
            return null;
        }
        int n = plain == null ? 0 : plain[1] & 0xFF;
        return n >= 6 && n <= plain.length && CRC_CITT.validate(plain, n) ? Arrays.copyOf(plain, n) : null;
    }

    /** Status for the challenge response the bootloader got: 0x00 when it answers the DFU challenge. */
    private synchronized int checkDfuResponse(byte[] frame) {
        Peer peer = peers.get(frame[0] & 0xFF);
        if (peer == null || dfuChallenge == null || frame.length < 18) {
            return 0x96;
        }
        byte[] plain = openUser(peer.longTermKey, dfuIv, frame);
        boolean ok = plain != null && plain[2] == Commands.RESPONSE_CHALLENGE[1]
                && Arrays.equals(Arrays.copyOfRange(plain, 4, plain.length - 2), concat(dfuChallenge, peer.hardwareId));
        return ok ? 0x00 : 0x97;
    }

    /** The lock after the switch to DFU mode: checks the challenge response, then waits for the update. */
    private static final class Bootloader extends Peripheral {
        private final NoBondLock lock;

        Bootloader(NoBondLock lock) {
            super(nextMac(lock.getMacAddress()), "DfuTarg");
            this.lock = lock;
        }

        private static String nextMac(String mac) {
            int last = (Integer.parseInt(mac.substring(15), 16) + 1) & 0xFF;
            return mac.substring(0, 15) + String.format("%02X", last);
        }

        @Override
        public Map<UUID, List<UUID>> services() {
            Map<UUID, List<UUID>> map = new LinkedHashMap<>();
            map.put(Constants.AUTH_SERVICE, Arrays.asList(GENERAL_INPUT_OUTPUT, USER_INPUT_OUTPUT));
            map.put(Constants.DFU_SERVICE, Arrays.asList(Constants.DFU_CONTROL_POINT));
            return map;
        }

        @Override
        public byte[] read(UUID charUuid) {
            return null;
        }

        @Override
        public boolean write(UUID charUuid, byte[] value) {
            if (charUuid.equals(USER_INPUT_OUTPUT)) {
                byte[] answer = lock.generalFrame(0x0E, new byte[]{(byte) lock.checkDfuResponse(value)});
                //the check takes a moment, the app subscribes meanwhile
                new Handler(Looper.getMainLooper()).postDelayed(() -> send(GENERAL_INPUT_OUTPUT, answer), 100);
            } else if (charUuid.equals(Constants.DFU_CONTROL_POINT) && value.length > 0 && value[0] == 6) {
                StandInLocks.remove(this);
                StandInLocks.putInRange(lock);
            }
            return true;
        }
    }

    //--- keys

    /** SHA-256 of the serial number in reverse byte order. */
    private byte[] shortTermKey() {
        return sha(Utils.reverse(serial, serial.length));
    }

    private static byte[] sha(byte[] bytes) {
        try {
            return SHA256.generateSHA256(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            out = Utils.concat(out, p);
        }
        return out;
    }
}
