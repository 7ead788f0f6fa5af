/*
 * Shows and edits a lock's anti-theft alarm: on or off, a sensibility level from 1 to 4, and
 * silent alarm or pre-alarm, which the click handlers keep mutually exclusive. Each change updates
 * the activity's fields and is written to the lock at once. Bonded locks get single bytes on the
 * ALARM and ALARM_CONFIG characteristics, while no-bond locks get one two-byte response built by
 * NoBondManager. The stored AlarmSettings change only after the lock answers: onSuccess decodes
 * the event's data byte, onNotifyStatus rebuilds the mask from the fields, and no-bond errors roll
 * the view back through setUI. Listeners are attached in onCreate and onRestart and detached in
 * onStop, which also saves the settings to the database; GPS locks also upload confirmed settings
 * through UseCaseSync.
 */
package de.talrolor.haveltec.ilockit.screens.settings.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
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
import de.talrolor.haveltec.ilockit.helper.SnackbarHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.settings.AlarmSettings;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateSettingsAlarm;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens to its own view for user input, to the BLE device for connection changes and read/write
 * results, and, for no-bond locks, to NoBondManager for write status.
 */
public class SettingsAlarmActivity extends BaseActivity implements SettingsAlarmViewMvc.Listener,
        LEDeviceState.ConnectionStateListener, LEDevice.Listener, NoBondManager.Listener {

    private static final String LOG_TAG = SettingsAlarmActivity.class.getName();

    /**
     * Created once in onCreate; every toggle and seek bar change comes back through the Listener
     * callbacks below.
     */
    private SettingsAlarmViewMvc alarmViewMvc;

    private LEDevice leDevice;
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Stays null unless the lock is a no-bond lock at onCreate, so every use is guarded by an
     * isNoBond() check.
     */
    private NoBondManager noBondManager;

    /**
     * Snapshot taken in onCreate and read only by setUI; confirmed changes are written through
     * StartApplication.getSettings() instead.
     */
    private AlarmSettings alarmSettings;

    /**
     * Working copy of what the user has chosen; getAlarmmode and getAlarmSettingsmode build the
     * outgoing bytes from these fields, not from the stored settings.
     */
    private boolean alarmActive;
    private boolean silentAlarm;
    private boolean preAlarm;
    /**
     * Holds the 1-based level (1..4), while the seek bar works 0-based; getAlarmSettingsmode
     * converts between the two.
     */
    private int alarmSensibility;
    /**
     * Read once in onCreate and passed on to the view, which uses it to decide which alarm options
     * to show.
     */
    private int firmwareVersion;

    /**
     * Counts sensibility callbacks; it is incremented before the test in
     * onAlarmSensibilityChanged.
     */
    private int check = 0;
    // 99 keeps the current sensibility when computing the alarm settings mode
    private int alarmSensibilityValue = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences manager is fetched here, while the retry path in uploadAlarmSettings
        // fetches its own instance to read the stored token.
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // Settings and firmware version are read once here; setUI later reads the same
        // alarmSettings object again to restore the view.
        alarmSettings = StartApplication.getSettings().getAlarmSettings();
        firmwareVersion = StartApplication.getLock().getFirmwareVersion();

        // le device
        leDevice = LEDeviceImpl.getInstance();
        // Both registrations are undone in onStop and repeated in onRestart, so callbacks only
        // arrive while the screen is visible.
        leDevice.registerListener(this);
        leDevice.getLEDeviceState().registerConnectionStateListener(this);

        // no bond manager
        if (StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }

        // The view is inflated with no parent and only attached to the window by setContentView
        // below.
        alarmViewMvc = new SettingsAlarmViewMvcImpl(LayoutInflater.from(this), null);
        String lockID;
        // The toolbar subtitle shows the nickname when one is set and falls back to the lock's
        // name.
        if (StartApplication.getLock().getNickName() == null) {
            lockID = StartApplication.getLock().getName();
        } else {
            lockID = StartApplication.getLock().getNickName();
        }
        setToolbarText(getString(R.string.settings_anti_theft_system), lockID);
        // Fills the fields and toggles from the stored settings before the view listener is
        // registered and the content view is set.
        setUI();

        alarmViewMvc.registerListener(this);
        setContentView(alarmViewMvc.getRootView());

        // If no device is known, nothing is disabled here. Otherwise, a no-bond lock that has not
        // yet authenticated or a device that is not connected starts with the controls off.
        // onConnected or AUTHENTICATION_SUCCESSFUL turns them back on.
        if (StartApplication.getDevice() != null) {
            if (noBondManager != null && !noBondManager.isAuthenticated()) {
                disableSettings();
            }

            if (!StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                disableSettings();
            }
        }

        // Only turns the do-not-disturb banner on here; it is turned off later through
        // onDeactivateDoNotDisturbModeClicked or a no-bond WRITE_SUCCESS.
        if (StartApplication.getLock().isDoNotDisturbModeActivated()) {
            alarmViewMvc.setDoNotDisturbMode(true);
        }
    }

    /**
     * Copies the stored AlarmSettings into the working fields and the toggles. Besides onCreate,
     * the no-bond error branches call it so that rejected changes snap back to the last confirmed
     * values.
     */
    private void setUI() {
        alarmActive = alarmSettings.isAlarm();
        alarmViewMvc.setAlarmOptionsChecked(AlarmOptions.ALARM_SETTINGS, alarmActive);
        toggleAlarmOptions(alarmActive);

        alarmSensibility = alarmSettings.getAlarmSensibility();
        alarmViewMvc.setAlarmSensibilityProgress(alarmSensibility - 1); // First level is 0 and last is 3
        silentAlarm = alarmSettings.isSilentAlarm();
        alarmViewMvc.setAlarmOptionsChecked(AlarmOptions.SILENT_ALARM, silentAlarm);

        // Locks that are not the plus model get the reduced classic layout; the pre-alarm toggle
        // below is set either way.
        if (!StartApplication.getLock().isILockITPlus()) {
            alarmViewMvc.setILIClassicLayout();
        }

        preAlarm = alarmSettings.isPreAlarm();
        alarmViewMvc.setAlarmOptionsChecked(AlarmOptions.PRE_ALARM, preAlarm);
    }

    private void toggleAlarmOptions(boolean isAlarm) {
        // The view decides which option rows to show from the firmware version, the lock model and
        // whether the alarm is on.
        alarmViewMvc.toggleAlarmOptions(firmwareVersion, StartApplication.getLock().isILockITPlus(), isAlarm);
    }

    private void disableSettings() {
        // Controls are greyed out and a snackbar explains that the lock is not connected;
        // enableSettings re-enables the controls but does not hide the snackbar.
        alarmViewMvc.disableSettings();

        SnackbarHelper.show(findViewById(R.id.container),
                getString(R.string.snackbar_settings_not_connected_text),
                getString(R.string.snackbar_hide), getResources().getColor(R.color.alarmRed));
    }

    private void enableSettings() {
        alarmViewMvc.enableSettings();
    }

    /**
     * Determines the mode of the Alarm Settings Characteristic
     * @param progress seek bar progress, or 99 to keep the current sensibility
     */
    private byte getAlarmSettingsmode(int progress) {
        // Alarm Sensibility
        if (progress != 99) {
            // Add +1 because the first progress level starts with a 0
            alarmSensibility = progress + 1;
        }

        // buffer variable
        int buf = 0;

        // Silent Alarm
        if (silentAlarm) {
            // 1 = turn silent alarm on
            buf += 1;
        }

        // PreAlarmConfiguration der Alarmkonfiguration setzen
        if (preAlarm) {
            // 32 = turn pre alarm on
            buf += 32;
        }

        //Sensibility
        int alarmbuffer = 2;
        // The sensibility becomes a single bit: 2 is doubled once per level above 1, so level 1
        // gives 2, level 2 gives 4, level 3 gives 8 and level 4 gives 16. Level 3 with silent
        // alarm is 8 + 1 = 9, and level 2 with pre-alarm is 4 + 32 = 36. Levels below 2 also give
        // 2.
        for (int i = 2; i <= alarmSensibility; i++) {
            alarmbuffer = alarmbuffer * 2;
        }
        buf += alarmbuffer;

        // For levels 1 to 4 the largest sum is 16 + 32 + 1 = 49, so the cast to byte keeps the
        // value unchanged.
        return (byte) buf;
    }

    /**
     * Determines the mode of the Alarm Characteristic
     */
    private byte getAlarmmode() {
        // Produces the single byte for the alarm on/off characteristic: 1 when armed, 0 otherwise.
        // onNotifyStatus relies on it returning only these two values.
        byte mode;
        if (alarmActive) {
            mode = 1;
        } else {
            mode = 0;
        }

        return mode;
    }

    /**
     * Read by uploadAlarmSettings for the alarmArmed parameter.
     */
    public boolean isAlarmActive() {
        return alarmActive;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-attaches the listeners that onStop removed; onCreate is not run again on restart.
        alarmViewMvc.registerListener(this);

        // le device
        if (leDevice != null) {
            leDevice.registerListener(this);
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }

        // no bond manager
        if (StartApplication.getLock().isNoBond()) {
            // Relies on noBondManager having been created in onCreate, which happens only if the
            // lock was already no-bond then.
            noBondManager.registerListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persists the alarm settings whenever the screen stops, including changes confirmed by
        // the lock.
        new DbUpdateSettingsAlarm().execute(new Settings[]{StartApplication.getSettings()});

        // Detaching here means write results that arrive while the screen is stopped are not
        // applied to the stored settings.
        alarmViewMvc.unregisterListener(this);

        // le device
        if (leDevice != null) {
            leDevice.unregisterListener(this);
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }

        // no bond manager
        if (StartApplication.getLock().isNoBond()) {
            noBondManager.unregisterListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the settings menu is started explicitly and this
        // activity is finished, so the menu opens even when it is not on the back stack.
        super.onBackPressed();

        Intent settingsIntent = new Intent(SettingsAlarmActivity.this, SettingsMenuActivity.class);
        startActivity(settingsIntent);

        finish();
    }

    @Override
    public void onDisconnected(String macAddress) {
        // Any disconnect greys out the controls, whatever the MAC address is.
        disableSettings();
    }

    @Override
    public void onConnected() {
        // Bonded locks are usable as soon as they connect, but no-bond locks also need
        // authentication first. If they are not yet authenticated, AUTHENTICATION_SUCCESSFUL in
        // onNotifyStatus enables the controls later.
        if (!StartApplication.getLock().isNoBond()) {
            enableSettings();
        } else {
            if (noBondManager.isAuthenticated()) {
                enableSettings();
            }
        }
    }

    @Override
    public void onAlarmSettingsClicked(boolean isChecked) {
        // The field and option rows change at once, before the lock confirms. Nothing stored
        // changes until onSuccess or onNotifyStatus runs.
        alarmActive = isChecked;
        toggleAlarmOptions(isChecked);

        if (StartApplication.getLock().isNoBond()) {
            // No-bond locks always receive both bytes together: the on/off byte and the config
            // byte, where 99 keeps the current sensibility. The response is built from the
            // Base64-decoded auth id followed by the byte 18. It goes out on the user input/output
            // characteristic of the auth service.
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_ALARM_SETTINGS, new byte[]{getAlarmmode(), getAlarmSettingsmode(99)}));
        } else {
            // Bonded locks only get the on/off byte on the ALARM characteristic; the config
            // characteristic is left unchanged.
            leDevice.write(Constants.SERVICE, Constants.ALARM, new byte[]{getAlarmmode()});
        }
    }

    @Override
    public void onAlarmSensibilityChanged(int value) {
        // value is the 0-based seek bar progress.
        Log.d(LOG_TAG, "onStopTrackingTouch: " + value);
        check++;

        if (check >= 1) {
            // alarmSensibility briefly holds the 0-based value; getAlarmSettingsmode(value) below
            // then overwrites it with value + 1. For example, progress 2 becomes level 3 and
            // config byte 8.
            alarmSensibility = value;

            if (StartApplication.getLock().isNoBond()) {
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_ALARM_SETTINGS, new byte[]{getAlarmmode(), getAlarmSettingsmode(value)}));
            } else {
                // Bonded locks only get the config byte here, since the armed state is written
                // separately on ALARM.
                leDevice.write(Constants.SERVICE, Constants.ALARM_CONFIG, new byte[]{getAlarmSettingsmode(value)});
            }
        }
    }

    @Override
    public void onSilentAlarmClicked(boolean isChecked) {
        silentAlarm = isChecked;

        // Turning silent alarm on clears pre-alarm in both the field and the view. Because of
        // this, the bytes sent never set 1 and 32 together, a mix that the decoding switches do
        // not list.
        if (preAlarm && isChecked) {
            preAlarm = false;
            alarmViewMvc.setAlarmOptionsChecked(AlarmOptions.PRE_ALARM, preAlarm);
        }

        if (StartApplication.getLock().isNoBond()) {
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_ALARM_SETTINGS, new byte[]{getAlarmmode(), getAlarmSettingsmode(99)}));
        } else {
            // Passing 99 leaves the sensibility level as it is and only changes the silent-alarm
            // bit.
            leDevice.write(Constants.SERVICE, Constants.ALARM_CONFIG, new byte[]{getAlarmSettingsmode(99)});
        }
    }

    @Override
    public void onPreAlarmClicked(boolean isChecked) {
        preAlarm = isChecked;

        // This mirrors onSilentAlarmClicked: turning pre-alarm on clears silent alarm so that only
        // one of the two bits is sent.
        if (silentAlarm && isChecked) {
            silentAlarm = false;
            alarmViewMvc.setAlarmOptionsChecked(AlarmOptions.SILENT_ALARM, silentAlarm);
        }

        if (StartApplication.getLock().isNoBond()) {
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_ALARM_SETTINGS, new byte[]{getAlarmmode(), getAlarmSettingsmode(99)}));
        } else {
            leDevice.write(Constants.SERVICE, Constants.ALARM_CONFIG, new byte[]{getAlarmSettingsmode(99)});
        }
    }

    @Override
    public void onInfoAlarmSettingsClicked() {
        // Each of the three info handlers shows a message-only dialog with no buttons, which the
        // user dismisses by touching outside it or pressing back.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_alarm_help));

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onInfoSilentAlarmClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_mute_alarm_help));

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onInfoPreAlarmClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_pre_alarm_help));

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDeactivateDoNotDisturbModeClicked() {
        // For no-bond locks the banner stays until onNotifyStatus reports WRITE_SUCCESS. Bonded
        // locks hide the banner straight away, before the device reports any result.
        if (StartApplication.getLock().isNoBond()) {
            noBondManager.deactivateDoNotDisturbMode();
        } else {
            alarmViewMvc.setDoNotDisturbMode(false);
            leDevice.deactivateDoNotDisturbMode();
        }
    }

    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent) {
        // Every successful read or write shows a save toast except on the no-bond channel, whose
        // toast is shown by onNotifyStatus instead.
        if (readWriteEvent.charUuid() != Constants.USER_INPUT_OUTPUT) {
            ToastHelper.makeToast(this, getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
        }

        if (readWriteEvent.charUuid() == Constants.ALARM) {
            // The event's data byte is mirrored into the stored settings: 1 arms the alarm and
            // also clears the lock's do-not-disturb flag.
            switch (readWriteEvent.data_byte()) {
                case 1:     // alarm on
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getAlarmSettings().setAlarm(true);
                    break;
                case 0:
                    // While do-not-disturb is active, a 0 leaves the stored alarm flag as it was.
                    if (!(StartApplication.getLock().isDoNotDisturbModeActivated())) {
                        StartApplication.getSettings().getAlarmSettings().setAlarm(false);
                    }
                    break;
                default:
                    Log.e(LOG_TAG, "read alarm: Bad value read, saving nothing locally.");
                    break;
            }
        } else if (readWriteEvent.charUuid() == Constants.ALARM_CONFIG) {
            // Decodes the mask built by getAlarmSettingsmode. Any byte not listed, such as 35
            // (silent and pre-alarm together) or an unknown level, is logged and leaves the stored
            // settings unchanged.
            switch (readWriteEvent.data_byte()) {
                case 2:         // alarm sensibility level 1
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(1);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 3:         // alarm sensibility level 1, silent alarm
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(1);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(true);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 4:         // alarm sensibility level 2
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(2);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 5:         // alarm sensibility level 2, silent alarm
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(2);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(true);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 8:         // alarm sensibility level 3
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(3);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 9:         // alarm sensibility level 3, silent alarm
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(3);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(true);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 16:         // alarm sensibility level 4
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(4);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 17:         // alarm sensibility level 4, silent alarm
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(4);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(true);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 34:         // alarm sensibility level 1, pre alarm
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(1);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(true);
                    break;
                case 36:         // alarm sensibility level 2, pre alarm
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(2);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(true);
                    break;
                case 40:         // alarm sensibility level 3, pre alarm
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(3);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(true);
                    break;
                case 48:         // alarm sensibility level 4, pre alarm
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(4);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(true);
                    break;
                default:
                    Log.e(LOG_TAG, "read alarm config: Bad value read, saving nothing locally.");
                    break;
            }
        }
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        if (status == ReadWriteListener.Status.NOT_CONNECTED) {
            ToastHelper.makeToast(this, getString(R.string.snackbar_settings_not_connected_text), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        } else {
            ToastHelper.makeToast(this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        }
    }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        // A no-bond write success carries no data byte to decode, so the stored settings are
        // rebuilt from the activity's own fields, which hold what was just sent.
        if (status == NoBondStatus.WRITE_SUCCESS) {
            alarmViewMvc.setDoNotDisturbMode(false);
            ToastHelper.makeToast(this, getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);

            // This local variable hides the field and is fetched again from StartApplication, so
            // the changes go to the application's current settings.
            AlarmSettings alarmSettings = StartApplication.getSettings().getAlarmSettings();

            // getAlarmmode only returns 0 or 1, so one of these branches always runs.
            if (getAlarmmode() == 1) {
                alarmSettings.setAlarm(true);
            } else if (getAlarmmode() == 0) {
                alarmSettings.setAlarm(false);
            }

            // alarmSensibilityValue is 99, so this call keeps the current level and yields the
            // same config byte that was sent, decoded exactly as in onSuccess.
            switch (getAlarmSettingsmode(alarmSensibilityValue)) {
                case 2:         // alarm sensibility level 1
                    alarmSettings.setAlarmSensibility(1);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 3:         // alarm sensibility level 1, silent alarm
                    alarmSettings.setAlarmSensibility(1);
                    alarmSettings.setSilentAlarm(true);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 4:         // alarm sensibility level 2
                    alarmSettings.setAlarmSensibility(2);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 5:         // alarm sensibility level 2, silent alarm
                    alarmSettings.setAlarmSensibility(2);
                    alarmSettings.setSilentAlarm(true);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 8:         // alarm sensibility level 3
                    alarmSettings.setAlarmSensibility(3);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 9:         // alarm sensibility level 3, silent alarm
                    alarmSettings.setAlarmSensibility(3);
                    alarmSettings.setSilentAlarm(true);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 16:         // alarm sensibility level 4
                    alarmSettings.setAlarmSensibility(4);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 17:         // alarm sensibility level 4, silent alarm
                    alarmSettings.setAlarmSensibility(4);
                    alarmSettings.setSilentAlarm(true);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 34:         // alarm sensibility level 1, pre alarm
                    alarmSettings.setAlarmSensibility(1);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(true);
                    break;
                case 36:         // alarm sensibility level 2, pre alarm
                    alarmSettings.setAlarmSensibility(2);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(true);
                    break;
                case 40:         // alarm sensibility level 3, pre alarm
                    alarmSettings.setAlarmSensibility(3);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(true);
                    break;
                case 48:         // alarm sensibility level 4, pre alarm
                    alarmSettings.setAlarmSensibility(4);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(true);
                    break;
                default:
                    Log.e(LOG_TAG, "read alarm config: Bad value read, saving nothing locally.");
                    break;
            }

            // Only GPS locks have their confirmed settings uploaded, and only after the local copy
            // has been updated.
            if (StartApplication.getLock().isGPS()) {
                uploadAlarmSettings(StartApplication.getLock(), StartApplication.getUser_2());
            }
        } else if (status == NoBondStatus.ERROR_DND_IS_ACTIVE) {
            ToastHelper.makeToast(this, getString(R.string.toast_error_dnd_is_active), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);

            // The lock refused the change because do-not-disturb is on; the banner is shown and
            // setUI restores the toggles and fields from the unchanged stored settings.
            alarmViewMvc.setDoNotDisturbMode(true);
            setUI();

            leDevice.updateLock(true);
        } else if (status == NoBondStatus.ERROR_TIMEOUT) {
            ToastHelper.makeToast(this, getString(R.string.toast_error_time_out), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);

            // After a timeout the stored settings are still the old ones, so setUI shows them
            // again.
            setUI();
        } else if (status == NoBondStatus.AUTHENTICATION_SUCCESSFUL) {
            // This is the counterpart to the authentication check in onCreate and onConnected; it
            // is the path that enables no-bond controls.
            enableSettings();
        }
    }

    /**
     * Left empty: this screen acts only on the status callback.
     */
    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers command, byte[] data) {

    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers command, byte[] data) {

    }

    /**
     * Sends the armed state and the current config byte through UseCaseSync. If the session has
     * expired, it fetches a new one and sends the same parameters again.
     */
    private void uploadAlarmSettings(Lock lock, User user) {
        final UseCaseSync useCaseSync = new UseCaseSync();
        Map<String, Object> params = new HashMap<>();
        params.put("alarmArmed", isAlarmActive());
        // The config byte is computed with 99, so the level is kept and the map holds a boxed
        // Byte.
        params.put("alarmMode", getAlarmSettingsmode(alarmSensibilityValue));

        // The retry listener captures this reference, so a retry sends exactly the map built here.
        final Map<String, Object> finalParams = params;
        useCaseSync.registerListener(new UseCaseSync.Listener() {
            @Override
            public void onSettingsSynchronized() {

            }

            @Override
            public void onColorCodeSynchronized() {

            }

            @Override
            public void onNickNameSynchronized() {

            }

            @Override
            public void onError(VolleyError error, int retryCount) {
                if (error instanceof AuthFailureError) {
                    // Only authentication failures are retried, and only while UseCaseSync reports
                    // a retry count of at most 2; any other error is dropped without notice.
                    if (retryCount <= 2) {
                        final Session session = new Session();
                        // The token saved under "TOKEN" is used, with an empty string if none is
                        // stored; the retry runs only once newSessionFetched fires.
                        session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                        session.registerListener(new Session.Listener() {
                            @Override
                            public void newSessionFetched() {
                                useCaseSync.putSettings(lock, user, finalParams);
                            }
                        });
                    }
                }
            }
        });

        // The first attempt; any retries start from the onError callback registered above.
        useCaseSync.putSettings(lock, user, params);
    }
}
