/*
 * Shows and edits the key fob settings of the current lock and copies the lock's answers into the
 * shared key fob model held by StartApplication. onCreate fills the switches from the stored
 * KeyFobSettings. It then asks the lock for KeyFob Plus data, either by a plain characteristic
 * read or, for NoBond locks, by a request written to the auth service whose answer arrives in
 * onNotifyUserInputOutput. Toggles in the view call back here and are written to the lock as
 * single bytes, with results coming back through onSuccess or onFailed. onStop saves the model to
 * the database and removes every listener, which onRestart adds back.
 */
package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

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
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.firmwareupdate.FirmwareUpdateDialogFragment;
import de.talrolor.haveltec.ilockit.screens.paring.PairNewDeviceDialogFragment;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateKeyFob;

public class SettingsKeyFobActivity extends BaseActivity implements
        SettingsKeyFobViewMvc.Listener, LEDeviceState.ConnectionStateListener, LEDevice.Listener, NoBondManager.Listener {

    private static final String LOG_TAG = SettingsKeyFobActivity.class.getCanonicalName();

    /**
     * Counts the interval spinner callbacks; it is raised before each check in
     * onAutomaticReconnectIntervallChanged.
     */
    private int spCheck = 0;

    private SharedPreferencesManager sharedPreferencesManager;

    private SettingsKeyFobViewMvc keyFobViewMvc;

    /**
     * The lock's firmware version, read once in onCreate; KeyFob Classic controls are shown only
     * when it is 20 or higher.
     */
    private int firmwareVersion;

    /**
     * Local copies of the three classic toggles. The opening and closing handlers combine their
     * own new value with the other's stored value to pick the byte they write, so these must match
     * what the view shows.
     */
    private boolean isKeyFobAutoMode;
    private boolean isKeyFobAutoOpen;
    private boolean isKeyFobAutoClose;

    /**
     * Set only by the NoBond branch of onFirmwareUpdateClicked. Once set, every later
     * KEY_FOB_PLUS_INFORMATIONS reply also opens the firmware update dialog; the request sent from
     * onCreate leaves it false, so that reply only fills in the settings.
     */
    private boolean isOnFirmwareUpdateClicked = false;

    private KeyFobSettings keyFobSettings;

    private LEDevice leDevice;

    /**
     * Stays null unless the lock is NoBond at onCreate, which is why the lifecycle methods
     * null-check it.
     */
    private NoBondManager noBondManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        firmwareVersion = StartApplication.getLock().getFirmwareVersion();

        keyFobSettings = StartApplication.getKeyFob().getKeyFobSettings();

        isKeyFobAutoMode = keyFobSettings.isKeyFobAutomode();
        isKeyFobAutoOpen = keyFobSettings.isKeyFobAutoOpen();
        isKeyFobAutoClose = keyFobSettings.isKeyFobAutoClose();

        // The read in onCreate passes no listener of its own, so its result is handled by this
        // activity's onSuccess and onFailed.
        leDevice = LEDeviceImpl.getInstance();
        leDevice.registerListener(this);
        leDevice.getLEDeviceState().registerConnectionStateListener(this);

        if (StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }

        // The view is built without a parent and only becomes the content view further down.
        keyFobViewMvc = new SettingsKeyFobViewMvcImpl(LayoutInflater.from(this), null);

        // Take nickname (or else name) of lock and hand it to the toolbar text
        String logName = StartApplication.getLock().getNickName();
        if(logName == null) {
            logName = StartApplication.getLock().getName();
        }

        setToolbarText(getString(R.string.settings_key_fob), logName);

        // Preselects the spinner with the stored reconnect interval.
        keyFobViewMvc.setAutomaticReconnectSpinnerAdapter(keyFobSettings.getKeyFobReconnectInterval());

        keyFobViewMvc.setKeyFobClassicOptions(KeyFobClassicOptions.AUTOMATIC_RECONNECT, isKeyFobAutoMode);
        keyFobViewMvc.setKeyFobClassicOptions(KeyFobClassicOptions.AUTOMATIC_OPENING, isKeyFobAutoOpen);
        keyFobViewMvc.setKeyFobClassicOptions(KeyFobClassicOptions.AUTOMATIC_CLOSING, isKeyFobAutoClose);

        keyFobViewMvc.registerListener(this);

        // For an I LOCK IT Plus, request the data of the KeyFob Plus
        if (StartApplication.getLock().isILockITPlus()) {
            if (StartApplication.getLock().isNoBond()) {
                // The Base64 auth id is decoded and the byte 18 is appended. noBondManager.request
                // wraps it as a REQUEST_KEY_FOB_PLUS_INFO command written to USER_INPUT_OUTPUT,
                // and the answer comes asynchronously through onNotifyUserInputOutput, not
                // onSuccess.
                byte[] userId = android.util.Base64.decode(StartApplication.getLock().getAuthId(), android.util.Base64.DEFAULT);
                userId = Utils.concat(userId, new byte[]{18});
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                        noBondManager.request(userId, Commands.REQUEST_KEY_FOB_PLUS_INFO));
            } else {
                // The answer is handled in onSuccess under KEY_FOB_PLUS_SERIE_FW, where a data
                // byte of 0 means no KeyFob Plus is present.
                leDevice.read(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_PLUS_SERIE_FW);
            }
        } else {
            // A lock that is not an I LOCK IT Plus has nothing to load, so the progress indicator
            // is hidden at once.
            keyFobViewMvc.hideProgress();
        }

        // This must come before the disableSettings calls below, because those anchor their
        // snackbar with findViewById(R.id.container).
        setContentView(keyFobViewMvc.getRootView());

        // Each of the two checks may call disableSettings, so when both hold the snackbar is shown
        // twice.
        if(StartApplication.getDevice() != null) {
            if(noBondManager != null && !noBondManager.isAuthenticated()) {
                disableSettings();
            }

            if(!StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                disableSettings();
            }
        }

        // KeyFob Classic is only available from firmware version 20 or higher
        if (firmwareVersion >= 20) {
            // Does the lock have any KeyFob ?
            if (!StartApplication.getKeyFob().isKeyFobSetUp()) {
                hide();
            }
        } else {
            hide();
        }

        // if Automode is false than Auto Open and Auto Close options must not be shown
        if (!keyFobSettings.isKeyFobAutomode()) {
            hideAutoMode();
        }
    }

    /**
     * The parameter shadows the firmwareVersion field; the byte is widened to int for the view.
     */
    private void showKeyFobPlusSettings(int serialNum, byte firmwareVersion) {
        keyFobViewMvc.showKeyFobPlusSettings(serialNum, firmwareVersion);
    }

    private void hideAutoMode() {
        keyFobViewMvc.hideAutomticReconnect();
    }

    private void showAutoMode() {
        keyFobViewMvc.showAutomaticReconnect();
    }

    private void hide() {
        keyFobViewMvc.hide();
    }

    /**
     * Greys out the controls and shows a red snackbar. It needs the content view already set for
     * R.id.container to be found.
     */
    private void disableSettings() {
        keyFobViewMvc.disableSettings();
        SnackbarHelper.show(
                findViewById(R.id.container),
                getString(R.string.snackbar_settings_not_connected_text),
                getString(R.string.snackbar_hide),
                getResources().getColor(R.color.alarmRed));
    }

    /**
     * Shown when the lock reports that no KeyFob Plus is connected (data byte 0).
     */
    private void showHSPlusSnackbarInfo() {
        SnackbarHelper.show(
                findViewById(R.id.container),
                getString(R.string.snackbar_hs_plus_info),
                getString(R.string.snackbar_hide),
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent));
    }

    private void enableSettings() {
        keyFobViewMvc.enableSettings();
    }

    /**
     * onCreate does not run again after a restart, so the registrations removed in onStop are
     * restored here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        keyFobViewMvc.registerListener(this);

        if(leDevice != null) {
            leDevice.registerListener(this);
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }

        if(noBondManager != null) {
            noBondManager.registerListener(this);
        }
    }

    @Override
    protected  void onStop() {
        super.onStop();

        // Write the current KeyFob data to the db
        DbUpdateKeyFob dbUpdateKeyFob = new DbUpdateKeyFob();
        // Saves the shared KeyFob through DbUpdateKeyFob, including any values onSuccess stored
        // from the lock's replies.
        dbUpdateKeyFob.execute(StartApplication.getKeyFob());

        keyFobViewMvc.unregisterListener(this);

        if(leDevice != null) {
            leDevice.unregisterListener(this);
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }

        if(noBondManager != null) {
            noBondManager.unregisterListener(this);
        }
    }

    /**
     * After the default handling finishes this screen, the settings menu is started explicitly and
     * finish is called again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        startActivity(new Intent(this, SettingsMenuActivity.class));
        finish();
    }

    @Override
    public void onDisconnected(String macAddress) {
        disableSettings();
    }

    /**
     * A NoBond lock stays disabled until it is authenticated. If it is not yet, enabling is left
     * to onNotifyStatus on AUTHENTICATION_SUCCESSFUL.
     */
    @Override
    public void onConnected() {
        if(!StartApplication.getLock().isNoBond()) {
            enableSettings();
        } else {
            if(noBondManager.isAuthenticated()) {
                enableSettings();
            }
        }
    }

    /**
     * Writes 3 when checked and 1 when unchecked. Per the switch in onSuccess, 1 means set up with
     * all automatic modes off and 3 means auto mode without auto open or close. Switching on
     * therefore does not restore earlier open or close choices.
     */
    @Override
    public void onAutomaticReconnectClicked(boolean isChecked) {
        isKeyFobAutoMode = isChecked;

        if(isChecked) {
            showAutoMode();
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[] {3});
        } else {
            hideAutoMode();
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[] {1});
        }
    }

    /**
     * Picks the byte from the new open value and the stored close value: both give 15, close only
     * 11, open only 7, neither 3. For example, if close is on and the user unchecks open, 11 is
     * written. All four values keep auto mode on, matching the decoding in onSuccess.
     */
    @Override
    public void onAutomaticOpeningClicked(boolean isChecked) {
        isKeyFobAutoOpen = isChecked;

        if(isChecked && isKeyFobAutoClose) {
            leDevice.write(Constants.KEY_FOB_SERVICE,
                    Constants.KEY_FOB_AUTO_MODE, new byte[] {15});
        } else if(!isChecked && isKeyFobAutoClose) {
            leDevice.write(Constants.KEY_FOB_SERVICE,
                    Constants.KEY_FOB_AUTO_MODE, new byte[] {11});
        } else if(isChecked && !isKeyFobAutoClose) {
            leDevice.write(Constants.KEY_FOB_SERVICE,
                    Constants.KEY_FOB_AUTO_MODE, new byte[] {7});
        } else {
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[] {3});
        }
    }

    /**
     * Uses the same mapping as onAutomaticOpeningClicked with the roles swapped. For example, if
     * open is on and close is unchecked, 7 is written.
     */
    @Override
    public void onAutomaticClosingClicked(boolean isChecked) {
        isKeyFobAutoClose = isChecked;

        if(isKeyFobAutoOpen && isChecked) {
            leDevice.write(Constants.KEY_FOB_SERVICE,
                    Constants.KEY_FOB_AUTO_MODE, new byte[] {15});
        } else if(!isKeyFobAutoOpen && isChecked) {
            leDevice.write(Constants.KEY_FOB_SERVICE,
                    Constants.KEY_FOB_AUTO_MODE, new byte[] {11});
        } else if(isKeyFobAutoOpen && !isChecked) {
            leDevice.write(Constants.KEY_FOB_SERVICE,
                    Constants.KEY_FOB_AUTO_MODE, new byte[] {7});
        } else {
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[] {3});
        }
    }

    /**
     * The spinner position is sent as the single interval byte, so position 2 writes {2}. The
     * stored interval changes only when onSuccess receives the KEY_FOB_RECONNECT_INTERVAL result.
     */
    @Override
    public void onAutomaticReconnectIntervallChanged(int position) {
        spCheck++;
        if(spCheck >= 1) {
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_RECONNECT_INTERVAL, new byte[] {(byte) position});
        }
    }

    @Override
    public void onInfoAutomaticReconnectClicked() {
        // Shows the auto mode help text in a plain dialog with no buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_key_fob_auto_mode_help));
        builder.create().show();
    }

    @Override
    public void onInfoAutomaticReconnectIntervallClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_key_fob_reconnect_interval_help));
        builder.create().show();
    }

    @Override
    public void onPairNewKeyFobClicked() {
        // Opens the pairing dialog under the tag TAG_TEACH_NEW_DEVICE.
        PairNewDeviceDialogFragment fragment = new PairNewDeviceDialogFragment();
        ShowDialogHelper.showDialog(fragment, this, "TAG_TEACH_NEW_DEVICE");
    }

    @Override
    public void onFirmwareUpdateClicked() {
        // On NoBond locks this sets the flag and sends the same info request as onCreate, and the
        // dialog is opened from onNotifyUserInputOutput. Otherwise a read with its own listener is
        // used, so its result skips this activity's onSuccess and opens the dialog directly.
        if (StartApplication.getLock().isNoBond()) {
            isOnFirmwareUpdateClicked = true;
            byte[] userId = android.util.Base64.decode(StartApplication.getLock().getAuthId(), android.util.Base64.DEFAULT);
            userId = Utils.concat(userId, new byte[]{18});
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                    noBondManager.request(userId, Commands.REQUEST_KEY_FOB_PLUS_INFO));
        } else {
            leDevice.read(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_PLUS_SERIE_FW, new LEDevice.Listener() {
                @Override
                public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent) {
                    // A first data byte of 0 means no KeyFob Plus answered, so an error toast is
                    // shown instead of the dialog.
                    if(readWriteEvent.data_byte() == 0) {
                        ToastHelper.makeToast(
                                SettingsKeyFobActivity.this,
                                getString(R.string.toast_key_fob_plus_not_connected_error),
                                Toast.LENGTH_LONG,
                                R.layout.custom_toast_error,
                                R.id.custom_toast_container);
                    } else {
                        KeyFob keyFob = getKeyFob(readWriteEvent.data());

                        FirmwareUpdateDialogFragment fragment = FirmwareUpdateDialogFragment.newInstance(
                                true, keyFob.isKeyFobCH(), keyFob.getSerialNumber(), keyFob.getFirmwareVersion());

                        ShowDialogHelper.showDialog(fragment, SettingsKeyFobActivity.this, "TAG_FIRMWARE_UPDATE");
                    }
                }

                @Override
                public void onFailed(ReadWriteListener.Status status) {
                    // Show Error Toast because some error occurred
                    ToastHelper.makeToast(
                            SettingsKeyFobActivity.this,
                            getString(R.string.toast_some_error_occurred),
                            Toast.LENGTH_LONG,
                            R.layout.custom_toast_error,
                            R.id.custom_toast_container);
                }
            });
        }
    }

    /**
     * Decodes four bytes: a 16-bit little-endian number, a marker or third serial byte, and a
     * firmware byte. Example with bytes 34 12 F3 05: number = 0x34 + (0x12 << 8) = 4660, the third
     * byte is 0xF3, so the serial is 4660, firmware is 5 and the flag is true. With 34 12 01 05
     * the serial is 4660 + (1 << 16) = 70196 and the flag is false.
     */
    private KeyFob getKeyFob(byte[] data) {
        int blueLight;

        // NoBond replies carry a status byte at data[0], checked in onNotifyUserInputOutput, so
        // the fields start at data[1]; bonded reads start at data[0]. The array must therefore
        // hold at least five or four bytes.
        byte snByte0 = StartApplication.getLock().isNoBond() ? data[1] : data[0];
        byte snByte1 = StartApplication.getLock().isNoBond() ? data[2] : data[1];
        byte snByte2 = StartApplication.getLock().isNoBond() ? data[3] : data[2];
        byte snByte3 = StartApplication.getLock().isNoBond() ? data[4] : data[3];

        int number = (snByte0 & 0xFF) + ((snByte1 & 0xFF) << 8);

        if (snByte2 == (byte) 0xF3) {
            blueLight = number;
            return new KeyFob(blueLight, snByte3, true);
        } else {
            blueLight = number + ((snByte2 & 0xFF) << 16);
            return new KeyFob(blueLight, snByte3, false);
        }
    }

    /**
     * Dispatches on the characteristic of the result. Each handled branch also sets the KeyFob id
     * to the lock id, so the later database save is tied to this lock.
     */
    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent) {
        if(readWriteEvent.charUuid() == Constants.KEY_FOB_AUTO_MODE) {
            // Auto mode values not listed (anything other than 0, 1, 3, 7, 11 or 15) leave the
            // model unchanged; 0 marks the key fob as not set up.
            switch (readWriteEvent.data_byte()) {
                case 0 :
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(false);
                    break;
                case 1 :
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(false);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(false);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(false);
                    break;
                case 3 :
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(false);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(false);
                    break;
                case 7 :
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(false);
                    break;
                case 11 :
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(false);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(true);
                    break;
                case 15 :
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(true);
                    break;
            }
        } else if(readWriteEvent.charUuid() == Constants.KEY_FOB_RECONNECT_INTERVAL) {
            StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
            // The interval is decoded with data_int(true) and stored without touching the view.
            StartApplication.getKeyFob().getKeyFobSettings().setKeyFobReconnectInterval(readWriteEvent.data_int(true));
        } else if(readWriteEvent.charUuid() == Constants.KEY_FOB_PLUS_SERIE_FW) {
            // Hides the progress indicator in both branches, so the loading state ends whether or
            // not a KeyFob Plus is present.
            if(readWriteEvent.data_byte() == 0) {
                showHSPlusSnackbarInfo();
                keyFobViewMvc.hideProgress();
            } else {
                KeyFob keyFob = getKeyFob(readWriteEvent.data());

                keyFobViewMvc.hideProgress();
                showKeyFobPlusSettings(keyFob.getSerialNumber(), keyFob.getFirmwareVersion());
            }
        }
    }

    /**
     * NOT_CONNECTED gets the not-connected text and every other status the generic error. The
     * progress indicator is hidden either way, so a failed onCreate read does not leave it
     * spinning.
     */
    @Override
    public void onFailed(ReadWriteListener.Status status) {
        if(status == ReadWriteListener.Status.NOT_CONNECTED) {
            ToastHelper.makeToast(
                    SettingsKeyFobActivity.this,
                    getString(R.string.snackbar_settings_not_connected_text),
                    Toast.LENGTH_LONG,
                    R.layout.custom_toast_error,
                    R.id.custom_toast_container);
        } else {
            ToastHelper.makeToast(
                    SettingsKeyFobActivity.this,
                    getString(R.string.toast_some_error_occurred),
                    Toast.LENGTH_LONG, R.layout.custom_toast_error,
                    R.id.custom_toast_container);
        }

        keyFobViewMvc.hideProgress();
    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers noBondCommandNumbers, byte[] data) {
        if(noBondCommandNumbers == NoBondCommandNumbers.KEY_FOB_PLUS_INFORMATIONS) {
            // A status byte of 1 carries info data and 0 means no KeyFob Plus; any other value is
            // ignored and the progress indicator stays visible.
            if(data[0] == 1) {
                //Info Data
                keyFobViewMvc.hideProgress();
                KeyFob keyFob = getKeyFob(data);
                showKeyFobPlusSettings(keyFob.getSerialNumber(), keyFob.getFirmwareVersion());

                if (isOnFirmwareUpdateClicked) {
                    FirmwareUpdateDialogFragment fragment = FirmwareUpdateDialogFragment.newInstance(
                            true, keyFob.isKeyFobCH(), keyFob.getSerialNumber(), keyFob.getFirmwareVersion());

                    ShowDialogHelper.showDialog(fragment, this, "TAG_FIRMWARE_UPDATE");
                }
            } else if(data[0] == 0) {
                showHSPlusSnackbarInfo();
                keyFobViewMvc.hideProgress();
            }
        }
    }

    @Override
    public void onNotifyStatus(NoBondStatus noBondStatus) {
        // Only a successful authentication is acted on; other statuses leave the settings as they
        // are.
        if(noBondStatus == NoBondStatus.AUTHENTICATION_SUCCESSFUL) {
            enableSettings();
        }
    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers noBondCommandNumbers, byte[] data) {
        // nothing to do here
    }
}
