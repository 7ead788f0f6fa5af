/*
 * Shows the settings menu for the current lock and sends each menu item to its own screen,
 * finishing itself each time. onCreate attaches a SettingsMenuViewMvcImpl view with this activity
 * as listener and titles the toolbar with the lock's nickname or name. When StartApplication has
 * no device, it switches the view to a no-setup layout. The listener is removed in onStop and
 * added again in onRestart. Starting setup on Android S or higher first goes through a Bluetooth
 * permission check backed by a launcher registered as a field.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Permissions;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.screens.settings.alarm.SettingsAlarmActivity;
import de.talrolor.haveltec.ilockit.screens.settings.automode.SettingsAutomodeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.batteryoptimization.SettingsBatteryOptimizationActivity;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.SettingsKeyFobActivity;
import de.talrolor.haveltec.ilockit.screens.settings.misc.SettingsMiscActivity;
import de.talrolor.haveltec.ilockit.screens.settings.sharing.SettingsSharingActivity;
import de.talrolor.haveltec.ilockit.screens.settings.sounds.SettingsSoundsActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class SettingsMenuActivity extends BaseNavDrawerActivity implements SettingsMenuViewMvc.Listener {
    private static final String LOG_TAG = SettingsMenuActivity.class.getName();

    private SettingsMenuViewMvc settingsMenuViewMvc;
    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        sharedPreferencesManager.setActivity(this);
        settingsMenuViewMvc = new SettingsMenuViewMvcImpl(LayoutInflater.from(this), null);
        settingsMenuViewMvc.registerListener(this);
        // Uses the nickname unless it is null, in which case the lock name is used; an empty
        // nickname still wins.
        String lockname = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.title_activity_settings_menu), lockname);

        // no iLockIt set up
        if (StartApplication.getDevice() == null) {
            // With no device, the view swaps to its no-setup layout before it becomes the content
            // view below.
            hide();
        }

        setContentView(settingsMenuViewMvc.getRootView());
    }


    private void hide() {
        settingsMenuViewMvc.showNoILockItSetUpLayout();
    }

    /**
     * NEW_TASK with CLEAR_TASK makes setup the only activity in a fresh task, so back from setup
     * cannot reach this screen.
     */
    private void startSetUpClicked() {

        Intent intent = new Intent(this, SetUpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. When no permission was refused, the callback rechecks
     * Bluetooth permissions before starting setup. Any refusal logs an error and shows the denial
     * alert.
     */
    private final ActivityResultLauncher<String[]> requestBluetoothPermissionsOnStartSetupClickedLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {

                // containsValue(false) is true if any requested permission was denied; an empty
                // result passes this check and falls to the recheck.
                if (!result.containsValue(false)) {
                    if (Permissions.isBluetoothPermissionsGranted()) {
                        startSetUpClicked();
                    } else {
                        Permissions.showBTPermissionDenialAlert(this, "ACTIVITY_TAG_SETTINGS");
                    }
                } else {
                    Log.e(LOG_TAG, "Permission BLUETOOTH_CONNECT or BLUETOOTH_SCAN denied by user!");
                    Permissions.showBTPermissionDenialAlert(this, "ACTIVITY_TAG_SETTINGS");
                }
            });



    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the toolbar every time the screen comes back so it shows the current lock.
        setUpLayout();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restores the listener that onStop removed; onCreate's registration covers the first
        // start.
        settingsMenuViewMvc.registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        settingsMenuViewMvc.unregisterListener(this);
    }

    /**
     * Uses the same nickname-or-name rule as onCreate.
     */
    public void setUpLayout() {
        String lockname = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.title_activity_settings_menu), lockname);
    }

    @Override
    public void onLockSwitched() {
        super.onLockSwitched();
        // After the base class handles the switch, the toolbar is updated for the new lock.
        setUpLayout();
    }

    @Override
    public void onBackPressed() {
        // Back opens HomeActivity and finishes this screen instead of using default back handling.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    //**********************************************************************************************
    // interface callbacks
    //**********************************************************************************************
    @Override
    public void onActionUp(SettingsMenuItem settingsMenuItem) {

        // Every menu item starts its screen and finishes this activity. AUTOMATIC_RECONNECT opens
        // the battery optimization screen and SECURITY opens the alarm screen. An enum value added
        // without a case here is ignored.
        switch (settingsMenuItem) {
            case MY_I_LOCK_IT:
                Intent i = new Intent(this, SettingsMyILockItActivity.class);
                startActivity(i);
                finish();
                break;
            case AUTOMATIC_CONTROLL:
                Intent i2 = new Intent(this, SettingsAutomodeActivity.class);
                startActivity(i2);
                finish();
                break;
            case SECURITY:
                Intent i3 = new Intent(this, SettingsAlarmActivity.class);
                startActivity(i3);
                finish();
                break;
            case SHARING:
                Intent i4 = new Intent(this, SettingsSharingActivity.class);
                startActivity(i4);
                finish();
                break;
            case SOUNDS:
                Intent i5 = new Intent(this, SettingsSoundsActivity.class);
                startActivity(i5);
                finish();
                break;
            case AUTOMATIC_RECONNECT:
                Intent i6 = new Intent(this, SettingsBatteryOptimizationActivity.class);
                startActivity(i6);
                finish();
                break;
            case KEY_FOB:
                Intent i7 = new Intent(this, SettingsKeyFobActivity.class);
                startActivity(i7);
                finish();
                break;
            case OTHERS:
                Intent i8 = new Intent(this, SettingsMiscActivity.class);
                startActivity(i8);
                finish();
                break;
        }
    }

    @Override
    public void onGoToILockItSetUpClicked() {
        // Below Android S, setup starts directly. On S or higher it starts here only when
        // manageBluetoothScanConnectPermission returns true; otherwise it is left to the launcher
        // callback above, which is passed in.
        if (!Utils.isAndroidSOrHigher() || Permissions.manageBluetoothScanConnectPermission(this, requestBluetoothPermissionsOnStartSetupClickedLauncher)) {
            startSetUpClicked();
        }
    }
}
