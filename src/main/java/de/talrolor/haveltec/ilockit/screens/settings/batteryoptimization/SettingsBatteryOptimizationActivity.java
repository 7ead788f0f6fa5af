/*
 * Shows and edits two lock connection settings for the current lock: automatic reconnect and smart
 * energy saving. The activity reads the starting flags from the application Settings and pushes
 * them into a SettingsBatteryOptimizationViewMvc. It then reacts to switch callbacks by updating
 * Settings, writing SharedPreferences keys and restarting LEService. It also listens for Bluetooth
 * connection changes to enable or disable the switches, and hands Settings to
 * DbUpdateSettingsReconnect when stopped. Listeners are registered in onCreate, removed in onStop
 * and added back in onRestart.
 */
package de.talrolor.haveltec.ilockit.screens.settings.batteryoptimization;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.cyritro.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Permissions;
import de.talrolor.haveltec.ilockit.helper.SnackbarHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateSettingsReconnect;

public class SettingsBatteryOptimizationActivity extends BaseActivity implements LEDeviceState.ConnectionStateListener, SettingsBatteryOptimizationViewMvc.Listener {
    private static final String LOG_TAG = SettingsBatteryOptimizationActivity.class.getName();

    private Settings settings;
    private SharedPreferencesManager sharedPreferencesManager;

    private LEManager leManager;
    private LEDevice leDevice;

    private SettingsBatteryOptimizationViewMvc batteryOptimizationViewMvc;

    /**
     * Local copies of the two flags, kept in step with Settings by each click handler. Smart
     * energy saving is forced off whenever reconnect is turned off.
     */
    private boolean isAutomaticReconnectOn;
    private boolean isSmartEnergySavingOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        settings = StartApplication.getSettings();
        isAutomaticReconnectOn = settings.isAutomacticReconnect();
        isSmartEnergySavingOn = settings.isBatteryOptimizing();

        leManager = LEManagerImpl.getInstance();
        leDevice = LEDeviceImpl.getInstance();

        leDevice.getLEDeviceState().registerConnectionStateListener(this);

        batteryOptimizationViewMvc = new SettingsBatteryOptimizationViewMvcImpl(LayoutInflater.from(this), null);

        String deviceName;

        // The nickname wins when set. Only a null nickname falls back to the lock's name, so an
        // empty nickname is shown as is.
        if(StartApplication.getLock().getNickName() == null){
            deviceName = StartApplication.getLock().getName();
        } else{
            deviceName = StartApplication.getLock().getNickName();
        }

        setToolbarText(getString(R.string.settings_optimize_battery_toolbar), deviceName);

        // Smart energy saving is offered only when reconnect is on and Utils.isOreoOrHigher
        // returns true. Otherwise its row is hidden, though its switch still receives its checked
        // state below.
        if(!isAutomaticReconnectOn || !Utils.isOreoOrHigher()){
            batteryOptimizationViewMvc.hideSmartEnergySaving();
        }

        // Both switches are set before registerListener. Programmatic state changes fire the
        // switches' change listeners, so setting them first means these changes reach no activity
        // callback and cause no save or service restart.
        batteryOptimizationViewMvc.setBatteryOptimizationChecked(BatteryOptimizationOptions.SMART_ENERGY_SAVING, isSmartEnergySavingOn);

        batteryOptimizationViewMvc.setBatteryOptimizationChecked(BatteryOptimizationOptions.AUTOMATIC_RECONNECT, isAutomaticReconnectOn);

        batteryOptimizationViewMvc.registerListener(this);

        setContentView(batteryOptimizationViewMvc.getRootView());

