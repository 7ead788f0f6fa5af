/*
 * Drives the app side of a pairing and command protocol with the lock over two notification
 * characteristics of one Bluetooth LE service: plain frames on the general channel and encrypted
 * frames on the user channel. Notification chunks are joined into whole frames, checked with
 * CRC_CITT and dispatched by command byte. Some frames feed the step-by-step key exchange: serial
 * number to short-term key, then token, authenticator, auth id, IV, challenge and long-term key.
 * Others drive lock-state, config and alarm handling that updates the shared lock and settings
 * objects, the database, notifications and listeners. init must run before
 * subscribeServiceChannels, which registers the notification callback and then sends the opening
 * frame. All protocol state sits in fields of the one singleton, so init resets it for each lock.
 */
package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.ReadWriteListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.BaseObservable;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Converters;
import de.talrolor.haveltec.ilockit.helper.Notifications;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.helper.movement.MovementCheckService;
import de.talrolor.haveltec.ilockit.location.LocationService;
import de.talrolor.haveltec.ilockit.screens.alarm.AlarmActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.NBReauthenticationActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddAlarm;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLockstate;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateKeyFob;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateSettings;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllLocks;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import static de.talrolor.haveltec.ilockit.constants.Constants.AUTH_SERVICE;
import static de.talrolor.haveltec.ilockit.constants.Constants.GENERAL_INPUT_OUTPUT;
import static de.talrolor.haveltec.ilockit.constants.Constants.USER_INPUT_OUTPUT;

/**
 * Listeners registered through BaseObservable receive statuses through onNotifyStatus and decoded
 * user-channel payloads through onNotifyUserInputOutput; the loops below walk getListeners() at
 * the moment each event is handled.
 */
public class NoBondManagerImpl extends BaseObservable<NoBondManager.Listener> implements NoBondManager {

    private static final String LOG_TAG = NoBondManagerImpl.class.getCanonicalName();

    //--- SINGLETON --------------------------------------------------------------------------------

    private static NoBondManagerImpl instance;

    /**
     * Private, so getInstance is the way to obtain the manager.
     */
    private NoBondManagerImpl() {}

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards, so
     * the keys, IV, counters and buffers below outlive a single lock connection unless init clears
     * them.
     */
    public static NoBondManagerImpl getInstance() {
        if (instance == null) {
            instance = new NoBondManagerImpl();
        }
        return instance;
    }

    //----------------------------------------------------------------------------------------------

    private LEDevice leDevice;

    /**
     * Taken from LEManagerImpl in init and used only after a newly paired lock is stored, to hand
     * it the device together with its settings and key fob.
     */
    private LEManager leManager;

    //necessary authentication parameters
    private byte[] shortTermKey;
    /**
     * Sixteen bytes copied from bytes 2 to 17 of the lock's 0x09 frame, saved in shared
     * preferences under the lock name and read back in init; encryption and decryption in this
     * class use it, either from this field or passed in by callers.
     */
    private byte[] iv;
    /**
     * Null until the lock sends its seed during pairing or until a stored key is loaded; wherever
     * a key is chosen, this one wins over shortTermKey when it is non-null.
     */
    private byte[] longTermKey;
    /**
     * One byte assigned by the lock in the authentication id step; the initial single zero byte
     * keeps authId[0] readable before init loads the stored value, and init leaves the current
     * value in place when none is stored.
     */
    private byte[] authId = new byte[]{0x00};
    /**
     * Thirty-two random bytes made when building the authenticator and kept so
     * validateAuthenticator can hash them again when the lock's 0x07 frame answers.
     */
    private byte[] appNonce;

    /**
     * Guards startAuthenticationOrSetUpProcess against opening a second attempt; it is cleared on
     * successful authentication and by the statuses that end or restart an attempt: 0x96, 0x98,
     * and 0x97 or 0x99 once their retry limit is reached.
     */
    private boolean isAuthenticationProcessStarted;

    //if a reauthentication of an already set up lock is running
    public boolean isReauthenticated;

    //necessary parameters for message parsing
    private Byte command;
    /**
     * Plain bytes of the general-channel frame being assembled, command byte included, because the
     * first chunk is appended like the rest.
     */
    private byte[] message = new byte[]{};
    /**
     * Encrypted user-channel chunks joined in arrival order; byte 1 of the joined bytes is the
     * frame's total length, which decryptMessage uses as its end index.
     */
    private byte[] encryptedMessage = new byte[]{};
    /**
     * Bytes still expected for the frame under assembly; one counter serves both channels, and
     * zero means no frame is open.
     */
    private byte bytesLeft;

    //parameters for check if lock is already set up or set up process is running
    private boolean isAlreadySetUp;
    /**
     * When true, a successful authentication (status 0x31) skips the lock config request.
     */
    private boolean isDfuProcess;
    /**
     * Set by statuses 0x30 and 0x31 and by setAuthentication; init clears it.
     */
    private boolean isAuthenticated;
    /**
     * Set only inside the 0x30 handling when the Bluetooth device reports the bonded state, and
     * cleared again there before initDevice unless a re-authentication is running.
     */
    private boolean isBonded;

    //used for counting number of lock action
    //counter==1 --> 0x01 0x00
    private int counter = 1;

    /**
     * Last authentication step handled; status 0x92 replays it with lastReceivedData when the lock
     * rejects a frame's CRC before set up.
     */
    private NoBondStates currentState;

    /**
     * Key for the stored IV in shared preferences and the name matched against the database lock
     * list.
     */
    private String lockName;
    /**
     * Stored by init; nothing else in this class reads it.
     */
    private String lockMAC;

    /**
     * Zero or one: tells the first 0x04 frame of pairing, whose payload is the token challenge,
     * from the second, whose payload is the lock nonce; set back to zero by the 0x09 step and by
     * status 0x98.
     */
    private int noBondState;
    /**
     * Shared retry count for statuses 0x92, 0x97, 0x98 and 0x99: values 1 to 3 retry, the fourth
     * counted failure gives up and sets it back to zero; successful authentication and init also
     * zero it.
     */
    private int errorTries;

    /**
     * Frame that drove the latest authentication step, replayed by the 0x92 retry.
     */
    private byte[] lastReceivedData;

    /**
     * Expected length of the general-channel frame, passed to CRC_CITT.validate and zeroed right
     * after that check.
     */
    private byte length;

    //--- INITIALIZATION ---------------------------------------------------------------------------

    @Override
    public synchronized void init(LEDevice leDevice, String lockMAC, String lockName) {
        // Runs under the instance lock and resets the per-connection protocol state, which the
        // singleton otherwise carries over from the previous lock or connection.
        this.lockName = lockName;
        this.leDevice = leDevice;
        this.lockMAC = lockMAC;
        this.leManager = LEManagerImpl.getInstance();
        bytesLeft = 0;
        noBondState = 0;
        errorTries = 0;
        counter = 1;
        encryptedMessage = new byte[]{};
        message = new byte[]{};
        isAuthenticationProcessStarted = false;
        isAuthenticated = false;
        isBonded = false;
        isDfuProcess = false;
        isAlreadySetUp = false;
        lastReceivedData = new byte[]{};
        // The short-term key is rebuilt only from the lock's serial number frame, so it must not
        // survive from another lock.
        shortTermKey = null;
        command = null;
        message = new byte[]{};
        bytesLeft = 0;

        // A hardware id equal to the literal "NULL", or any exception while reading it, is
        // replaced by a fresh value from Utils.getUniqeHexID stored as hex; this id is later sent
        // as the serial number in the authenticator and in the challenge response.
        try {
            if (StartApplication.getLock().getHardwareId().equals("NULL")) {
                StartApplication.getLock().setHardwareId(Utils.byteArrayToHex(Utils.getUniqeHexID()));
            }
        } catch (Exception e) {
            StartApplication.getLock().setHardwareId(Utils.byteArrayToHex(Utils.getUniqeHexID()));
        }

        // The auth id is stored Base64-encoded on the lock object; when it is null the decode
        // throws NullPointerException, which is caught so authId keeps its current value.
        try {
           authId = android.util.Base64.decode(StartApplication.getLock().getAuthId(), 0);
        } catch (NullPointerException e) {
            Log.w(LOG_TAG, "init: auth id null");
        }

        // The IV saved by the 0x09 step is read back by lock name; with nothing stored the null
        // default reaches the decoder, which throws NullPointerException, caught here so iv keeps
        // its current value.
        try {
            iv = android.util.Base64.decode(SharedPreferencesManager.getInstance().load("" + lockName, null), 0);
        } catch (NullPointerException e) {
            Log.w(LOG_TAG, "init: iv null");
        }

        // A null long-term key sends startAuthenticationOrSetUpProcess down the full pairing path;
        // a stored one leads to a database check and an IV request instead.
        longTermKey = StartApplication.getLock().getLongTermKey();
        if (longTermKey == null) {
            Log.w(LOG_TAG, "init: ltk null");
        }
    }


