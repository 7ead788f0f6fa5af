/*
 * Shows the lock's warning, closing and opening sounds as switches and writes changes to the
 * connected lock over Bluetooth. Each switch change updates one of three flags, and getSoundmode
 * packs the three flags into one sound mode byte. That byte is written directly or, for NoBond
 * locks, wrapped by the NoBondManager. onSuccess and onNotifyStatus copy the confirmed mode into
 * the app-wide SoundSettings and Lock, and onStop saves the settings to the database. Listeners
 * are registered in onCreate, removed in onStop and registered again in onRestart.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sounds;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.ReadWriteListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.SnackbarHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SoundSettings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateSettingsSounds;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens to its own view, the Bluetooth device, the device's connection state and the NoBond
 * manager; the NoBond manager is registered only when the lock is NoBond.
 */
public class SettingsSoundsActivity extends BaseActivity implements SettingsSoundsViewMvc.Listener,LEDevice.Listener ,LEDeviceState.ConnectionStateListener, NoBondManager.Listener {

    private final static String LOG_TAG = SettingsSoundsActivity.class.getName();

    private SettingsSoundsViewMvc soundsViewMvc;
    /**
     * Read once in onCreate; setUI takes the initial switch positions from these stored flags, not
     * from the lock.
     */
    private SoundSettings soundSettings;
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Current switch states and the only input of getSoundmode, so every click handler sets its
     * flag before encoding; setUI resets them from the stored SoundSettings.
     */
    private boolean isWarningSoundOn, isClosingSoundOn, isOpeningSoundOn;
    /**
     * Read once in onCreate; setUI hides the sound options whose version threshold it does not
     * reach.
     */
    private int firmwareVersion;

    // Bluetooth / No Bond
    private LEDevice leDevice;
    /**
     * Stays null unless the lock is NoBond; each use sits behind an isNoBond check or a null
     * check.
     */
    private NoBondManager noBondManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        soundSettings = StartApplication.getSettings().getSoundSettings();
        firmwareVersion = StartApplication.getLock().getFirmwareVersion();


        // Bluetooth connection
        leDevice = LEDeviceImpl.getInstance();
        // First registration; onStop removes these registrations and onRestart adds them again.
        leDevice.registerListener(this);
        leDevice.getLEDeviceState().registerConnectionStateListener(this);

        // NoBond
        if (StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }

        // Inflated without a parent; its root becomes the content view only after setUI has filled
        // in the switches.
        soundsViewMvc = new SettingsSoundsViewMvcImpl(LayoutInflater.from(this),null);


        String lockName;
        // The nickname takes precedence; the plain lock name is shown only when no nickname is
        // set.
        if (StartApplication.getLock().getNickName() == null) {
            lockName = StartApplication.getLock().getName();
        } else {
            lockName = StartApplication.getLock().getNickName();
        }

        setToolbarText(getString(R.string.settings_sounds), lockName);

        // Set UI
        setUI();


        soundsViewMvc.registerListener(this);
        setContentView(soundsViewMvc.getRootView());

        /**
         * In case that the lock will be opened via the app and the connection was stopped
         * it is not possible to take parameters over BLE
         */
        if (StartApplication.getDevice() != null) {
            // An unauthenticated NoBond lock keeps the switches disabled until onNotifyStatus
            // reports AUTHENTICATION_SUCCESSFUL.
            if (StartApplication.getDevice() != null) {
                if (noBondManager!=null) {
                    if (!noBondManager.isAuthenticated()) {
                        disableSettings();
                    }
                }
            }

           // A device that exists but is not connected also disables the switches until
           // onConnected; with no device object neither check runs and the switches stay enabled.
           if(!StartApplication.getDevice().is(BleDeviceState.CONNECTED)){
               disableSettings();
           }
        }