        // With no device object the switches stay enabled. They are disabled only when a device
        // exists and is not in the CONNECTED state.
        if(StartApplication.getDevice() != null){
            if(!StartApplication.getDevice().is(BleDeviceState.CONNECTED)){
                disableSettings();
            }
        }
    }

    /**
     * Greys out both switches and shows a red snackbar in the container view. The info buttons
     * stay usable.
     */
    private void disableSettings(){
        batteryOptimizationViewMvc.disableSettings();
        SnackbarHelper.show(findViewById(R.id.container), getString(R.string.snackbar_settings_not_connected_text), getString(R.string.snackbar_hide), getResources().getColor(R.color.alarmRed));
    }
    private void enableSettings(){
        batteryOptimizationViewMvc.enableSettings();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-adds the listeners removed in onStop, because onCreate does not run again on restart;
        // without this the screen would stop reacting to switches and connection events.
        batteryOptimizationViewMvc.registerListener(this);

        if (leDevice != null) {
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persists the shared Settings object, which the click handlers mutate directly, each time
        // the screen leaves the foreground.
        new DbUpdateSettingsReconnect().execute(StartApplication.getSettings());

        batteryOptimizationViewMvc.unregisterListener(this);

        if (leDevice != null) {
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Opens the settings menu explicitly and finishes this activity, rather than relying only
        // on the back stack.
        Intent intent = new Intent(this, SettingsMenuActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDisconnected(String macAddress) {
        disableSettings();
    }

    @Override
    public void onConnected() {
        enableSettings();
    }

    @Override
    public void onAutomaticReconnectClicked(boolean state) {
        isAutomaticReconnectOn = state;
        StartApplication.getSettings().setAutomacticReconnect(isAutomaticReconnectOn);
        sharedPreferencesManager.save("AUTOMATIC_RECONNECT", isAutomaticReconnectOn);

        // Turning reconnect off also forces smart energy saving off. Because the view listener is
        // registered, unchecking a switch that was on first runs
        // onSmartEnergySavingClicked(false). That call writes BATTERY_OPTIMIZATION and restarts
        // the service once before the restart below.
        if(!isAutomaticReconnectOn){
            batteryOptimizationViewMvc.hideSmartEnergySaving();
            isSmartEnergySavingOn = false;
            batteryOptimizationViewMvc.setBatteryOptimizationChecked(BatteryOptimizationOptions.SMART_ENERGY_SAVING, isSmartEnergySavingOn);
            StartApplication.getSettings().setBatteryOptimizing(isSmartEnergySavingOn);
            stopService(new Intent(this, LEService.class));
            startService(new Intent(this, LEService.class));
        } else{
            // Turning reconnect on enables smart energy saving by default where it is offered.
            // Example: the switch was off, so setChecked(true) first runs
            // onSmartEnergySavingClicked(true), and the lines below then write the same true value
            // again. Where it is not offered, the flag is stored as false and the row stays
            // hidden.
            if (Utils.isOreoOrHigher()) {
                isSmartEnergySavingOn = true;
                batteryOptimizationViewMvc.setBatteryOptimizationChecked(BatteryOptimizationOptions.SMART_ENERGY_SAVING, isSmartEnergySavingOn);
                batteryOptimizationViewMvc.showSmartEnergySaving();
                StartApplication.getSettings().setBatteryOptimizing(isSmartEnergySavingOn);
                sharedPreferencesManager.save("BATTERY_OPTIMIZATION", isSmartEnergySavingOn);
            } else {
                isSmartEnergySavingOn = false;
                StartApplication.getSettings().setBatteryOptimizing(isSmartEnergySavingOn);
                sharedPreferencesManager.save("BATTERY_OPTIMIZATION", isSmartEnergySavingOn);
            }
            // Stopping before starting gives LEService a fresh start after the settings change,
            // instead of only delivering a new start to a running instance.
            stopService(new Intent(this, LEService.class));
            startService(new Intent(this, LEService.class));
        }


    }

    @Override
    public void onSmartEnergySavingClicked(boolean state) {
        isSmartEnergySavingOn = state;
        StartApplication.getSettings().setBatteryOptimizing(isSmartEnergySavingOn);
        sharedPreferencesManager.save("BATTERY_OPTIMIZATION", isSmartEnergySavingOn);

        // Asks for activity recognition only when all of these hold: smart saving is turned off,
        // reconnect stays on, the API level is 29 (Q) or higher, and the permission is not yet
        // granted.
        if(!isSmartEnergySavingOn && isAutomaticReconnectOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Permissions.isActivityRecognitionGranted(this)){
            showActivityRecognitionPermission();
        }

        // The restart happens after every toggle, whether or not a permission prompt was shown.
        stopService(new Intent(this, LEService.class));
        startService(new Intent(this, LEService.class));
    }

    @Override
    public void onInfoAutomaticReconnectClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_automatic_reconnect_info_dialog));
        builder.create().show();
    }

    @Override
    public void onInfoSmartEnergySavingClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.battery_optimizing_help_text);
        builder.create().show();
    }

    private void showActivityRecognitionPermission() {
        // Request code 36 is the value matched in onRequestPermissionsResult.
        requestPermissions(new String[] {Manifest.permission.ACTIVITY_RECOGNITION}
                , 36);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(LOG_TAG, "onRequestPermissionsResult: ");
        // For request 36 the handler only logs. The setting change and the service restart have
        // already happened before the prompt appears.
        switch(requestCode) {
            case 36:
                Log.d(LOG_TAG, "onRequestPermissionsResult: ");
        }
    }
}