    @Override
    public void subscribeServiceChannels() {

        // Both characteristics are subscribed in one call under AUTH_SERVICE, and the single
        // callback below tells them apart by charUuid.
        UUID[] uuids = {GENERAL_INPUT_OUTPUT, USER_INPUT_OUTPUT};

        // The callback is registered before startAuthenticationOrSetUpProcess sends its first
        // frame, so the lock's reply already has a handler.
        leDevice.subscribeForNoBondServices(AUTH_SERVICE, uuids, true, event -> {
            // Only successful native notifications carry lock frames; any other event is just
            // logged with its type, characteristic and data.
            if (event.wasSuccess() && event.type().isNativeNotification()) {

                //--- GENERAL INPUT OUTPUT
                if (event.charUuid() == GENERAL_INPUT_OUTPUT) {
                    Log.d(LOG_TAG, "GENERAL_INPUT_OUTPUT data: " + Utils.byteArrayToHex(event.data()));
                    // Null or empty chunks are dropped before they can be read as a command byte.
                    if (event.data() == null || event.data().length == 0) {
                        Log.w(LOG_TAG, "GENERAL_I_O: empty notification ignored");
                        return;
                    }
                    // A null command means no general frame is open, so the first byte of this
                    // chunk picks the total length: 0x0E gives 5, 0x09 gives 20, 0x07 gives 69,
                    // 0x04 gives 36, 0x03 gives 8. Any other first byte leaves bytesLeft and
                    // length as they were, normally zero, so nothing is appended and the frame
                    // ends at once through the CRC failure branch or the default branch of
                    // handleGIOMessageCmd, both of which reset.
                    if (command == null) {
                        command = event.data()[0];

                        switch (command) {
                            case 0x0E:
                                bytesLeft = 5;
                                length = 5;
                                break;
                            case 0x09:
                                bytesLeft = 20;
                                length = 20;
                                break;
                            case 0x07:
                                bytesLeft = 69;
                                length = 69;
                                break;
                            case 0x04:
                                bytesLeft = 36;
                                length = 36;
                                break;
                            case 0x03:
                                bytesLeft = 8;
                                length = 8;
                                break;
                        }
                    }

                    // Each chunk is subtracted from the remaining count and appended. Example: a
                    // 69-byte 0x07 frame in chunks of 20, 20, 20 and 9 bytes counts down 49, 29,
                    // 9, 0; a larger last chunk drives the count below zero, which still closes
                    // the frame.
                    if (bytesLeft > 0) {
                        bytesLeft -= event.data().length;
                        message = Utils.concat(message, event.data());
                    }

                    // A count at or below zero closes the frame; on a valid CRC the handlers clear
                    // command and buffer themselves.
                    if (bytesLeft <= 0) {
                        if (CRC_CITT.validate(message, length)) {
                            length = 0;
                            Log.d(LOG_TAG, "GENERAL_I_O: crc is correct!");
                            handleGIOMessageCmd();
                        } else {
                            // A bad CRC discards the whole frame, including the pending command,
                            // so the next chunk starts a new frame; listeners get CRC_INVALID.
                            length = 0;
                            command = null;
                            message = new byte[]{};
                            Log.e(LOG_TAG, "GENERLA_I_O: crc is wrong!");
                            for (Listener listener : getListeners()) {
                                listener.onNotifyStatus(NoBondStatus.CRC_INVALID);
                            }
                        }
                    }
                }

                //--- USER INPUT OUTPUT
                else if (event.charUuid() == USER_INPUT_OUTPUT) {

                    Log.d(LOG_TAG, "USER_INPUT_OUTPUT: " + Utils.byteArrayToHex(event.data()));

                    // Only a null chunk is dropped here; an empty one reaches the length check
                    // below when no frame is open.
                    if (event.data() == null) {
                        Log.w(LOG_TAG, "USER_I_O: empty notification ignored");
                        return;
                    }

                    // With no frame open, byte 1 of the first chunk is the total encrypted frame
                    // length including the two header bytes. Example: a header byte of 0x22 sets
                    // bytesLeft to 34; chunks of 20 and 14 bytes bring it to 14 and then 0.
                    if (bytesLeft == 0) {
                        if (event.data().length < 2) {
                            Log.w(LOG_TAG, "USER_I_O: notification too short, ignored");
                            encryptedMessage = new byte[]{};
                            return;
                        }
                        bytesLeft = (byte) (event.data()[1] & 0xFF);
                    }

                    if (bytesLeft > 0) {
                        bytesLeft -= event.data().length;
                        encryptedMessage = Utils.concat(encryptedMessage, event.data());
                    }

                    // The counter is forced back to zero so an overshoot leaves no negative value
                    // behind for the next frame's header check, which tests for exactly zero.
                    if (bytesLeft <= 0) {
                        bytesLeft = 0;

                        Log.d(LOG_TAG, "USER_I_O whole encrypted message: " + Utils.byteArrayToHex(encryptedMessage));

                        byte[] key;

                        // Same key rule as the 0x09 step: the long-term key once known, otherwise
                        // the short-term key derived from the serial number during pairing.
                        if (longTermKey != null) {
                            key = longTermKey;
                        } else {
                            key = shortTermKey;
                        }

                        // decryptMessage returns null on any exception, which lands in the
                        // null-or-short branch below.
                        byte[] response = decryptMessage(key, iv, encryptedMessage);

                        // A decrypted frame needs at least 6 bytes: byte 1 is read as its length,
                        // byte 2 as the command, and the payload runs from byte 4 up to but not
                        // including the last two bytes.
                        if (response != null && response.length >= 6) {

                            // The CRC is checked over the length given in the frame's own byte 1.
                            if (CRC_CITT.validate(response, response[1])) {
                                Log.i(LOG_TAG, "USER_I_O: crc is correc!");
                                Log.i(LOG_TAG, "USER_I_O: command " + response[2]);
                                // The full decrypted frame is passed for handlers that index it
                                // themselves, and the payload slice for handlers that read fields
                                // from index 0.
                                handleUIOMessageCmd(response, Arrays.copyOfRange(response, 4, response.length - 2));
                            } else {
                                Log.e(LOG_TAG, "USER_I_O: crc is wrong!");
                                // After a failed check the frame is dropped and the exchange
                                // restarts: an already set-up lock is asked for a fresh IV,
                                // otherwise the empty general write that opens pairing in
                                // startAuthenticationOrSetUpProcess is sent.
                                handleMessageReset();
                                encryptedMessage = new byte[]{};
                                if (isAlreadySetUp) {
                                    leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, requestIv());
                                } else {
                                    leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, new byte[]{});
                                }
                            }
                        } else {
                            // Same recovery as a CRC failure: a null or short result restarts the
                            // exchange rather than waiting for more data.
                            Log.e(LOG_TAG, "USER_I_O: message is null or too short!");
                            handleMessageReset();
                            encryptedMessage = new byte[]{};
                            if (isAlreadySetUp) {
                                leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, requestIv());
                            } else {
                                leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, new byte[]{});
                            }
                        }
                    }
                }
            } else {
                Log.w(LOG_TAG, "subscribeServiceChannels: was success ? " + event.wasSuccess());
                Log.w(LOG_TAG, "subscribeServiceChannels: was native notification " + event.type().isNativeNotification());
                Log.w(LOG_TAG, "subscribeServiceChannels: notification type " + event.type());
                Log.w(LOG_TAG, "subscribeServiceChannels: on which characterisitc " + event.charUuid());
                Log.w(LOG_TAG, "subscribeServiceChannels:  and data ? " + Arrays.toString(event.data()));
            }
        });

        //start authentication
        startAuthenticationOrSetUpProcess();
    }

    //--- RESPONSE HANDLER -------------------------------------------------------------------------

    //--- GENERAL INPUT OUTPUT MESSAGES
    private void handleGIOMessageCmd() {
        // Entered only after CRC_CITT.validate passed, with command still holding the frame's
        // first byte; the branches clear the buffer through handleMessageReset after use, except
        // 0x0E, whose handler does it.
        Log.d(LOG_TAG, "handleGIOMessageCmd: command=" + command);

        switch (command) {
            case 0x03:
                handleNoBondAuthentication(NoBondStates.SERIALNUMBER, message);
                handleMessageReset();
                break;
            case 0x04:
                // Pairing sends two 0x04 frames: the first carries the challenge answered with the
                // token, the second the lock nonce for the authenticator; noBondState stays at 1
                // until the 0x09 step or status 0x98 resets it.
                if (noBondState == 0) {
                    handleNoBondAuthentication(NoBondStates.CHALLENGE_SEND_TOKEN, message);
                    noBondState = 1;
                    handleMessageReset();
                } else if (noBondState == 1) {
                    handleNoBondAuthentication(NoBondStates.CHALLENGE_GENERATE_AUTH_DATA, message);
                    handleMessageReset();
                }
                break;
            case 0x07:
                handleNoBondAuthentication(NoBondStates.AUTHENTICATION_ID, message);
                handleMessageReset();
                break;
            case 0x09:
                handleNoBondAuthentication(NoBondStates.ENCRYPTED_CHALLENGE_REQUEST, message);
                handleMessageReset();
                break;
            case 0x0E:
                handleLockStateMessage();
                break;
            default:
                handleMessageReset();
        }
    }

    /**
     * Handles the 5-byte 0x0E frame by its status byte at index 2; the switch value is read before
     * any reset, so branches can clear the buffer first and still act on the status.
     */
    private void handleLockStateMessage() {
        switch (message[2]) {
            case 0x00:
                handleMessageReset();
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.WRITE_SUCCESS);
                }
                break;
            case 0x01:
                handleMessageReset();
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.CLOSE);
                }
                break;
            case 0x02:
                handleMessageReset();
                // Lock state 1 is written and a location service start is triggered only when the
                // state actually changes; listeners hear CLOSED either way.
                if (StartApplication.getLock().getLockState() != 1) {
                    StartApplication.getLock().setLockState(1);
                    startLocationService(new Lock.Lockstate(StartApplication.getLock().getId(),
                            1,
                            ZonedDateTime.now(ZoneOffset.UTC)));
                }
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.CLOSED);
                }
                break;
            case 0x03:
                handleMessageReset();

                // With logging on, a lockstate record tagged 0x52 is stored; then a notification
                // with the error text and link string is shown and listeners get the
                // blocked-while-closing status. Cases 0x04 and 0x0C below follow the same pattern
                // with their own tags and strings.
                if (StartApplication.getLock().isLogginOn()) {
                    new DbAddLockstate().execute(new Lock.Lockstate(StartApplication.getLock().getId(),
                            0,
                            ZonedDateTime.now(ZoneOffset.UTC),
                            0x52));
                }

                Notifications.showErrorControllNotification(
                        StartApplication.getAppContext().getString(R.string.error_title_lock),
                        StartApplication.getAppContext().getResources().getString(R.string.error_lock_close),
                        StartApplication.getAppContext().getString(R.string.close_lock_error_link),
                        StartApplication.getAppContext()
                );
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.ERROR_BLOCK_LOCK_WHILE_CLOSING);
                }
                break;
            case 0x04:
                handleMessageReset();
                if (StartApplication.getLock().isLogginOn()) {
                    new DbAddLockstate().execute(new Lock.Lockstate(StartApplication.getLock().getId(),
                            0,
                            ZonedDateTime.now(ZoneOffset.UTC),
                            0x51));
                }
                Notifications.showErrorControllNotification(
                        StartApplication.getAppContext().getString(R.string.error_title_lock),
                        StartApplication.getAppContext().getString(R.string.error_lock_move),
                        StartApplication.getAppContext().getString(R.string.move_lock_error_link),
                        StartApplication.getAppContext()
                );
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.ERROR_LOCK_MOVE_WHILE_CLOSING);
                }
                break;
            case 0x05:
                handleMessageReset();
                // Starts MovementCheckService with a plain startService before listeners hear
                // MOVEMENT_CHECK.
                StartApplication.getAppContext().startService(new Intent(StartApplication.getAppContext(), MovementCheckService.class));
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.MOVEMENT_CHECK);
                }
                break;
            case 0x0A:
                handleMessageReset();
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.OPENS);
                }
                break;
            case 0x0B:
                handleMessageReset();

                // State 0 is written only on change and recorded only when logging is on; unlike
                // the closed case, no location service is started.
                if (StartApplication.getLock().getLockState() != 0) {
                    StartApplication.getLock().setLockState(0);
                    if (StartApplication.getLock().isLogginOn()) {
                        new DbAddLockstate().execute(new Lock.Lockstate(StartApplication.getLock().getId(), 0, ZonedDateTime.now(ZoneOffset.UTC)));
                    }
                }

                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.OPEN);
                }
                break;
            case 0x0C:
                handleMessageReset();

                if (StartApplication.getLock().isLogginOn()) {
                    new DbAddLockstate().execute(new Lock.Lockstate(StartApplication.getLock().getId(), 1, ZonedDateTime.now(ZoneOffset.UTC), 0x53));
                }

                Notifications.showErrorControllNotification(
                        StartApplication.getAppContext().getString(R.string.error_title_lock),
                        StartApplication.getAppContext().getString(R.string.error_lock_open),
                        StartApplication.getAppContext().getString(R.string.open_lock_error_link),
                        StartApplication.getAppContext()
                );
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.ERROR_BLOCK_LOCK_WHILE_OPENING);
                }
                break;
            case 0x0F:
                handleMessageReset();
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.LOCKSTATE_UNDEFINED);
                }
                break;
            case 0x10:
                handleMessageReset();

                // The alarm record is stored only when logging is on; AlarmActivity starts in a
                // fresh task that clears any existing one, and a watch alarm notification is
                // shown. No listener is told about this status.
                if (StartApplication.getLock().isLogginOn()) {
                    new DbAddAlarm().execute(new Lock.Alarm(StartApplication.getLock().getId(), ZonedDateTime.now(ZoneOffset.UTC)));
                }

                Intent startAlarmActivity = new Intent(StartApplication.getAppContext(), AlarmActivity.class);
                startAlarmActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                StartApplication.getAppContext().startActivity(startAlarmActivity);
                Notifications.showWatchAlarmNotification(StartApplication.getAppContext());
                break;
            case 0x30:
                // Status 0x30 ends pairing: the device receives the long-term key and the session
                // counts as authenticated.
                Log.d(LOG_TAG, "GENERAL_I_O: set up completed");
                handleMessageReset();
                leDevice.setLongTermKey(longTermKey);
                isAuthenticated = true;
                // A bonded Bluetooth device marks the lock as bonded and already set up.
                if (StartApplication.getDevice().is(BleDeviceState.BONDED)) {
                    isBonded = true;
                    isAlreadySetUp = true;
                }
                // For a first pairing, an unbonded device asks the lock for its personal code with
                // REQUEST_PERSONAL_CODE under the new long-term key; a bonded device drops the
                // bonded flag and re-initialises the device instead.
                if (!isReauthenticated) {
                    if (!isBonded) {
                        leDevice.write(AUTH_SERVICE, USER_INPUT_OUTPUT, request(Utils.concat(authId, new byte[]{0x12}), Commands.REQUEST_PERSONAL_CODE, iv, longTermKey));
                    } else {
                        isBonded = false;
                        leDevice.initDevice(StartApplication.getDevice());
                    }
                }
                if (isReauthenticated) {
                    //send the stored personal code to the lock again
                    String storedPersCode = StartApplication.getLock().getPersCode();
                    // The stored personal code string is split into three two-character pairs,
                    // each parsed as a decimal byte: "010203" gives {1, 2, 3}. The string needs at
                    // least six characters and every pair must parse, or an exception is thrown
                    // here.
                    byte[] persCodeBytes = {
                            Byte.parseByte("" + storedPersCode.charAt(0) + storedPersCode.charAt(1)),
                            Byte.parseByte("" + storedPersCode.charAt(2) + storedPersCode.charAt(3)),
                            Byte.parseByte("" + storedPersCode.charAt(4) + storedPersCode.charAt(5))};
                    // This response overload encrypts with the current iv and longTermKey fields
                    // and sends the stored auth id plus 0x12 as the clear header.
                    leDevice.write(AUTH_SERVICE, USER_INPUT_OUTPUT, response(
                            Utils.concat(android.util.Base64.decode(StartApplication.getLock().getAuthId(), 0), new byte[]{0x12}),
                            Commands.RESPONSE_PERSONAL_CODE,
                            persCodeBytes));
                }
                // Re-authentication mode lasts for one completed pairing; it is cleared whichever
                // branch ran above.
                isReauthenticated = false;
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.BONDING_COMPLETED);
                }
                break;
            case 0x31:
                Log.d(LOG_TAG, "GENERAL_I_O: authentication successfully");
                // Unless isDfuProcess is set, the lock config is requested right away;
                // handleUIOMessageCmd parses the config under user command 0x0F.
                if (!isDfuProcess) {
                    leDevice.write(AUTH_SERVICE, USER_INPUT_OUTPUT, request(new byte[]{authId[0], 0x12}, Commands.REQUEST_LOCK_CONFIG, iv, longTermKey));
                }
                handleMessageReset();
                isAuthenticated = true;
                isAuthenticationProcessStarted = false;
                errorTries = 0;
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.AUTHENTICATION_SUCCESSFUL);
                }
                break;
            case 0x53:
                Log.w(LOG_TAG, "GENERAL_I_O: factory handleMessageReset!");
                handleMessageReset();
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.FACTORY_RESET_SUCCESS);
                }
                break;
            case 0x60:
                handleMessageReset();
                teachNewDevice();
                break;
            case (byte) 0x90:
                Log.e(LOG_TAG, "handleLockStateMessage: GENERAL_I_O status: general lock error!");
                handleMessageReset();
                break;
            case (byte) 0x91:
                handleMessageReset();
                // Status 0x91 shows only the error notification; listeners are not told.
                Notifications.showNoBondError("", StartApplication.getAppContext());
                break;
            case (byte) 0x92:
                handleMessageReset();

                // Status 0x92 means the lock rejected a frame's CRC. Tries 1 to 3 retry: before
                // set up the last authentication step is replayed with its saved frame, or pairing
                // reopens with an empty write if no step has run; once set up, listeners only get
                // ERROR_CRC_WRONG. The fourth counted failure shows the error notification and
                // resets the count.
                errorTries++;

                Log.w(LOG_TAG, "GENERAL_I_O status: wrong crc retry.. " + errorTries);

                if (errorTries <= 3) {
                    if (!isAlreadySetUp) {
                        if (currentState != null) {
                            Log.w(LOG_TAG, "wrong crc for: " + currentState.toString());
                            handleNoBondAuthentication(currentState, lastReceivedData);
                        } else {
                            leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, new byte[]{});
                        }
                    } else {
                        for (Listener listener : getListeners()) {
                            listener.onNotifyStatus(NoBondStatus.ERROR_CRC_WRONG);
                        }
                    }

                } else {
                    Log.w(LOG_TAG, "GENERAL_I_O status: wrong crc, tries limit reached!");
                    Notifications.showNoBondError("", StartApplication.getAppContext());
                    errorTries = 0;
                }

                break;
            case (byte) 0x93:
                handleMessageReset();
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.ERROR_TIMEOUT);
                }
                break;
            case (byte) 0x94:
                handleMessageReset();
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.ERROR_DND_IS_ACTIVE);
                }
                break;
            case (byte) 0x95:
                handleMessageReset();
                Notifications.showNoBondError("", StartApplication.getAppContext());
                break;
            case (byte) 0x96:
                handleMessageReset();
                Notifications.showNoBondError("", StartApplication.getAppContext());
                for (Listener listener : getListeners()) {
                    listener.onNotifyStatus(NoBondStatus.ERROR_WRONG_AUTH_ID);
                }
                isAuthenticationProcessStarted = false;
                break;
            case (byte) 0x97:
                Log.w(LOG_TAG, "GENERAL_I_O status: wrong authentication code");

                handleMessageReset();

                errorTries++;

                // Status 0x97: tries 1 to 3 ask for a new IV, restarting the challenge with the
                // stored key; the fourth opens NBReauthenticationActivity in a fresh task and ends
                // the attempt. Status 0x99 below is handled the same way.
                if (errorTries <= 3) {
                    leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, requestIv());
                } else {
                    Log.w(LOG_TAG, "GENERAL_I_O status: wrong authentication code tries limit reached!");
                    Intent startNoBondReauthenticationActivity = new Intent(StartApplication.getAppContext(), NBReauthenticationActivity.class);
                    startNoBondReauthenticationActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    StartApplication.getAppContext().startActivity(startNoBondReauthenticationActivity);
                    errorTries = 0;
                    isAuthenticationProcessStarted = false;
                }

                break;
            case (byte) 0x98:
                handleMessageReset();

                // The logged count is the value before this failure is added.
                Log.w(LOG_TAG, "GENERAL_I_O status: paring failed restart set up process... \n retry count: " + errorTries);

                errorTries++;

                // Status 0x98: pairing is reopened with an empty write for tries 1 to 3; on the
                // fourth the set-up error callback reports a bonding error.
                if (errorTries <= 3) {
                    leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, new byte[]{});
                } else {
                    Log.w(LOG_TAG, "GENERAL_I_O status: paring failed stop process!");
                    errorTries = 0;
                    leDevice.getSetUpErrorCallback().bondingError();
                }

                // Whichever branch ran, the long-term key, IV, encrypted buffer, 0x04 phase and
                // byte count are dropped so the next attempt derives everything anew.
                longTermKey = null;
                iv = null;
                encryptedMessage = new byte[]{};
                noBondState = 0;
                bytesLeft = 0;
                isAuthenticationProcessStarted = false;

                break;
            case (byte) 0x99:
                Log.w(LOG_TAG, "GENERAL_I_O status: not authenticatied retry!");

                handleMessageReset();

                errorTries++;

                if (errorTries <= 3) {
                    leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, requestIv());
                } else {
                    Log.w(LOG_TAG, "GENERAL_I_O status: not authenticatied tries limit reached!");
                    Intent startNoBondReauthenticationActivity = new Intent(StartApplication.getAppContext(), NBReauthenticationActivity.class);
                    startNoBondReauthenticationActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    StartApplication.getAppContext().startActivity(startNoBondReauthenticationActivity);
                    isAuthenticationProcessStarted = false;
                    errorTries = 0;

                }
                break;
            // Unknown status bytes are only logged after the buffer is cleared.
            default:
                Log.d(LOG_TAG, "handleLockStateMessage: unknown message!");
                handleMessageReset();
                break;
        }
    }

    //--- USER INPUT OUTPUT
    private void handleUIOMessageCmd(byte[] message, byte[] completeMessage) {
        // message is the whole decrypted frame and completeMessage its payload from byte 4 up to
        // the last two; the command is message[2]. Authentication steps receive the whole frame,
        // the other handlers the payload.
        switch (message[2]) {

            // Clearing encryptedMessage after a handled frame lets the next header byte start a
            // fresh frame.
            case 0x04:
                handleNoBondAuthentication(NoBondStates.USER_I_O_CHALLENGE_RESPONSE, message);
                encryptedMessage = new byte[]{};
                break;
            case 0x0A:
                handleNoBondAuthentication(NoBondStates.USER_I_O_GET_LONG_TERM_KEY, message);
                encryptedMessage = new byte[]{};
                break;
            case 0x0F:
                // The lock config parsers read this payload from index 0: byte 0 lock state, 2 and
                // 3 versions, 5 and 6 alarm, 7 to 9 automatic mode, 10 sound, 11 battery, 12 to 17
                // codes, 18 do-not-disturb, so it must hold at least 19 bytes.
                completeMessage = Arrays.copyOfRange(message, 4, message.length - 2);
                encryptedMessage = new byte[]{};
                handleNoBondLockConfig(completeMessage);
                break;
            case 0x12:
                handleNoBondAuthentication(NoBondStates.USER_I_O_PERSONAL_CODE, message);
                encryptedMessage = new byte[]{};
                break;
            case 0x13:
                // Payloads of 0x13, 0x17, 0x1B and 0x1E go unparsed to listeners, tagged with
                // their NoBondCommandNumbers value.
                encryptedMessage = new byte[]{};
                for (Listener listener : getListeners()) {
                    listener.onNotifyUserInputOutput(NoBondCommandNumbers.ALARM_SETTINGS, completeMessage);
                }
                break;
            case 0x17:
                encryptedMessage = new byte[]{};
                for (Listener listener : getListeners()) {
                    listener.onNotifyUserInputOutput(NoBondCommandNumbers.LOCK_STATE, completeMessage);
                }
                break;
            case 0x19:
                encryptedMessage = new byte[]{};
                // Alarm times are parsed here; handleNoBondLockConfig requests them with
                // REQUEST_ALARM_TIMES at its end.
                parseAlarmSettingsFromUIOMessage(completeMessage);
                break;
            case 0x1B:
                encryptedMessage = new byte[]{};
                for (Listener listener : getListeners()) {
                    listener.onNotifyUserInputOutput(NoBondCommandNumbers.BATTERY_LEVEL, completeMessage);
                }
                break;
            case 0x1E:
                encryptedMessage = new byte[]{};
                for (Listener listener : getListeners()) {
                    listener.onNotifyUserInputOutput(NoBondCommandNumbers.KEY_FOB_PLUS_INFORMATIONS, completeMessage);
                }
                break;
            case 0x22:
                for (Listener listener : getListeners()) {
                    listener.onNotifyUserInputOutput(NoBondCommandNumbers.DFU_CHALLENGE, completeMessage);
                }
                break;
            case 0x23:
                // The GPS id payload is stored in reversed byte order as hex; then the lock config
                // is requested again with the stored auth id and the current iv and long-term key.
                Log.d(LOG_TAG, "handleUIOMessageCmd: received uniqueGPSId=" + Utils.byteArrayToHex(Utils.reverse(completeMessage, completeMessage.length)));
                encryptedMessage = new byte[]{};
                StartApplication.getLock().setUniqueGPSId(Utils.byteArrayToHex(Utils.reverse(completeMessage, completeMessage.length)));
                if (StartApplication.getLock() != null) {
                    leDevice.write(AUTH_SERVICE, USER_INPUT_OUTPUT, request(
                            Utils.concat(android.util.Base64.decode(StartApplication.getLock().getAuthId(), 0), new byte[]{0x12}),
                            Commands.REQUEST_LOCK_CONFIG,
                            getIv(),
                            getLongTermKey()));
                }
                break;
            default:
                // Unknown user commands are only logged.
                Log.d(LOG_TAG, "USER_I_O: default case");
                Log.d(LOG_TAG, "USER_I_O: command " + message[2]);
                Log.d(LOG_TAG, "USER_I_O: " + Utils.byteArrayToHex(message));
        }
    }

    /**
     * Reads up to five alarm times from the payload as byte pairs at indices (0,1), (2,3) up to
     * (8,9), so the payload needs at least 10 bytes. Utils.convertBitsToAlarmTime gets the
     * odd-index byte first and the even-index byte second; a pair of two zero bytes is an empty
     * slot.
     */
    private void parseAlarmSettingsFromUIOMessage(byte[] completeMessage) {
        // Sized by the payload length but filled only at even indices 0 to 8 for non-empty slots;
        // every other entry stays null.
        ZonedDateTime[] times = new ZonedDateTime[completeMessage.length];

        boolean hasAlarm = false;

        for (int i = 0, k = 1; i < 10; i += 2, k += 2) {
            // Example: a payload starting {0x00, 0x00, 0x12, 0x34} skips the first slot and stores
            // convertBitsToAlarmTime(0x34, 0x12) in times[2].
            if (!(completeMessage[k] == 0x00 && completeMessage[i] == 0x00)) {
                times[i] = Utils.convertBitsToAlarmTime(completeMessage[k], completeMessage[i]);

                if (StartApplication.getLock().isLogginOn()) {
                    new DbAddAlarm().execute(new Lock.Alarm(
                            StartApplication.getLock().getId(),
                            Utils.convertBitsToAlarmTime(
                                    completeMessage[k],
                                    completeMessage[i])));
                }
                hasAlarm = true;
            }
        }

        // Only when at least one slot was set: the lock gets RESPONSE_ALARM_TIMES with data 0x00,
        // and a pre-alarm notification lists the times.
        if (hasAlarm) {
            leDevice.write(
                    AUTH_SERVICE,
                    USER_INPUT_OUTPUT,
                    response(new byte[]{authId[0], 0x12},
                            Commands.RESPONSE_ALARM_TIMES,
                            iv,
                            longTermKey,
                            new byte[]{0x00}));

            StringBuilder timestring = new StringBuilder();

            // Null slots make the formatter throw NullPointerException, caught per entry, so only
            // real times appear in the text, one per line as dd.MM.yyyy - HH:mm.
            for (ZonedDateTime zdt : times) {
                try {
                    Log.d(LOG_TAG, "ALARM TIMES: " + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(zdt));
                    timestring.append(DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(zdt))
                            .append("\n");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            Notifications.showPreAlarmNotification(timestring.toString(), StartApplication.getAppContext());
        }
    }

    /**
     * Opens an attempt only while the guard is clear. A stored long-term key outside
     * re-authentication counts only if a database lock with the same name exists; the
     * DbGetAllLocks callback then either requests an IV for a set-up lock or drops the key and
     * starts pairing with an empty general write.
     */
    private void startAuthenticationOrSetUpProcess() {
        Log.d(LOG_TAG, "start authentication process ? " + isAuthenticationProcessStarted);
        if (!isAuthenticationProcessStarted) {
            if (longTermKey != null && !isReauthenticated) {
                new DbGetAllLocks(new DbGetAllLocks.DatabaseListener() {

                    @Override
                    public void onStart() { }

                    @Override
                    public void onGetLockList(List<Lock> locks) {
                        // The match is by exact lock name.
                        boolean isInDatabase = false;

                        for (Lock l : locks) {
                            if (l.getName().equals(lockName)) {
                                isInDatabase = true;
                                break;
                            }
                        }
                        if (isInDatabase) {
                            Log.w(LOG_TAG, "startAuthenticationOrSetUpProcess: NO_BOND LOCK IS ALREADY SET UP!");
                            isAlreadySetUp = true;
                            Log.d(LOG_TAG, "request iv");
                            isAuthenticationProcessStarted = true;
                            leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, requestIv());
                        } else {
                            Log.w(LOG_TAG, "NO_BOND LOCK IS SET UP BUT NOT IN THE DATABASE");
                            isAlreadySetUp = false;
                            longTermKey = null;
                            isAuthenticationProcessStarted = true;
                            leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, new byte[]{});
                        }
                    }
                }).execute();
            } else {
                Log.d(LOG_TAG, "startAuthenticationOrSetUpProcess:  LOCK IS NOT SET UP");
                // Without a stored key, or during re-authentication, the lock counts as not set up
                // and pairing opens with the empty general-channel write.
                isAlreadySetUp = false;
                // a re-authentication pairs anew: the refused key must not encrypt the pairing
                longTermKey = null;
                isAuthenticationProcessStarted = true;
                leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, new byte[]{});
            }
        }
    }

    /**
     * Clears the general-channel assembly; encryptedMessage and length stay, but bytesLeft is
     * shared, so the user channel's count is reset too.
     */
    private void handleMessageReset() {
        command = null;
        message = new byte[]{};
        bytesLeft = 0;
    }

    //--- LIB METHODS ------------------------------------------------------------------------------
    @Override
    public byte[] generateShortTermKey(byte[] serialnumber) {
        // Takes the serial bytes out of the frame with Utils.generateSerialByteArray, reverses
        // them and hashes them with SHA256.generateSHA256; if that throws NoSuchAlgorithmException
        // the reversed bytes are returned unhashed.
        byte[] ltk = Utils.generateSerialByteArray(serialnumber);
        ltk = Utils.reverse(ltk, ltk.length);
        try {
            ltk = SHA256.generateSHA256(ltk);
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return ltk;
    }

    @Override
    public byte[] generateLongTermKey(byte[] challenge) {
        // Hashes the challenge, Constants.FILLER and Constants.ASCII_CODE_ILI_LTK in that order;
        // the result is null if hashing throws.
        byte[] response = null;
        byte[] message = Utils.concat(challenge, Constants.FILLER);
        message = Utils.concat(message, Constants.ASCII_CODE_ILI_LTK);
        try {
            response = SHA256.generateSHA256(message);
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public byte[] generateAuthToken(byte[] SKT, byte[] challenge) {
        // Hash over the short-term key followed by the challenge; on NoSuchAlgorithmException the
        // unhashed concatenation is returned.
        byte[] authToken = Utils.concat(SKT, challenge);
        try {
            authToken = SHA256.generateSHA256(authToken);
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return authToken;
    }

    @Override
    public byte[] generateAuthTokenCommand(byte[] token) {
        // Frames are laid out as prefix, body, then the CRC computed over prefix and body with its
        // bytes reversed; the other frame builders here follow the same layout.
        byte[] crc = CRC_CITT.calculate(Utils.concat(Commands.AUTHENTICATOR, token));
        crc = Utils.reverse(crc, crc.length);
        byte[] command = Utils.concat(Commands.AUTHENTICATOR, token);
        command = Utils.concat(command, crc);
        return command;
    }

    @Override
    public byte[] generateAuthenticator(byte[] serialNumber, byte[] appNonce, byte[] lockNonce) {
        Log.d(LOG_TAG, "APP NONCE " + Utils.byteArrayToHex(appNonce));
        Log.d(LOG_TAG, "LOCK NONCE " + Utils.byteArrayToHex(lockNonce));
        // Hash over serial number, app nonce and lock nonce in that order; validateAuthenticator
        // hashes the two nonces in the opposite order for the lock's answer.
        byte[] authenticator = Utils.concat(serialNumber, appNonce);
        authenticator = Utils.concat(authenticator, lockNonce);
        try {
            authenticator = SHA256.generateSHA256(authenticator);
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return authenticator;
    }

    @Override
    public byte[] generateAuthenticatorCommand(byte[] authenticator, byte[] serialNumber, byte[] app_nonce) {
        // Layout: AUTH_DATA, authenticator, serial number, app nonce, then the reversed CRC of all
        // four.
        byte[] crc = CRC_CITT.calculate(Utils.concat(Utils.concat(Utils.concat(Commands.AUTH_DATA, authenticator), serialNumber), app_nonce));
        crc = Utils.reverse(crc, crc.length);
        byte[] response = Utils.concat(Commands.AUTH_DATA, authenticator);
        response = Utils.concat(response, serialNumber);
        response = Utils.concat(response, app_nonce);
        response = Utils.concat(response, crc);
        return response;
    }

    @Override
    public boolean validateAuthenticator(byte[] decryptedPart, byte[] appNonce, byte[] lockNonce) {
        boolean isValid;

        // In the lock's 0x07 frame, bytes 2 to 33 hold its 32-byte authenticator and byte 34 the
        // auth id; the expected value is the hash of auth id byte, lock nonce and app nonce in
        // that order, and the frame is valid only if both are equal. The caller reads the lock
        // nonce from bytes 35 to 66.
        byte[] recauthenticator = Arrays.copyOfRange(decryptedPart, 2, 34);
        byte[] retauth = Utils.concat(new byte[]{decryptedPart[34]}, lockNonce);
        retauth = Utils.concat(retauth, appNonce);

        try {
            retauth = SHA256.generateSHA256(retauth);
            Log.d(LOG_TAG, "validateAuthenticator: " + Utils.byteArrayToHex(retauth));
            isValid = Arrays.equals(retauth, recauthenticator);
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
            isValid = false;
        }

        return isValid;
    }

    @Override
    public byte[] generateIdConfirmationCommand(byte[] authId, byte[] nonceLock) {
        // Hash of auth id and lock nonce, then the auth id appended in clear, wrapped with
        // AUTHENTICATION_ID_CONFIRMATION and the reversed CRC.
        byte[] message = Utils.concat(authId, nonceLock);

        try {
            message = SHA256.generateSHA256(message);
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        message = Utils.concat(message, authId);
        byte[] crc = CRC_CITT.calculate(Utils.concat(Commands.AUTHENTICATION_ID_CONFIRMATION, message));
        crc = Utils.reverse(crc, crc.length);
        byte[] confirmationCommand = Utils.concat(Commands.AUTHENTICATION_ID_CONFIRMATION, message);
        confirmationCommand = Utils.concat(confirmationCommand, crc);

        return confirmationCommand;
    }

    @Override
    public byte[] generateChallengeRequestCommand(byte[] authId, byte[] iv, byte[] key) {
        Log.d(LOG_TAG, "generateChallengeRequestCommand: ");

        // The inner frame of auth id, REQUEST_CHALLENGE and reversed CRC is encrypted with the
        // given key and IV and sent behind a clear header of the auth id bytes and 0x12; an
        // encryption exception makes the result null.
        byte[] message = Utils.concat(authId, Commands.REQUEST_CHALLENGE);
        byte[] crc = CRC_CITT.calculate(message);
        crc = Utils.reverse(crc, crc.length);
        message = Utils.concat(message, crc);
        byte[] payload = Utils.concat(authId, new byte[]{0x12});
        System.out.println(Utils.byteArrayToHex(message));
        try {
            payload = Utils.concat(payload, CipherAES256.encrypt(key, iv, message));
        } catch (Exception e) {
            e.printStackTrace();
            payload = null;
        }

        return payload;
    }

    @Override
    public byte[] generateChallengeResponseCommand(byte[] authId, byte[] challenge, byte[] serialNumber, byte[] iv, byte[] key) {
        // Inner frame: auth id, RESPONSE_CHALLENGE, the challenge, the serial number and the
        // reversed CRC; the clear header ends with 0x32 instead of 0x12.
        byte[] message = Utils.concat(authId, Commands.RESPONSE_CHALLENGE);
        message = Utils.concat(message, challenge);
        message = Utils.concat(message, serialNumber);
        byte[] crc = CRC_CITT.calculate(message);
        crc = Utils.reverse(crc, crc.length);
        message = Utils.concat(message, crc);
        byte[] payload = Utils.concat(authId, new byte[]{0x32});
        System.out.println(Utils.byteArrayToHex(message));
        try {
            payload = Utils.concat(payload, CipherAES256.encrypt(key, iv, message));
            Log.w(LOG_TAG, "generateChallengeResponseCommand: " + Utils.byteArrayToHex(payload));
        } catch (Exception e) {
            e.printStackTrace();
            payload = null;
        }

        return payload;
    }

    @Override
    public byte[] generateLongTermKeyConfirmationCommand(byte[] authId, byte[] iv, byte[] key) {
        // Inner frame: auth id, LONG_TERM_KEY_CONFIRMATION and reversed CRC, encrypted with the
        // key passed in, which during pairing is the freshly derived long-term key.
        byte[] message = Utils.concat(authId, Commands.LONG_TERM_KEY_CONFIRMATION);
        byte[] crc = CRC_CITT.calculate(message);
        crc = Utils.reverse(crc, crc.length);
        message = Utils.concat(message, crc);
        byte[] payload = Utils.concat(authId, new byte[]{0x12});

        try {
            payload = Utils.concat(payload, CipherAES256.encrypt(key, iv, message));
        } catch (Exception e) {
            e.printStackTrace();
            payload = null;
        }
        return payload;
    }

    @Override
    public byte[] request(byte[] response, byte[] command) {
        // Only the first header byte, the auth id, opens the inner frame; the whole header is
        // prepended in clear to the ciphertext. This overload takes key and IV from the fields; an
        // encryption exception gives null.
        byte[] message = Utils.concat(new byte[]{response[0]}, command);
        byte[] crc = CRC_CITT.calculate(message);
        crc = Utils.reverse(crc, crc.length);
        message = Utils.concat(message, crc);

        Log.d(LOG_TAG, "request: " + Utils.byteArrayToHex(message));

        try {
            message = Utils.concat(response, CipherAES256.encrypt(longTermKey, iv, message));
        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }
        return message;
    }

    @Override
    public byte[] request(byte[] response, byte[] command, byte[] iv) {
        // Same as the overload above but with the passed IV and the longTermKey field.
        byte[] message = Utils.concat(new byte[]{response[0]}, command);
        byte[] crc = CRC_CITT.calculate(message);
        crc = Utils.reverse(crc, crc.length);
        message = Utils.concat(message, crc);

        Log.d(LOG_TAG, "request: " + Utils.byteArrayToHex(message));

        try {
            message = Utils.concat(response, CipherAES256.encrypt(longTermKey, iv, message));
        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }
        return message;
    }

    @Override
    public byte[] request(byte[] response, byte[] command, byte[] iv, byte[] ltk) {
        // Fully explicit variant, used by the requests in this class that name both IV and key.
        byte[] message = Utils.concat(new byte[]{response[0]}, command);
        byte[] crc = CRC_CITT.calculate(message);
        crc = Utils.reverse(crc, crc.length);
        message = Utils.concat(message, crc);

        Log.d(LOG_TAG, "request: " + Utils.byteArrayToHex(message));

        try {
            message = Utils.concat(response, CipherAES256.encrypt(ltk, iv, message));
        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }

        return message;
    }

    @Override
    public byte[] response(byte[] response, byte[] command) {
        // The response overloads mirror request, with optional data placed after the command
        // inside the CRC; this one uses the iv and longTermKey fields.
        byte[] message = Utils.concat(new byte[]{response[0]}, command);
        byte[] crc = CRC_CITT.calculate(message);
        crc = Utils.reverse(crc, crc.length);
        message = Utils.concat(message, crc);

        Log.d(LOG_TAG, "response: " + Utils.byteArrayToHex(message));

        try {
            message = Utils.concat(response, CipherAES256.encrypt(longTermKey, iv, message));
        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }
        return message;
    }

    @Override
    public byte[] response(byte[] response, byte[] command, byte[] data) {
        // Data follows the command inside the encrypted frame, with the field key and IV. Example:
        // personal code {1, 2, 3} gives auth id, RESPONSE_PERSONAL_CODE, 1, 2, 3, then the
        // reversed CRC.
        byte[] message = Utils.concat(new byte[]{response[0]}, command);
        message = Utils.concat(message, data);
        byte[] crc = CRC_CITT.calculate(message);
        crc = Utils.reverse(crc, crc.length);
        message = Utils.concat(message, crc);

        Log.d(LOG_TAG, "response: " + Utils.byteArrayToHex(message));

        try {
            message = Utils.concat(response, CipherAES256.encrypt(longTermKey, iv, message));
        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }
        return message;
    }

    @Override
    public byte[] response(byte[] response, byte[] command, byte[] iv, byte[] data) {
        // With four arrays the third is the IV and the fourth the data, unlike the four-argument
        // request, where the fourth is the key.
        byte[] message = Utils.concat(new byte[]{response[0]}, command);
        message = Utils.concat(message, data);
        byte[] crc = CRC_CITT.calculate(message);
        crc = Utils.reverse(crc, crc.length);
        message = Utils.concat(message, crc);

        Log.d(LOG_TAG, "response: " + Utils.byteArrayToHex(message));

        try {
            message = Utils.concat(response, CipherAES256.encrypt(longTermKey, iv, message));
        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }
        return message;
    }

    @Override
    public byte[] response(byte[] response, byte[] command, byte[] iv, byte[] ltk, byte[] data) {
        // Fully explicit variant: header, command, IV, key, then data.
        byte[] message = Utils.concat(new byte[]{response[0]}, command);
        message = Utils.concat(message, data);
        byte[] crc = CRC_CITT.calculate(message);
        crc = Utils.reverse(crc, crc.length);
        message = Utils.concat(message, crc);

        Log.d(LOG_TAG, "response: " + Utils.byteArrayToHex(message));

        try {
            message = Utils.concat(response, CipherAES256.encrypt(ltk, iv, message));
        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }
        return message;
    }

    @Override
    public byte[] decryptMessage(byte[] key, byte[] iv, byte[] message) {
        try {
            // The ciphertext is frame bytes 2 up to the index in byte 1; after decryption the
            // plain text is cut to the length in its own byte 1. Example: a 34-byte frame gives 32
            // bytes of ciphertext at 2 to 33, and a plain byte 1 of 10 returns the first 10 plain
            // bytes. Any exception gives null.
            message = CipherAES256.decrypt(key, iv, Arrays.copyOfRange(message, 2, message[1] & 0xFF));
            message = Arrays.copyOfRange(message, 0, message[1] & 0xFF);
        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }

        return message;
    }

    @Override
    public byte[] generateAppNonce() {
        // A new 32-byte nonce from SecureRandom on every call.
        SecureRandom random = new SecureRandom();
        byte appNonce[] = new byte[32];
        random.nextBytes(appNonce);
        return appNonce;
    }

    @Override
    public byte[] requestIv() {
        // The IV request is sent in clear on the general channel: REQUEST_IV followed by its
        // reversed CRC.
        byte[] crc = CRC_CITT.calculate(Commands.REQUEST_IV);
        crc = Utils.reverse(crc, crc.length);
        return Utils.concat(Commands.REQUEST_IV, crc);
    }

    @Override
    public byte[] getLongTermKey() {
        return longTermKey;
    }

    @Override
    public byte[] getIv() {
        return iv;
    }

    @Override
    public byte[] createLockAction(byte action) {
        // Two-byte little-endian counter, then the action; the low byte is read before the
        // post-increment. Example: counter 1 gives {0x01, 0x00, action} and counter becomes 2;
        // counter 256 gives {0x00, 0x01, action}. init resets it to 1.
        return new byte[]{(byte) (counter & 0xff), (byte) (counter++ >> 8), action};
    }

    @Override
    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    @Override
    public void setAuthentication(boolean isAuthenticated) {
        this.isAuthenticated = isAuthenticated;
    }

    @Override
    public boolean isDfuProcess() {
        return isDfuProcess;
    }

    @Override
    public void setDfuProcess(final boolean dfuProcess) {
        isDfuProcess = dfuProcess;
    }

    @Override
    public void activateDoNotDisturbMode() {
        // Tells the lock to switch do-not-disturb on with data 0x01, using the stored auth id and
        // the field IV and key; the local flag and device update follow without waiting for the
        // write's result.
        leDevice.write(
                AUTH_SERVICE,
                USER_INPUT_OUTPUT,
                response(Utils.concat(android.util.Base64.decode(StartApplication.getLock().getAuthId(), 0), new byte[]{0x12}),
                        Commands.RESPONSE_DO_NOT_DISTURB_MODE,
                        new byte[]{0x01})
        );
        StartApplication.getLock().setDoNotDisturbModeActivated(true);
        leDevice.updateLock(true);
    }

    @Override
    public void deactivateDoNotDisturbMode() {
        // Same message with data 0x00 to switch the mode off.
        leDevice.write(
                AUTH_SERVICE,
                USER_INPUT_OUTPUT,
                response(Utils.concat(android.util.Base64.decode(StartApplication.getLock().getAuthId(), 0), new byte[]{0x12}),
                        Commands.RESPONSE_DO_NOT_DISTURB_MODE,
                        new byte[]{0x00})
        );
        StartApplication.getLock().setDoNotDisturbModeActivated(false);
        leDevice.updateLock(false);
    }

    private void handleNoBondLockConfig(byte[] message) {
        // Parses the config payload from user command 0x0F, stores or updates the lock, then asks
        // for alarm times.
        Log.d(LOG_TAG, "handleNoBondLockConfig: " + Utils.byteArrayToHex(message));

        // Order matters for the do-not-disturb flag: the automatic and sound parsers read its
        // earlier value and clear it for most values, and parseLockConfigMisc then sets it from
        // byte 18 when that byte is 0x00 or 0x01.
        parseLockConfigLockStateAndVersions(message);

        parseLockConfigAlarmSettings(message);

        parseLockConfigAutomaticModeSettings(message);

        parseLockConfigSoundSettings(message);

        parseLockConfigMisc(message);

        // Battery levels from 0 to 39 inclusive raise the low-battery notification, passing the
        // GPS flag.
        if (StartApplication.getLock().getBatteryLevel() >= 0 && StartApplication.getLock().getBatteryLevel() <= 39) {
            Notifications.showBatteryLow(StartApplication.getAppContext(), StartApplication.getLock().isGPS());
        }

        // A lock not yet set up on this phone gets a new database record built from the parsed
        // values; the two branches differ only in one boolean argument and in storing the unique
        // GPS id or "NULL".
        if (!isAlreadySetUp) {
            Log.w(LOG_TAG, "handleNoBondLockConfig: add data to db lock is not set up");

            String name;
            // An empty native device name falls back to a fixed default name.
            if (StartApplication.getDevice().getName_native().equals("")) {
                name = "I LOCK IT";
            } else {
                name = StartApplication.getDevice().getName_native();
            }

            Lock lock;
            if (StartApplication.getLock().isGPS()) {
                lock = new Lock(
                        StartApplication.getDevice().getMacAddress(),
                        android.util.Base64.encodeToString(Utils.getUniqeHexID(), 0),
                        name,
                        StartApplication.getLock().getPersCode(),
                        "NULL",
                        StartApplication.getLock().getBatteryLevel(),
                        StartApplication.getLock().getLockState(),
                        0.0,
                        0.0,
                        StartApplication.getLock().getFirmwareVersion(),
                        StartApplication.getLock().getHardwareVersion(),
                        false,
                        false,
                        StartApplication.getLock().isDoNotDisturbModeActivated(),
                        true,
                        true,
                        true,
                        true,
                        StartApplication.getLock().getAuthId(),
                        StartApplication.getLock().getUniqueGPSId(),
                        "NULL",
                        Utils.byteArrayToHex(Utils.getUniqeHexID()));
            } else {
                lock = new Lock(
                        StartApplication.getDevice().getMacAddress(),
                        android.util.Base64.encodeToString(Utils.getUniqeHexID(), 0),
                        name,
                        StartApplication.getLock().getPersCode(),
                        "NULL",
                        StartApplication.getLock().getBatteryLevel(),
                        StartApplication.getLock().getLockState(),
                        0.0,
                        0.0,
                        StartApplication.getLock().getFirmwareVersion(),
                        StartApplication.getLock().getHardwareVersion(),
                        false,
                        false,
                        StartApplication.getLock().isDoNotDisturbModeActivated(),
                        true,
                        true,
                        true,
                        false,
                        StartApplication.getLock().getAuthId(),
                        "NULL",
                        "NULL",
                        Utils.byteArrayToHex(Utils.getUniqeHexID()));
            }
            lock.setNickName(name);
            lock.setLongTermKey(longTermKey);
            // The insert reports back through this listener; only onCompleted switches the app to
            // the stored lock, stores settings and key fob, and starts LEService.
            new DbAddLock(new DbAddLock.DatabaseListener() {

                @Override
                public void onCompleted(Lock result) {
                    SharedPreferencesManager spm = SharedPreferencesManager.getInstance();
                    Log.d(LOG_TAG, "onCompleted: add lock ");
                    Log.d(LOG_TAG, "onCompleted: result id " + result.getId());
                    // The returned lock, with its database id, replaces the app's current lock,
                    // and settings and key fob take the same id before they are written.
                    StartApplication.setLock(result);
                    StartApplication.getSettings().setId(result.getId());
                    StartApplication.getKeyFob().setId(result.getId());

                    // The "FIST_START" flag is stored as false once a lock is saved.
                    spm.save("FIST_START", false);

                    new DbAddOrUpdateSettings().execute(StartApplication.getSettings());

                    if (StartApplication.getKeyFob().isKeyFobSetUp()) {
                        new DbAddOrUpdateKeyFob().execute(StartApplication.getKeyFob());
                    }

                    // Tells the set-up colour code listener that the step succeeded, then hands
                    // the stored lock, settings and key fob to the manager.
                    leDevice.getSetUpCreateColorCodeListener().onColorCodeWriteSuccess();

                    leManager.setDevice(result, StartApplication.getSettings(), StartApplication.getKeyFob());

                    Intent lEServiceIntent = new Intent(StartApplication.getAppContext(), LEService.class);
                    StartApplication.getAppContext().startService(lEServiceIntent);

                    // The device's state listener is set back to the one held by leDevice's state
                    // object.
                    StartApplication.getDevice().setListener_State(leDevice.getLEDeviceState().deviceStateListener);
                }

                @Override
                public void onCancelled() {
                    // A cancelled insert is reported through the set-up error callback when one is
                    // set.
                    Log.e(LOG_TAG, "onCancelled: add lock");
                    if (leDevice.getSetUpErrorCallback() != null) {
                        leDevice.getSetUpErrorCallback().sqlAddError();
                    }
                }
            }).execute(lock);
        } else {
            // An already set-up lock keeps its record: the MAC address is refreshed, its
            // "_DEVICE_FETCHED_FROM_SERVER" flag is set false, and lock, settings and key fob are
            // written.
            StartApplication.getLock().setMacAddress(StartApplication.getDevice().getMacAddress());

            SharedPreferencesManager.getInstance().save(StartApplication.getLock().getName() + "_DEVICE_FETCHED_FROM_SERVER", false);

            Log.w(LOG_TAG, "handleNoBondLockConfig: update db lock is alerady set up " + StartApplication.getLock().getMacAddress());

            new DbUpdateLock().execute(StartApplication.getLock());

            StartApplication.getSettings().setId(StartApplication.getLock().getId());
            StartApplication.getKeyFob().setId(StartApplication.getLock().getId());

            new DbAddOrUpdateSettings().execute(StartApplication.getSettings());

            if (StartApplication.getKeyFob().isKeyFobSetUp()) {
                new DbAddOrUpdateKeyFob().execute(StartApplication.getKeyFob());
            }
        }
        // Both branches end by asking for the alarm times, which handleUIOMessageCmd handles under
        // command 0x19.
        leDevice.write(AUTH_SERVICE,
                USER_INPUT_OUTPUT,
                request(Utils.concat(android.util.Base64.decode(StartApplication.getLock().getAuthId(), 0), new byte[]{0x12}),
                        Commands.REQUEST_ALARM_TIMES,
                        iv,
                        longTermKey));
    }

    /**
     * Byte 0 of the config payload: 0x0B stores open (0), 0x02 closed (1), and 0x0F stores 1 while
     * telling listeners the state is undefined; other values leave the state alone.
     */
    private void parseLockConfigLockStateAndVersions(final byte[] message) {
        //check lock state
        if (message[0] == 0x0B) {
            StartApplication.getLock().setLockState(0);
            for (Listener listener : getListeners()) {
                listener.onNotifyStatus(NoBondStatus.OPEN);
            }
        } else if (message[0] == 0x02) {
            StartApplication.getLock().setLockState(1);
            for (Listener listener : getListeners()) {
                listener.onNotifyStatus(NoBondStatus.CLOSED);
            }
        } else if (message[0] == 0x0F) {
            StartApplication.getLock().setLockState(1);
            for (Listener listener : getListeners()) {
                listener.onNotifyStatus(NoBondStatus.LOCKSTATE_UNDEFINED);
            }
        }

        //read firmware and hardware versions
        StartApplication.getLock().setFirmwareVersion(message[2] & 0xFF);
        // Version bytes are read unsigned, so 0xFF becomes 255.
        StartApplication.getLock().setHardwareVersion(message[3] & 0xFF);
        StartApplication.getLock().setILockITPlus(true);
    }

    /**
     * Battery at byte 11 is read unsigned; personal and share codes sit at bytes 12 to 14 and 15
     * to 17, and a first byte of 0x63 keeps the stored value; byte 18 sets do-not-disturb for 0x00
     * and 0x01 only.
     */
    private void parseLockConfigMisc(final byte[] message) {
        //battery level
        int bat = message[11] & 0xFF;
        StartApplication.getLock().setBatteryLevel(bat);
        Log.d(LOG_TAG, "handleNoBondLockConfig: battery level " + bat);

        //personal code
        if (message[12] != 0x63) {
            StartApplication.getLock().setPersCode(Utils.formatByteCode(new byte[]{message[12], message[13], message[14]}));
        }

        //share code
        if (message[15] != 0x63) {
            StartApplication.getLock().setShareCode(Utils.formatByteCode(new byte[]{message[15], message[16], message[17]}));
        }

        switch (message[18]) {
            case 0x00:
                StartApplication.getLock().setDoNotDisturbModeActivated(false);
                break;
            case 0x01:
                StartApplication.getLock().setDoNotDisturbModeActivated(true);
                break;
            default:
                break;
        }
    }

    /**
     * Sound mode at byte 10 equals the byte for 0 to 7 and sets the warning, locking and unlocking
     * sound flags; for example 0x05 turns on locking and unlocking but not warning. Each mode
     * except 3 also clears do-not-disturb; other values change nothing.
     */
    private void parseLockConfigSoundSettings(final byte[] message) {
        //sound setting
        switch (message[10]) {
            case 0x00:
                StartApplication.getLock().setDoNotDisturbModeActivated(false);
                StartApplication.getSettings().getSoundSettings().setSoundmode(0);
                StartApplication.getSettings().getSoundSettings().setWarningSound(true);
                StartApplication.getSettings().getSoundSettings().setLockingSound(true);
                StartApplication.getSettings().getSoundSettings().setUnlockingSound(false);
                break;
            case 0x01:
                StartApplication.getLock().setDoNotDisturbModeActivated(false);
                StartApplication.getSettings().getSoundSettings().setSoundmode(1);
                StartApplication.getSettings().getSoundSettings().setWarningSound(true);
                StartApplication.getSettings().getSoundSettings().setLockingSound(false);
                StartApplication.getSettings().getSoundSettings().setUnlockingSound(false);
                break;
            case 0x02:
                StartApplication.getLock().setDoNotDisturbModeActivated(false);
                StartApplication.getSettings().getSoundSettings().setSoundmode(2);
                StartApplication.getSettings().getSoundSettings().setWarningSound(false);
                StartApplication.getSettings().getSoundSettings().setLockingSound(true);
                StartApplication.getSettings().getSoundSettings().setUnlockingSound(false);
                break;
            case 0x03:
                //keep the sound settings while do not disturb mode is active
                if(!StartApplication.getLock().isDoNotDisturbModeActivated()) {
                    StartApplication.getSettings().getSoundSettings().setSoundmode(3);
                    StartApplication.getSettings().getSoundSettings().setWarningSound(false);
                    StartApplication.getSettings().getSoundSettings().setLockingSound(false);
                    StartApplication.getSettings().getSoundSettings().setUnlockingSound(false);
                }
                break;
            case 0x04:
                StartApplication.getLock().setDoNotDisturbModeActivated(false);
                StartApplication.getSettings().getSoundSettings().setSoundmode(4);
                StartApplication.getSettings().getSoundSettings().setWarningSound(false);
                StartApplication.getSettings().getSoundSettings().setLockingSound(false);
                StartApplication.getSettings().getSoundSettings().setUnlockingSound(true);
                break;
            case 0x05:
                StartApplication.getLock().setDoNotDisturbModeActivated(false);
                StartApplication.getSettings().getSoundSettings().setSoundmode(5);
                StartApplication.getSettings().getSoundSettings().setWarningSound(false);
                StartApplication.getSettings().getSoundSettings().setLockingSound(true);
                StartApplication.getSettings().getSoundSettings().setUnlockingSound(true);
                break;
            case 0x06:
                StartApplication.getLock().setDoNotDisturbModeActivated(false);
                StartApplication.getSettings().getSoundSettings().setSoundmode(6);
                StartApplication.getSettings().getSoundSettings().setWarningSound(true);
                StartApplication.getSettings().getSoundSettings().setLockingSound(true);
                StartApplication.getSettings().getSoundSettings().setUnlockingSound(true);
                break;
            case 0x07:
                StartApplication.getLock().setDoNotDisturbModeActivated(false);
                StartApplication.getSettings().getSoundSettings().setSoundmode(7);
                StartApplication.getSettings().getSoundSettings().setWarningSound(true);
                StartApplication.getSettings().getSoundSettings().setLockingSound(false);
                StartApplication.getSettings().getSoundSettings().setUnlockingSound(true);
                break;
            default:
                break;
        }
    }

    /**
     * Byte 7 maps to an open distance (1 to 4 become 2 to 5, 5 becomes 1, 6 becomes 0) and byte 8
     * to a close distance (1 to 4 unchanged, 5 becomes 0); unknown values keep the stored setting.
     */
    private void parseLockConfigAutomaticModeSettings(final byte[] message) {
        //distance open
        switch (message[7]) {
            case 0x01:
                StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(2);
                break;
            case 0x02:
                StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(3);
                break;
            case 0x03:
                StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(4);
                break;
            case 0x04:
                StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(5);
                break;
            case 0x05:
                StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(1);
                break;
            case 0x06:
                StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(0);
                break;
            default:
                Log.e(LOG_TAG, "read distance open: Bad value read, saving nothing locally.");
                break;
        }

        //distance close
        switch (message[8]) {
            case 0x01:
                StartApplication.getSettings().getAutomaticSettings().setDistanceClose(1);
                break;
            case 0x02:
                StartApplication.getSettings().getAutomaticSettings().setDistanceClose(2);
                break;
            case 0x03:
                StartApplication.getSettings().getAutomaticSettings().setDistanceClose(3);
                break;
            case 0x04:
                StartApplication.getSettings().getAutomaticSettings().setDistanceClose(4);
                break;
            case 0x05:
                StartApplication.getSettings().getAutomaticSettings().setDistanceClose(0);
                break;
            default:
                Log.e(LOG_TAG, "read distance close: Bad value read, saving nothing locally.");
                break;
        }

        //auto open close
        switch (message[9]) {
            // Byte 9 is stored as the reconnect mode; bit 0 enables auto close and bit 1 auto
            // open, so 0x03 turns on both, and values 1 to 3 also clear do-not-disturb.
            case 0x00:
                //keep the automatic settings while do not disturb mode is active
                if(!StartApplication.getLock().isDoNotDisturbModeActivated()) {
                    StartApplication.getSettings().getAutomaticSettings().setAutomaticReconnect(0);
                    StartApplication.getSettings().getAutomaticSettings().setAutoOpen(false);
                    StartApplication.getSettings().getAutomaticSettings().setAutoClose(false);
                }
                break;
            case 0x01:
                StartApplication.getLock().setDoNotDisturbModeActivated(false);
                StartApplication.getSettings().getAutomaticSettings().setAutomaticReconnect(1);
                StartApplication.getSettings().getAutomaticSettings().setAutoOpen(false);
                StartApplication.getSettings().getAutomaticSettings().setAutoClose(true);
                break;
            case 0x02:
                StartApplication.getLock().setDoNotDisturbModeActivated(false);
                StartApplication.getSettings().getAutomaticSettings().setAutomaticReconnect(2);
                StartApplication.getSettings().getAutomaticSettings().setAutoOpen(true);
                StartApplication.getSettings().getAutomaticSettings().setAutoClose(false);
                break;
            case 0x03:
                StartApplication.getLock().setDoNotDisturbModeActivated(false);
                StartApplication.getSettings().getAutomaticSettings().setAutomaticReconnect(3);
                StartApplication.getSettings().getAutomaticSettings().setAutoOpen(true);
                StartApplication.getSettings().getAutomaticSettings().setAutoClose(true);
                break;
            default:
                Log.e(LOG_TAG, "read auto open close: Bad value read, saving nothing locally.");
                break;
        }
    }

    /**
     * Byte 5 switches the alarm for 0x01 and 0x00 only. Byte 6 packs the options: one of 0x02,
     * 0x04, 0x08, 0x10 gives sensibility 1 to 4, adding 0x01 makes it silent and adding 0x20
     * enables the pre-alarm; for example 0x09 is sensibility 3 silent and 0x24 sensibility 2 with
     * pre-alarm. Other combinations are logged and ignored.
     */
    private void parseLockConfigAlarmSettings(final byte[] message) {

        //turn on/off
        if (message[5] == 0x01) {
            StartApplication.getSettings().getAlarmSettings().setAlarm(true);
        } else if (message[5] == 0x00) {
            StartApplication.getSettings().getAlarmSettings().setAlarm(false);
        }

        switch (message[6]) {
            case 0x02:
                StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(1);
                StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                break;
            case 0x03:
                StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(1);
                StartApplication.getSettings().getAlarmSettings().setSilentAlarm(true);
                StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                break;
            case 0x04:
                StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(2);
                StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                break;
            case 0x05:
                StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(2);
                StartApplication.getSettings().getAlarmSettings().setSilentAlarm(true);
                StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                break;
            case 0x08:
                StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(3);
                StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                break;
            case 0x09:
                StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(3);
                StartApplication.getSettings().getAlarmSettings().setSilentAlarm(true);
                StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                break;
            case 0x10:
                StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(4);
                StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                break;
            case 0x11:
                StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(4);
                StartApplication.getSettings().getAlarmSettings().setSilentAlarm(true);
                StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                break;
            case 0x22:
                StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(1);
                StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                StartApplication.getSettings().getAlarmSettings().setPreAlarm(true);
                break;
            case 0x24:
                StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(2);
                StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                StartApplication.getSettings().getAlarmSettings().setPreAlarm(true);
                break;
            case 0x28:
                StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(3);
                StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                StartApplication.getSettings().getAlarmSettings().setPreAlarm(true);
                break;
            case 0x30:
                StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(4);
                StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                StartApplication.getSettings().getAlarmSettings().setPreAlarm(true);
                break;
            default:
                Log.e(LOG_TAG, "read alarm config: Bad value read, saving nothing locally.");
                break;
        }
    }

    /**
     * Runs one step of pairing or of the challenge exchange, chosen by the caller from the frame's
     * command, and writes the next frame; each step reads fixed offsets of the frame.
     */
    private void handleNoBondAuthentication(final NoBondStates noBondStates, byte[] message) {
        Log.d(LOG_TAG, "handleNoBondAuthentication: noBondStates=" + noBondStates);
        // Saved so status 0x92 can replay this step.
        currentState = noBondStates;

        switch (noBondStates) {
            case SERIALNUMBER:
                // The serial bytes become a hex string, are parsed as a base-16 int and turned
                // into a decimal string whose first digit classifies the lock: '3' is no-bond
                // without GPS, '4' no-bond with GPS, other digits leave both flags. Example: hex
                // 2DC6C0 parses to 3000000, so no-bond without GPS. Hex above 7FFFFFFF makes
                // Integer.parseInt throw NumberFormatException.
                String serialNumber = Utils.byteArrayToHex(Utils.generateSerialByteArray(message));
                serialNumber = String.valueOf(Integer.parseInt(serialNumber, 16));
                Log.d(LOG_TAG, "###NO_BOND###" + serialNumber + "\ngenerate short term key....");

                char isNoBondLock = serialNumber.charAt(0);
                if (isNoBondLock == '3') {
                    StartApplication.getLock().setNoBond(true);
                    StartApplication.getLock().setGPS(false);
                } else if (isNoBondLock == '4') {
                    StartApplication.getLock().setNoBond(true);
                    StartApplication.getLock().setGPS(true);
                }

                lastReceivedData = message;

                // The key is derived from the raw frame, since generateShortTermKey extracts the
                // serial bytes itself.
                shortTermKey = generateShortTermKey(message);

                Log.d(LOG_TAG, "short term key generated");

                // GPS locks go on only with a non-empty stored "TOKEN" and a network connection;
                // otherwise the set-up error callback is told and nothing is written, so pairing
                // stops here.
                if (StartApplication.getLock().isGPS()) {
                    if (!SharedPreferencesManager.getInstance().load("TOKEN", "").equals("") &&
                            Utils.isNetworkAvailable(StartApplication.getAppContext())) {
                        leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, new byte[]{});
                    } else {
                        if (leDevice != null && leDevice.getSetUpErrorCallback() != null) {
                            leDevice.getSetUpErrorCallback().notSignInOrNoInternetConnection();
                        } else {
                            Log.e(LOG_TAG, "handleNoBondAuthentication: cannot access error callback!");
                        }
                    }
                } else {
                    leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, new byte[]{});
                }
                break;
            case CHALLENGE_SEND_TOKEN:
                Log.d(LOG_TAG, noBondStates.toString());
                lastReceivedData = message;
                // Bytes 2 to 33 of the 0x04 frame are the 32-byte challenge hashed with the
                // short-term key.
                byte[] authToken = generateAuthToken(shortTermKey, Arrays.copyOfRange(message, 2, 34));
                Log.d(LOG_TAG, "auth token generated: " + Utils.byteArrayToHex(authToken));
                leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, generateAuthTokenCommand(authToken));
                break;
            case CHALLENGE_GENERATE_AUTH_DATA:
                Log.d(LOG_TAG, noBondStates.toString());
                lastReceivedData = message;
                // A new app nonce is made on every run of this step, including a 0x92 replay; the
                // lock nonce comes from bytes 2 to 33 and the serial number from the hardware id.
                appNonce = generateAppNonce();
                byte[] authenticator = generateAuthenticator(Utils.hexStringToByteArray(StartApplication.getLock().getHardwareId()), appNonce, Arrays.copyOfRange(message, 2, 34));
                Log.d(LOG_TAG, "authenticator generated: " + Utils.byteArrayToHex(authenticator));
                leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, generateAuthenticatorCommand(authenticator, Utils.hexStringToByteArray(StartApplication.getLock().getHardwareId()), appNonce));
                break;
            case AUTHENTICATION_ID:
                Log.d(LOG_TAG, noBondStates.toString());
                // If the lock's authenticator does not match, only a warning is logged and nothing
                // is sent.
                boolean valid = validateAuthenticator(message, appNonce, Arrays.copyOfRange(message, 35, 67));
                if (valid) {
                    lastReceivedData = message;
                    // The auth id from byte 34 is kept in the field for later headers and stored
                    // Base64-encoded on the lock.
                    authId = new byte[]{message[34]};
                    StartApplication.getLock().setAuthId(android.util.Base64.encodeToString(authId, 0));
                    leDevice.write(AUTH_SERVICE, GENERAL_INPUT_OUTPUT, generateIdConfirmationCommand(authId, Arrays.copyOfRange(message, 35, 67)));
                } else {
                    Log.w(LOG_TAG, noBondStates.toString() + " AUTHENTICATOR NOT VALID");
                }
                break;
            case ENCRYPTED_CHALLENGE_REQUEST:
                Log.d(LOG_TAG, noBondStates.toString());
                // This step closes the plain part of pairing, so the 0x04 phase and the byte count
                // are reset.
                noBondState = 0;
                bytesLeft = 0;
                // Bytes 2 to 17 of the 0x09 frame are the 16-byte IV, saved under the lock name so
                // init can load it next time.
                iv = Arrays.copyOfRange(message, 2, 18);
                SharedPreferencesManager.getInstance().save("" + lockName, android.util.Base64.encodeToString(iv, 0));
                Log.d(LOG_TAG, "" + Utils.byteArrayToHex(iv));

                byte[] key;
                // With neither key in memory, the key stored on the lock object is tried and, if
                // present, adopted as the long-term key with the lock marked as set up; otherwise,
                // or on any exception, the set-up error callback reports a general error.
                if (longTermKey != null) {
                    key = longTermKey;
                } else {
                    key = shortTermKey;
                }

                if (key != null) {
                    leDevice.write(AUTH_SERVICE, USER_INPUT_OUTPUT, generateChallengeRequestCommand(authId, iv, key));
                } else {
                    try {
                        key = StartApplication.getLock().getLongTermKey();
                        if (key != null) {
                            longTermKey = key;
                            isAlreadySetUp = true;
                            leDevice.write(AUTH_SERVICE, USER_INPUT_OUTPUT, generateChallengeRequestCommand(authId, iv, key));
                        } else {
                            leDevice.getSetUpErrorCallback().generalError();
                        }
                    } catch (Exception e) {
                        leDevice.getSetUpErrorCallback().generalError();
                    }
                }
                break;
            case USER_I_O_CHALLENGE_RESPONSE:
                Log.d(LOG_TAG, noBondStates.toString());

                byte[] key_1;
                if (longTermKey != null) {
                    key_1 = longTermKey;
                } else {
                    key_1 = shortTermKey;
                }

                if (key_1 != null) {
                    lastReceivedData = message;
                    // Bytes 4 to 35 of the decrypted frame hold the 32-byte challenge, answered
                    // together with the serial number from the hardware id.
                    byte[] challenge = Arrays.copyOfRange(message, 4, 36);
                    //send challenge response as encrypted message
                    leDevice.write(AUTH_SERVICE, USER_INPUT_OUTPUT, generateChallengeResponseCommand(authId, challenge, Utils.hexStringToByteArray(StartApplication.getLock().getHardwareId()), iv, key_1));
                } else {
                    //try getting the long term key from the recent lock

                    try {
                        // Same fallback as the 0x09 step when no key is in memory.
                        byte[] key_2 = StartApplication.getLock().getLongTermKey();
                        if (key_2 != null) {
                            longTermKey = key_2;
                            isAlreadySetUp = true;
                            byte[] challenge = Arrays.copyOfRange(message, 4, 36);
                            //send challenge response as encrypted message
                            leDevice.write(AUTH_SERVICE,
                                    USER_INPUT_OUTPUT,
                                    generateChallengeResponseCommand(
                                            authId,
                                            challenge,
                                            Utils.hexStringToByteArray(StartApplication.getLock().getHardwareId()),
                                            iv,
                                            key_2));
                        } else {
                            leDevice.getSetUpErrorCallback().generalError();
                        }
                    } catch (Exception e) {
                        leDevice.getSetUpErrorCallback().generalError();
                    }
                }
                break;
            case USER_I_O_GET_LONG_TERM_KEY:
                Log.d(LOG_TAG, noBondStates.toString());

                Log.d(LOG_TAG, "decrypted message received");
                lastReceivedData = message;
                // The seed runs from byte 4 to two bytes before the length in byte 1, leaving out
                // the CRC. Example: length 38 gives bytes 4 to 35, 32 bytes.
                byte[] seed = Arrays.copyOfRange(message, 4, (message[1] & 0xFF) - 2);
                Log.d(LOG_TAG, "seed received");
                // From here on the long-term key is non-null, so later frames are encrypted and
                // decrypted with it rather than the short-term key.
                longTermKey = generateLongTermKey(seed);
                Log.d(LOG_TAG, "generated ltk");
                // The confirmation is already encrypted with the newly derived key.
                leDevice.write(AUTH_SERVICE, USER_INPUT_OUTPUT, generateLongTermKeyConfirmationCommand(authId, iv, longTermKey));
                break;
            case USER_I_O_PERSONAL_CODE:
                byte[] persCode = null;

                Log.d(LOG_TAG, noBondStates.toString());

                //0x63 marks a personal code that is not set
                if (message[4] != 0x63) {
                    // Bytes 4 to 6 hold the code; it is stored formatted, passed to the set-up
                    // connect listener if one is set, and the device is initialised.
                    persCode = Arrays.copyOfRange(message, 4, 7);
                    Log.d(LOG_TAG, "PERSONAL CODE ALREADY SET");
                    StartApplication.getLock().setPersCode(Utils.formatByteCode(persCode));
                    if (leDevice.getSetUpConnectListener() != null) {
                        leDevice.getSetUpConnectListener().onColorCodeSelected(Utils.formatByteCode(persCode));
                    }
                    leDevice.initDevice(StartApplication.getDevice());
                }

                // The connect listener hears success whether or not a code was already set.
                if (leDevice.getSetUpConnectListener() != null) {
                    leDevice.getSetUpConnectListener().onConnectSuccess(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends RESPONSE_DEVICE_SETTINGS with data 0x05 using the stored auth id and the field IV and
     * key; on a successful write leDevice's state listeners are stopped and the device
     * disconnected, on failure a toast is shown.
     */
    private void teachNewDevice() {
        leDevice.write(AUTH_SERVICE,
                USER_INPUT_OUTPUT,
                response(Utils.concat(android.util.Base64.decode(StartApplication.getLock().getAuthId(), 0), new byte[]{0x12}),
                        Commands.RESPONSE_DEVICE_SETTINGS,
                        new byte[]{0x05}),
                new LEDevice.Listener() {
                    @Override
                    public void onSuccess(ReadWriteListener.ReadWriteEvent result) {
                        leDevice.getLEDeviceState().stopAllListeners();
                        StartApplication.getDevice().disconnect();
                    }

                    @Override
                    public void onFailed(ReadWriteListener.Status status) {
                        Toast.makeText(StartApplication.getAppContext(),
                                StartApplication.getAppContext().getString(R.string.toast_key_fob_set_in_pairing_mode_failed),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }

    /**
     * Passes the lockstate's id, state and timestamp, converted with
     * Converters.zoneDateTimeToTimestamp, as extras to LocationService.
     */
    private void startLocationService(Lock.Lockstate lockstate) {
        final Intent i = new Intent(StartApplication.getAppContext(), LocationService.class);
        i.putExtra("LOCKSTATE_ID", lockstate.getId());
        i.putExtra("LOCKSTATE_STATE", lockstate.getState());
        i.putExtra("LOCKSTATE_TIME", Converters.zoneDateTimeToTimestamp(lockstate.getZdt()));
        // From API 26 the service is started as a foreground service, and from API 31 a refused
        // start is caught and logged so lock-state handling goes on; older versions use a plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= 31) { // Android 12 restricts starting foreground services from the background
                try {
                    StartApplication.getAppContext().startForegroundService(i);
                } catch (ForegroundServiceStartNotAllowedException e) {
                    Log.e(LOG_TAG, "Cannot start service as in foreground! Battery optimization not turned off by user or missing permission SYSTEM_ALERT_WINDOW", e);
                }
            } else {
                StartApplication.getAppContext().startForegroundService(i);
            }
        } else {
            StartApplication.getAppContext().startService(i);
        }
    }
}
