/*
 * Lets the user create, change, share or disable the lock's sharing code and open device pairing,
 * sending the requests to the lock over Bluetooth. Button presses arrive from the view through the
 * Listener callbacks, and generateCode or onDisableCodeClicked write to the lock. Answers come
 * back as onSuccess/onFailed write results for bonded locks or through onNotifyStatus for no-bond
 * locks. On confirmation the code is stored on the shared lock object and saved to the database,
 * with the string "NULL" marking a disabled code. Listeners are registered in onCreate, removed in
 * onStop and added again in onRestart, and settings stay disabled while the lock is not connected
 * or, for no-bond locks, not authenticated.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sharing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.model.LatLng;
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
import de.talrolor.haveltec.ilockit.screens.paring.PairNewDeviceDialogFragment;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

import java.util.Locale;

public class SettingsSharingActivity extends BaseActivity implements SettingsSharingViewMvc.Listener, LEDeviceState.ConnectionStateListener,
        LEDevice.Listener, NoBondManager.Listener {

    private static final String LOG_TAG = SettingsSharingActivity.class.getCanonicalName();

    /**
     * Code last written to the lock by generateCode; onNotifyStatus treats a non-null value as a
     * pending creation to confirm, and onDisableCodeClicked clears it.
     */
    private byte[] sendCode;
    private int firmwareVersion;
    /**
     * Set only on the no-bond disable path so the next WRITE_SUCCESS is reported as a disabled
     * code; it stays set until a create or change clears it.
     */
    private boolean isShareCodeDeactivated = false;
    private SharedPreferencesManager sharedPreferencesManager;

    private SettingsSharingViewMvc sharingViewMvc;
    private LEDevice leDevice;
    private NoBondManager noBondManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        firmwareVersion = StartApplication.getLock().getFirmwareVersion();
        leDevice = LEDeviceImpl.getInstance();
        leDevice.registerListener(this);
        leDevice.getLEDeviceState().registerConnectionStateListener(this);
        // The no-bond manager is obtained only for no-bond locks, so later uses are guarded by a
        // null check or by isNoBond().
        if (StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }

        sharingViewMvc = new SettingsSharingViewMvcImpl(LayoutInflater.from(this), null);

        String lockName = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.settings_sharing), lockName);
        sharingViewMvc.registerListener(this);
        setContentView(sharingViewMvc.getRootView());

        // Pairing a new device needs firmware version 15 or later
        if (firmwareVersion < 15) {
            sharingViewMvc.setBtnParNewDeviceVisibility(View.GONE);
        }

        try {
            // A share code containing "NULL" means sharing is off, so the options are shown only
            // for other values and the stored code is displayed through setCode(null); a null code
            // throws here and the catch falls back to options off.
            toggleSharingOptions(!StartApplication.getLock().getShareCode().contains("NULL"));
            if (!StartApplication.getLock().getShareCode().contains("NULL")) {
                setCode(null);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            // set share code options
            toggleSharingOptions(false);
        }

        // With no current device nothing is disabled here; otherwise settings are locked when a
        // no-bond lock is not yet authenticated or the device is not connected, and onConnected or
        // AUTHENTICATION_SUCCESSFUL re-enables them.
        if (StartApplication.getDevice() != null) {
            if (noBondManager != null && !noBondManager.isAuthenticated()) {
                disableSettings();
            }
            if (!StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                disableSettings();
            }
        }
    }

    private void toggleSharingOptions(boolean b) {
        Log.d(LOG_TAG, "toggleSharingOptions: " + b);
        sharingViewMvc.toggleSharingOptions(b);
    }

    /**
     * Besides disabling the view, shows a red snackbar on the container saying the lock is not
     * connected; this also runs on every disconnect.
     */
    private void disableSettings() {
        sharingViewMvc.disableSettings();
        ConstraintLayout rl = this.findViewById(R.id.container);
        SnackbarHelper.show(rl, getString(R.string.snackbar_settings_not_connected_text), getString(R.string.snackbar_hide), getResources().getColor(R.color.alarmRed));
    }

    private void enableSettings() {
        sharingViewMvc.enableSettings();
    }

    /**
     * Builds a plain-text message from the stored code and the last saved position and hands it to
     * a share chooser.
     */
    private void shareCode() {
        String sharingCode = StartApplication.getLock().getShareCode();
        StringBuilder colorString = new StringBuilder("");
        // Each digit becomes a color word, German when the device language is "de" and English
        // otherwise, and other characters are skipped; for example "012" in English gives " GREEN
        // BLUE  RED ".
        for (int i = 0; i < sharingCode.length(); i++) {
            if (sharingCode.charAt(i) == '0') {
                if (Locale.getDefault().getLanguage().equals("de")) {
                    colorString.append(" GRÜN ");
                } else {
                    colorString.append(" GREEN ");
                }
            } else if (sharingCode.charAt(i) == '1') {
                if (Locale.getDefault().getLanguage().equals("de")) {
                    colorString.append(" BLAU ");
                } else {
                    colorString.append(" BLUE ");
                }
            } else if (sharingCode.charAt(i) == '2') {
                if (Locale.getDefault().getLanguage().equals("de")) {
                    colorString.append(" ROT ");
                } else {
                    colorString.append(" RED ");
                }
            }
        }
        LatLng latLng = sharedPreferencesManager.loadGPS();
        // The position comes from the last coordinates saved in preferences, not from a fresh
        // location fix.
        String lastKnownVehicleLocation = "http://maps.google.com/maps?saddr=" + latLng.latitude + "," + latLng.longitude;
        String shareBody = getResources().getString(R.string.settings_share_code) + colorString.toString() + "\n" + lastKnownVehicleLocation;

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        // The chooser lets the user pick any app that accepts plain text.
        SettingsSharingActivity.this.startActivity(Intent.createChooser(sharingIntent, getString(R.string.settings_share)));
    }

    /**
     * Generates a random code and writes it to the lock; the outcome arrives later through
     * onSuccess or onFailed for bonded locks or onNotifyStatus for no-bond locks.
     */
    private void generateCode() {
        byte rand[];
        rand = new byte[6];
        for (int i = 0; i < 6; i++) {
            // Six random digits are drawn, and the lines below pair them into three bytes.
            rand[i] = (byte) Utils.getRandomNumberInRange(0, 2);
        }

        // Each pair of digits is joined as decimal text and parsed, so digits 2 and 1 give 21, and
        // digits 0 and 2 give 2.
        byte codeRed = Byte.parseByte(rand[0] + "" + rand[1]);
        byte codeGreen = Byte.parseByte(rand[2] + "" + rand[3]);
        byte codeBlue = Byte.parseByte(rand[4] + "" + rand[5]);
        Log.d("CODE_COLOR", "" + rand[0] + rand[1] + rand[2] + rand[3] + rand[4] + rand[5]);
        Log.d("COLOR", codeRed + "-" + codeGreen + "-" + codeBlue);

        // Writing a code needs firmware 20 or later; on older firmware the progress is hidden, a
        // toast asks for a firmware download, and nothing is written.
        if (firmwareVersion >= 20) {
            Log.d("CODE", "generateCode: " + codeRed + " " + codeGreen + " " + codeBlue);
            sendCode = new byte[] { codeRed, codeGreen, codeBlue };
            // No-bond locks get the code wrapped by the no-bond manager's response() together with
            // the decoded auth id and a one-byte challenge, sent on the auth service's user
            // input/output characteristic; bonded locks get the three raw bytes on the share-code
            // characteristic.
            if (StartApplication.getLock().isNoBond()) {
                byte[] commandNumber = Commands.RESPONSE_SHARE_CODE;
                byte[] authId = Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT);
                byte[] challenge = new byte[] { (byte) 0x12 };
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(authId, challenge), commandNumber, sendCode));
            } else {
                leDevice.write(Constants.SERVICE, Constants.SHARE_CODE, sendCode);
            }
        } else {
            sharingViewMvc.hideProgress();
            ToastHelper.makeToast(this, getString(R.string.firmware_need_download), Toast.LENGTH_LONG, R.layout.custom_toast_warning, R.id.custom_toast_container);
        }
        Log.d("RANDOM NUM", "generateCode");
    }

    /**
     * A null argument only refreshes the view from the code already stored on the lock; a non-null
     * code is first formatted and stored, then shown.
     */
    public void setCode(byte[] code) {
        if (code != null) {
            String formatByteCode = Utils.formatByteCode(code);
            StartApplication.getLock().setShareCode(formatByteCode);
        }

        sharingViewMvc.setSharingCode(StartApplication.getLock().getShareCode());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Listeners removed in onStop are added back here, because onCreate does not run again
        // when a stopped activity returns to the foreground.
        sharingViewMvc.registerListener(this);
        if (leDevice != null) {
            leDevice.registerListener(this);
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }
        if (noBondManager != null) {
            noBondManager.registerListener(this);
    }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here stops the shared device and no-bond manager instances from calling
        // back into a stopped activity.
        sharingViewMvc.unregisterListener(this);
        if (leDevice != null) {
            leDevice.unregisterListener(this);
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }
        if (noBondManager != null) {
            noBondManager.unregisterListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, SettingsMenuActivity.class));
        finish();
    }

    // Connectionlistener
    @Override
    public void onDisconnected(String mac) {
        disableSettings();
    }

    @Override
    public void onConnected() {
        // Bonded locks are enabled as soon as they connect; no-bond locks also need
        // authentication, otherwise enabling waits for AUTHENTICATION_SUCCESSFUL in
        // onNotifyStatus.
        if (!StartApplication.getLock().isNoBond()) {
            enableSettings();
        } else {
            if (noBondManager.isAuthenticated()) {
                enableSettings();
            }
        }
    }

    /**
     * Unlike onChangeCodeClicked, no progress message is shown before the code is generated.
     */
    @Override
    public void onCreateCodeClicked() {
        // Clearing the flag makes a later WRITE_SUCCESS count as a created code rather than a
        // disabled one.
        isShareCodeDeactivated = false;
        generateCode();
    }

    @Override
    public void onShareCodeClicked() {
        shareCode();
    }

    @Override
    public void onChangeCodeClicked() {
        sharingViewMvc.showProgress(getString(R.string.settings_sharing_generating));
        isShareCodeDeactivated = false;
        generateCode();
    }

    @Override
    public void onDisableCodeClicked() {
        // V2
        if (StartApplication.getLock().isNoBond()) {
            // For no-bond locks the disable request is a response() wrapping three 0xFF bytes, and
            // the flag marks the next WRITE_SUCCESS as a disable; bonded locks get a single byte
            // on the others characteristic, and onSuccess matches that same byte to confirm.
            byte[] commandNumber = Commands.RESPONSE_SHARE_CODE;
            byte[] authId = Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT);
            byte[] challenge = new byte[] { (byte) 0x12 };
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(authId, challenge), commandNumber, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
            isShareCodeDeactivated = true;
        } else {
            leDevice.write(Constants.SERVICE, Constants.OTHERS, new byte[]{(byte) 0x03});
        }
        // The code is cleared locally at once, while the "NULL" marker and database save follow
        // only when the lock confirms; clearing sendCode keeps onNotifyStatus from reporting a
        // created code.
        StartApplication.getLock().setShareCode("");
        sendCode = null;
    }

    @Override
    public void onPairNewDeviceClicked() {
        PairNewDeviceDialogFragment pairNewDeviceDialog = new PairNewDeviceDialogFragment();
        ShowDialogHelper.showDialog(pairNewDeviceDialog, this, "TAG_TEACH_NEW_DEVICE");
    }

    @Override
    public void onInfoSharingCodeClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_sharing_help));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Used by both confirmation paths: hides progress, shows the sharing options, stores and
     * displays the code, and shows a toast.
     */
    @Override
    public void onSharingCodeV2CreateSuccess(byte[] code) {
        sharingViewMvc.hideProgress();
        sharingViewMvc.toggleSharingOptions(true);
        setCode(code);
        ToastHelper.makeToast(SettingsSharingActivity.this, getString(R.string.toast_code_generated), Toast.LENGTH_LONG, R.layout.custom_toast_save, R.id.custom_toast_container);
    }

    @Override
    public void onSharingCodeDisabledSuccess() {
        ToastHelper.makeToast(SettingsSharingActivity.this, getString(R.string.toast_code_deactivatet), Toast.LENGTH_LONG, R.layout.custom_toast_info, R.id.custom_toast_container);
        sharingViewMvc.toggleSharingOptions(false);
    }

    @Override
    public void onSharingCodeV2CreateFailed() {
        ToastHelper.makeToast(SettingsSharingActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
    }

    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent) {
        // A result on the share-code characteristic carries the code the lock wrote back; it is
        // shown, stored on the lock object and saved to the database in the background.
        if (readWriteEvent.charUuid() == Constants.SHARE_CODE) {
            //Receive new share code
            byte[] shareCode = readWriteEvent.data();
            onSharingCodeV2CreateSuccess(shareCode);
            String formatByteCode = Utils.formatByteCode(shareCode);
            StartApplication.getLock().setShareCode(formatByteCode);
            new DbUpdateLock().execute(StartApplication.getLock());
        } else if (readWriteEvent.charUuid() == Constants.OTHERS && readWriteEvent.data_byte() == (byte) 0x03) {
            //disabled share code
            onSharingCodeDisabledSuccess();
            // Matching the disable byte on the others characteristic confirms the disable, so the
            // "NULL" marker is stored and saved.
            StartApplication.getLock().setShareCode("NULL");
            new DbUpdateLock().execute(StartApplication.getLock());
        }
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        // Any failed write hides progress; a not-connected status gets its own toast, and every
        // other status is reported as a failed creation, failed disables included.
        sharingViewMvc.hideProgress();
        if (status == ReadWriteListener.Status.NOT_CONNECTED) {
            ToastHelper.makeToast(SettingsSharingActivity.this, getString(R.string.snackbar_settings_not_connected_text), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        } else {
            onSharingCodeV2CreateFailed();
        }
    }

    @Override
    public void onNotifyStatus(NoBondStatus noBondStatus) {
        // A non-null sendCode means a create or change is pending, and the flag means a disable is
        // pending; since disabling clears sendCode and creating clears the flag, only one branch
        // can apply to a given state.
        if (noBondStatus == NoBondStatus.WRITE_SUCCESS) {
            if (sendCode != null) {
                onSharingCodeV2CreateSuccess(sendCode);
                String formatByteCode = Utils.formatByteCode(sendCode);
                StartApplication.getLock().setShareCode(formatByteCode);
                new DbUpdateLock().execute(StartApplication.getLock());
            }
            if (isShareCodeDeactivated) {
                onSharingCodeDisabledSuccess();
                StartApplication.getLock().setShareCode("NULL");
                new DbUpdateLock().execute(StartApplication.getLock());
            }
        } else if (noBondStatus == NoBondStatus.ERROR_TIMEOUT) {
            // On timeout the view is rebuilt from the stored code the same way as in onCreate, so
            // it shows the last confirmed state.
            sharingViewMvc.hideProgress();
            ToastHelper.makeToast(SettingsSharingActivity.this, getString(R.string.toast_error_time_out), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
            try {
                toggleSharingOptions(!StartApplication.getLock().getShareCode().contains("NULL"));
                if (!StartApplication.getLock().getShareCode().contains("NULL")) {
                    setCode(null);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                // set share code options
                toggleSharingOptions(false);
    }
        } else if (noBondStatus == NoBondStatus.AUTHENTICATION_SUCCESSFUL) {
            // Authentication completing re-enables settings that onCreate or onConnected left
            // disabled for a no-bond lock.
            enableSettings();
        }
    }

    /**
     * User and general input/output notifications are not used on this screen.
     */
    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers noBondCommandNumber, byte[] data) {}

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers noBondCommandNumber, byte[] data) {}
}