        // Only turns the do-not-disturb display on; it is turned off by
        // onDeactivateDoNotDisturbModeClicked for bonded locks or by a WRITE_SUCCESS in
        // onNotifyStatus.
        if (StartApplication.getLock().isDoNotDisturbModeActivated()) {
            soundsViewMvc.setDoNotDisturbMode(true);
        }


    }

    /**
     * Copies the stored sound flags into the switch flags and the view, hiding options by firmware
     * version. It runs again after NoBond errors, which puts the switches back to the stored
     * state. The flags are read even when an option is hidden, so getSoundmode still encodes the
     * stored value for it.
     */
    private void setUI() {
        // Warning sound
        isWarningSoundOn = soundSettings.isWarningSound();
        isClosingSoundOn = soundSettings.isLockingSound();

        // Example: firmware 11 hides warning and closing; 12 to 14 show them but hide opening; 15
        // and above show all three.
        if (firmwareVersion < 12) {
            // Hide sounds
            soundsViewMvc.hideWarningAndClosingSound();
        } else {
            // Show config sounds
            soundsViewMvc.setSoundOptions(SoundOptions.WARNING, isWarningSoundOn);
            soundsViewMvc.setSoundOptions(SoundOptions.CLOSING, isClosingSoundOn);
        }


        isOpeningSoundOn = soundSettings.isUnlockingSound();

        if (firmwareVersion < 15) {
            // Hide opening sound
            soundsViewMvc.hideOpeningSound();
        } else {
            // Show opening sound
            soundsViewMvc.setSoundOptions(SoundOptions.OPENING, isOpeningSoundOn);

        }
    }

    /**
     * Disables every switch and shows a red not-connected snackbar; used both on disconnection and
     * for an unauthenticated NoBond lock.
     */
    private void disableSettings() {
        soundsViewMvc.disableSettings();
        SnackbarHelper.show(findViewById(R.id.container), getString(R.string.snackbar_settings_not_connected_text),
                getString(R.string.snackbar_hide), getResources().getColor(R.color.alarmRed));
    }

    /**
     * Called from onConnected and after NoBond authentication succeeds.
     */
    private void enableSettings(){
        soundsViewMvc.enableSettings();
    }

    /**
     * Alert dialog when the user deactivated the closing sound
     */
    private void showLockingSoundAlert() {

        // A plain info dialog with one OK button, shown every time the closing sound is switched
        // off.
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(getString(R.string.alert_dialog_lockable_sound_title),
                getString(R.string.alert_dialog_lockable_sound), getString(R.string.sb_ok), null,
                null, "LOCKING_SOUND_INFO", null);
        ShowDialogHelper.showDialog(alertDialogFragment, this, "TAG_LOCKING_SOUND_INFO");

    }

    /**
     * Encodes the current warning, closing and opening sound switches into the sound mode byte
     */
    private byte[] getSoundmode() {

        // Each of the eight on/off combinations maps to one value. For example, warning on,
        // closing on and opening off gives 0x00, and all three off gives 0x03. onSuccess and
        // onNotifyStatus decode the same values back into the three flags.
        if (isClosingSoundOn && !isOpeningSoundOn && isWarningSoundOn) {
            return new byte[]{0x00};
        } else if (!isClosingSoundOn && !isOpeningSoundOn && isWarningSoundOn) {
            return new byte[]{0x01};
        } else if (isClosingSoundOn && !isOpeningSoundOn && !isWarningSoundOn) {
            return new byte[]{0x02};
        } else if (!isClosingSoundOn && !isOpeningSoundOn && !isWarningSoundOn) {
            return new byte[]{0x03};
        } else if (!isClosingSoundOn && isOpeningSoundOn && !isWarningSoundOn) {
            return new byte[]{0x04};
        } else if (isClosingSoundOn && isOpeningSoundOn && !isWarningSoundOn) {
            return new byte[]{0x05};
        } else if (isClosingSoundOn && isOpeningSoundOn && isWarningSoundOn) {
            return new byte[]{0x06};
        } else {
            // Only combination left: warning on, closing off, opening on. onSuccess and
            // onNotifyStatus read it back as case 0x07.
            return new byte[]{0x07};
        }


    }

    /**
     * Restores the registrations that onStop removed; onCreate made them for the first start, so
     * this runs only after a stop.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        soundsViewMvc.registerListener(this);

        if (leDevice != null) {
            leDevice.registerListener(this);
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }

        if (noBondManager != null) {
            noBondManager.registerListener(this);
        }
    }

    /**
     * Saves the app-wide Settings to the database on every stop, whether or not a switch changed.
     * It then drops all listeners, so a stopped screen receives no view, device or NoBond
     * callbacks.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save changes to database
        new DbUpdateSettingsSounds().execute(new Settings[]{StartApplication.getSettings()});

        soundsViewMvc.unregisterListener(this);

        if (leDevice != null) {
            leDevice.unregisterListener(this);
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }

        if (noBondManager != null) {
            noBondManager.unregisterListener(this);
        }
    }


    /**
     * Returns to the settings menu
     */
    @Override
    public void onBackPressed() {
        // Besides the default back handling, opens the settings menu as a new activity and
        // finishes this one.
        super.onBackPressed();
        startActivity(new Intent(this, SettingsMenuActivity.class));
        finish();
    }

    // ################# Device Listener #################
    @Override
    public void onDisconnected(String macAddress) {
        // Any disconnect disables the switches and shows the not-connected snackbar.
        disableSettings();
    }

    @Override
    public void onConnected() {
        // Bonded locks enable at once; NoBond locks only when already authenticated, otherwise
        // they wait for AUTHENTICATION_SUCCESSFUL in onNotifyStatus.
        if (!StartApplication.getLock().isNoBond()) {
            enableSettings();
        } else {
            if (noBondManager.isAuthenticated()) {
                enableSettings();
            }
        }
    }

    // ################# Listeners Sound Settings #################

    /**
     * Callback when the warning sound was clicked
     */
    @Override
    public void onWarningSoundClicked(boolean checked) {
        // Set first so the encoded byte combines this click with the other two current switches.
        isWarningSoundOn = checked;

        if (StartApplication.getLock().isNoBond()) {
            // The NoBond path passes the mode byte to noBondManager.response, along with the
            // Base64-decoded auth id that has one extra byte appended. The result goes to
            // USER_INPUT_OUTPUT on the auth service. The stored settings change only when
            // onNotifyStatus reports WRITE_SUCCESS.
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                    noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(),Base64.DEFAULT), new byte[]{(byte) 0x12}), Commands.RESPONSE_SOUND_SETTINGS, getSoundmode()));
        } else {
            // Bonded locks take the raw mode byte on the TON characteristic; onSuccess decodes the
            // written byte into the stored settings.
            leDevice.write(Constants.SERVICE, Constants.TON, getSoundmode());
        }


    }

    /**
     * Callback when the locking sound was clicked
     */
    @Override
    public void onClosingSoundClicked(boolean checked) {
        isClosingSoundOn = checked;
        // When the user deactivated the closing sound, show an info dialog
        if (!checked) {
            // The info dialog appears before the write and regardless of whether the write
            // succeeds.
            showLockingSoundAlert();
        }

        // Same write path as onWarningSoundClicked.
        if (StartApplication.getLock().isNoBond()) {
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                    noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(),Base64.DEFAULT), new byte[]{(byte) 0x12}), Commands.RESPONSE_SOUND_SETTINGS, getSoundmode()));
        } else {
            leDevice.write(Constants.SERVICE, Constants.TON, getSoundmode());
        }

    }

    /**
     * Callback when the opening sound was clicked
     */
    @Override
    public void onOpeningSoundClicked(boolean checked) {
        // Same flag-then-write sequence as the other two switches.
        isOpeningSoundOn = checked;

        if (StartApplication.getLock().isNoBond()) {
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                    noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(),Base64.DEFAULT), new byte[]{(byte) 0x12}), Commands.RESPONSE_SOUND_SETTINGS, getSoundmode()));
        } else {
            leDevice.write(Constants.SERVICE, Constants.TON, getSoundmode());
        }

    }

    //================ Info Button ==================

    @Override
    public void onInfoWarningSoundClicked() {
        // Each info button opens a plain dialog holding only the matching help text.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_warning_sound_help));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onInfoClosingSoundClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_locking_sound_help));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onInfoOpeningSoundClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_unlocking_sound_help));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onDeactivateDoNotDisturbModeClicked() {

        // NoBond locks send the request through the manager and clear the display only on
        // WRITE_SUCCESS in onNotifyStatus; bonded locks clear the display at once, before the lock
        // answers.
        if (StartApplication.getLock().isNoBond()) {
            noBondManager.deactivateDoNotDisturbMode();
        } else {
            soundsViewMvc.setDoNotDisturbMode(false);
            leDevice.deactivateDoNotDisturbMode();
        }
    }

    // ################## Listener Device ##################

    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent) {

        // Toasts every successful write except to USER_INPUT_OUTPUT; NoBond writes go there and
        // get their toast in onNotifyStatus instead.
        if (readWriteEvent.charUuid() != Constants.USER_INPUT_OUTPUT) {
            ToastHelper.makeToast(SettingsSoundsActivity.this,
                    getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
        }


        // Only writes to TON, the bonded path, update the stored settings here, using the same
        // table as getSoundmode.
        if (readWriteEvent.charUuid() == Constants.TON) {
            SoundSettings soundSettings = StartApplication.getSettings().getSoundSettings();
            Lock lock = StartApplication.getLock();

            // A byte outside 0x00 to 0x07 matches no case and changes nothing.
            switch (readWriteEvent.data_byte()) {
                case 0x00:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(false);
                    break;
                case 0x01:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(false);
                    soundSettings.setUnlockingSound(false);
                    break;
                case 0x02:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(false);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(false);
                    break;
                case 0x03:
                    // Unlike the other cases, all sounds off neither clears the do-not-disturb
                    // flag nor changes the settings while do-not-disturb is active.
                    if(!lock.isDoNotDisturbModeActivated()) {
                        soundSettings.setSoundmode(readWriteEvent.data_int(true));
                        soundSettings.setWarningSound(false);
                        soundSettings.setLockingSound(false);
                        soundSettings.setUnlockingSound(false);
                    }
                    break;
                case 0x04:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(false);
                    soundSettings.setLockingSound(false);
                    soundSettings.setUnlockingSound(true);
                    break;
                case 0x05:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(false);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(true);
                    break;
                case 0x06:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(true);
                    break;
                case 0x07:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(false);
                    soundSettings.setUnlockingSound(true);
                    break;
            }



        }


    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        // NOT_CONNECTED gets the not-connected message and every other status gets a generic error
        // toast; the stored settings are not touched here.
        if (status == ReadWriteListener.Status.NOT_CONNECTED) {
            ToastHelper.makeToast(this, getString(R.string.snackbar_settings_not_connected_text), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        } else {
            ToastHelper.makeToast(SettingsSoundsActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        }
    }


    // ################## Listener No Bond ##################
    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers command, byte[] data) {

    }

    /**
     * Both notify callbacks are empty; NoBond results are handled only through onNotifyStatus.
     */
    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers command, byte[] data) {

    }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        // The status carries no mode, so the current switch flags are encoded again with
        // getSoundmode and stored as the accepted mode.
        if (status == NoBondStatus.WRITE_SUCCESS) {
            soundsViewMvc.setDoNotDisturbMode(false);
            ToastHelper.makeToast(this, getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);

            Lock lock = StartApplication.getLock();
            SoundSettings soundSettings = StartApplication.getSettings().getSoundSettings();
            // Same table as onSuccess, but the stored soundmode is the numeric case value; for
            // example, 0x05 stores 5.
            switch (getSoundmode()[0]) {
                case 0x00:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(0);
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(false);
                    break;
                case 0x01:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(1);
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(false);
                    soundSettings.setUnlockingSound(false);
                    break;
                case 0x02:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(2);
                    soundSettings.setWarningSound(false);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(false);
                    break;
                case 0x03:
                    // As in onSuccess, all sounds off changes nothing while do-not-disturb is
                    // active.
                    if(!lock.isDoNotDisturbModeActivated()) {
                        soundSettings.setSoundmode(3);
                        soundSettings.setWarningSound(false);
                        soundSettings.setLockingSound(false);
                        soundSettings.setUnlockingSound(false);
                    }
                    break;
                case 0x04:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(4);
                    soundSettings.setWarningSound(false);
                    soundSettings.setLockingSound(false);
                    soundSettings.setUnlockingSound(true);
                    break;
                case 0x05:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(5);
                    soundSettings.setWarningSound(false);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(true);
                    break;
                case 0x06:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(6);
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(true);
                    break;
                case 0x07:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(7);
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(false);
                    soundSettings.setUnlockingSound(true);
                    break;
            }


            // The backend upload runs only for GPS locks and uses the current user.
            if(lock.isGPS()) {
                uploadSoundSettings(lock, StartApplication.getUser_2());
            }

        } else if (status == NoBondStatus.ERROR_DND_IS_ACTIVE) {
            ToastHelper.makeToast(this, getString(R.string.toast_error_dnd_is_active), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);

            // Shows do-not-disturb as active; setUI then resets the switches from the unchanged
            // stored settings, which undoes the click.
            soundsViewMvc.setDoNotDisturbMode(true);

            // Update warning, close and open sound
            setUI();


            // Update lock to adjust the icon in lock detail screen
            leDevice.updateLock(true);
        } else if (status == NoBondStatus.ERROR_TIMEOUT) {
            ToastHelper.makeToast(this, getString(R.string.toast_error_time_out), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);

            // A timeout likewise resets the switches to the stored values.
            setUI();
        } else if (status == NoBondStatus.AUTHENTICATION_SUCCESSFUL) {
            // Re-enables the switches that onCreate disabled for an unauthenticated NoBond lock.
            enableSettings();
        }
    }

    /**
     * Helper method to update sound settings in the backend
     */
    private void uploadSoundSettings(Lock lock, User userFromServer) {
        // Sends the sound mode to the backend. The same sync object and attribute map are reused
        // for any retry.
        UseCaseSync useCaseSync = new UseCaseSync();

        Map attributes = new HashMap<>();
        // The value is the Byte from a fresh getSoundmode call, so it reflects the switches at
        // upload time.
        attributes.put("sound", getSoundmode()[0]);


        useCaseSync.registerListener(new UseCaseSync.Listener() {
            @Override
            public void onError(VolleyError error, int errorTries) {
                if(error instanceof AuthFailureError){
                    // Only auth failures retry, and only while errorTries is at most 2; other
                    // errors are dropped without feedback.
                    if(errorTries <=2){
                       // Get a new session
                        Session session = new Session();

                        // Requests a new session with the token saved under "TOKEN", or an empty
                        // string if none is saved; newSessionFetched repeats the same put.
                        session.getSession(SharedPreferencesManager.getInstance().load("TOKEN",""));

                        session.registerListener(new Session.Listener() {
                            @Override
                            public void newSessionFetched() {
                                useCaseSync.putSettings(lock, userFromServer, attributes);
                            }
                        });
                    }
                }
            }

            // Success callbacks are empty; nothing is shown when the upload succeeds.
            @Override
            public void onSettingsSynchronized() {

            }

            @Override
            public void onNickNameSynchronized() {

            }

            @Override
            public void onColorCodeSynchronized() {

            }
        });
        // First upload attempt; any retries happen inside onError.
        useCaseSync.putSettings(lock, userFromServer, attributes);
    }
}
