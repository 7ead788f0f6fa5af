/*
 * Lets the user turn the lock's automatic opening and closing on or off and set a distance for
 * each, sends every change to the lock over Bluetooth, and stores the confirmed values in the
 * shared automatic settings. onCreate copies the stored settings into fields and the view, then
 * listens to the view, the device, its connection state and, for no-bond locks, the no-bond
 * manager; onStop saves the settings to the database and unregisters, and onRestart registers
 * again. A bonded lock gets one characteristic per change and confirms through onSuccess, which
 * maps the lock's byte back to a stored value. A no-bond lock gets one packet holding automode,
 * openDistance and closeDistance, so all three fields must stay current; it confirms through
 * onNotifyStatus, which saves from those fields and, for GPS locks, uploads them to the server.
 */
package de.talrolor.haveltec.ilockit.screens.settings.automode;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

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
import de.talrolor.haveltec.ilockit.helper.Check;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.SnackbarHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.power.PowerManagement;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.settings.AutomaticSettings;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateSettingsAutomatic;

import java.util.HashMap;
import java.util.Map;

/*
    Activity that handle all the auto-open and auto-close settings.
 */
public class SettingsAutomodeActivity extends BaseActivity
        implements SettingsAutomodeViewMvc.Listener,
        LEDeviceState.ConnectionStateListener,
        AlertDialogFragment.AlertDialogListener,
        LEDevice.Listener,
        NoBondManager.Listener {

    /**
     * Uses the fully qualified class name as the tag for every Log call in this activity.
     */
    private static final String LOG_TAG =
            SettingsAutomodeActivity.class.getName();

    /**
     * onActivityResult reacts only to results that carry this request code.
     */
    private static final int MY_PERMISSION_BATTERY_REQUEST_CODE = 0x21;

    /**
     * Device singleton whose listeners are added in onCreate and onRestart and removed in onStop,
     * so lock callbacks reach this screen only while it is started.
     */
    private LEDevice leDevice;
    /**
     * Stays null unless the lock was no-bond when onCreate ran; every use either checks for null
     * or sits in a branch guarded by isNoBond().
     */
    private NoBondManager noBondManager;
    private SharedPreferencesManager sharedPreferencesManager;
    private SettingsAutomodeViewMvc automodeViewMvc;

    /**
     * Both distance handlers increment this before testing it.
     */
    private int check = 0;
    /**
     * Current switch states on this screen; setAutomode merges them into the automode byte, which
     * is sent before the lock confirms the change.
     */
    private boolean isAutoOpen, isAutoClose;
    /**
     * Taken from the application settings; onSuccess and onNotifyStatus write confirmed values
     * back through StartApplication.getSettings(), not through this field.
     */
    private AutomaticSettings automaticSettings;
    /**
     * Mode byte sent to the lock. onNotifyStatus reads 0 as both off, 1 as close only, 2 as open
     * only and 3 as both on.
     */
    private byte automode;
    /**
     * These hold slider positions. On firmware 14 or lower, the open position is one less than
     * the stored index, which is what gets persisted and uploaded.
     */
    private int openDistanceSb, closeDistanceSb;
    /**
     * Distance bytes in the lock's own encoding, filled by setOpenDistance and setCloseDistance;
     * they are kept between events because each no-bond packet carries both.
     */
    private byte openDistance, closeDistance;
    /**
     * Read once in onCreate; 14 or lower shrinks the open slider to a maximum of 4 and shifts its
     * position down by one.
     */
    private int firmwareVersion;
    /**
     * Anchor for the snackbar in disableSettings; it is looked up right after setContentView and
     * before the first disableSettings call in onCreate.
     */
    private ConstraintLayout container;


    /**
     * Fills the fields and view from the stored settings, registers all listeners and starts the
     * form disabled when the lock is not usable. firmwareVersion is read before setUI because
     * setUI uses it, and setUI runs before the view listener is registered, so the values it puts
     * into the view are not yet reported to this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        automaticSettings = StartApplication.getSettings().getAutomaticSettings();
        firmwareVersion = StartApplication.getLock().getFirmwareVersion();
        leDevice = LEDeviceImpl.getInstance();
        leDevice.registerListener(this);
        leDevice.getLEDeviceState().registerConnectionStateListener(this);
        // Only no-bond locks use the manager; bonded locks leave noBondManager null.
        if(StartApplication.getLock().isNoBond()){
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }
        automodeViewMvc = new SettingsAutomodeViewMvcImpl(LayoutInflater.from(this), null);
        // Shows the nickname in the toolbar and falls back to the lock name when no nickname is
        // set.
        String lockName = StartApplication.getLock().getNickName() == null ?
                StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.settings_automode), lockName); //title toolbar
        setUI();
        automodeViewMvc.registerListener(this);
        setContentView(automodeViewMvc.getRootView());
        container = findViewById(R.id.container);
        setAutomode();
        // With no known device neither check runs and the form stays enabled.
        if(StartApplication.getDevice() != null){ //a lock device is known
            // A no-bond lock needs authentication as well as a connection before its settings can
            // be written.
            if(noBondManager != null && !noBondManager.isAuthenticated()){
                disableSettings();//if we are using noBond manager and the user has not been authenticated.
            }
            if(!StartApplication.getDevice().is(BleDeviceState.CONNECTED)){
                disableSettings(); //if lock and phone are not connected
            }
        }
        // Tells the view that do-not-disturb mode is active, based on the stored lock flag.
        if(StartApplication.getLock().isDoNotDisturbModeActivated()){
           automodeViewMvc.setDoNotDisturbMode(true);
        }
    }

    /**
     * Loads the stored flags and distance indices into the view and derives automode and the lock
     * bytes. onNotifyStatus calls it again to put the view back to stored values when a no-bond
     * write fails. Example with firmware 14 and stored open index 3: openDistance becomes byte 2,
     * the slider maximum becomes 4 and the slider shows 2.
     */
    private void setUI(){
        isAutoOpen = automaticSettings.isAutoOpen();
        automodeViewMvc.setAutomodeChecked(AutomodeOptions.OPEN, isAutoOpen);
        automodeViewMvc.toggleAutoModeOptions(AutomodeOptions.OPEN, isAutoOpen);

        isAutoClose = automaticSettings.isAutoClose();
        automodeViewMvc.setAutomodeChecked(AutomodeOptions.CLOSE, isAutoClose);
        automodeViewMvc.toggleAutoModeOptions(AutomodeOptions.CLOSE, isAutoClose);

        // openDistanceSb is copied before the firmware shift, while setOpenDistance gets the
        // unshifted stored index.
        openDistanceSb = automaticSettings.getDistanceOpen();
        setOpenDistance(automaticSettings.getDistanceOpen());
        setCloseDistance(automaticSettings.getDistanceClose());
        if(firmwareVersion <= 14){
            automodeViewMvc.setAutomodeOpenDistanceMax(4);
            openDistanceSb--;
        }
        automodeViewMvc.setAutomodeOpenDistanceProgress(openDistanceSb);

        // The close slider has no firmware shift; its position equals the stored index.
        closeDistanceSb = automaticSettings.getDistanceClose();
        automodeViewMvc.setAutomodeCloseDistanceProgress(closeDistanceSb);
        setAutomode();
    }

    private void setAutomode(){
        automode = AutomaticSettings.getAutomode(isAutoOpen, isAutoClose);
        Log.d(LOG_TAG, "setAutomode: " + automode);
    }

    //maps the stored open distance to the value written to the lock
    private void setOpenDistance(int distance){
        // Index 0 gives 6, 1 gives 5, and 2 to 5 give 1 to 4. Any other index leaves openDistance
        // unchanged. The DISTANCE_OPEN branch of onSuccess reverses this table.
        switch (distance){
            case 0:
                openDistance = (byte) 6;
                break;
            case 1:
                openDistance = (byte) 5;
                break;
            case 2:
                openDistance = (byte) 1;
                break;
            case 3:
                openDistance = (byte) 2;
                break;
            case 4:
                openDistance = (byte) 3;
                break;
            case 5:
                openDistance = (byte) 4;
                break;
        }
    }

    //maps the stored close distance to the value written to the lock
    private void setCloseDistance(int distance){
        // Indices 1 to 4 map to the same bytes and index 0 maps to 5. Any other value leaves
        // closeDistance unchanged. The DISTANCE_CLOSE branch of onSuccess reverses this table.
        switch (distance){
            case 1:
                closeDistance = (byte) 1;
                break;
            case 2:
                closeDistance = (byte) 2;
                break;
            case 3:
                closeDistance = (byte) 3;
                break;
            case 4:
                closeDistance = (byte) 4;
                break;
            case 0:
                closeDistance = (byte) 5;
                break;
        }
    }

    /**
     * Disables the controls and shows a red snackbar with the not-connected text. The same text is
     * used when a no-bond lock is connected but not authenticated.
     */
    private void disableSettings(){
        automodeViewMvc.disableSettings();
        SnackbarHelper.show(container,
                getString(R.string.snackbar_settings_not_connected_text),
                getString(R.string.snackbar_hide),
                getResources().getColor(R.color.alarmRed));
    }

    /**
     * Only re-enables the controls and leaves any snackbar on screen.
     */
    private void enableSettings(){
        automodeViewMvc.enableSettings();
    }

    //**************************************************************************//
    //*********************************LifeCycle********************************//
    //**************************************************************************//
    @Override
    protected void onRestart() {
        // Adds back the listeners that onStop removed, so callbacks work again after the screen
        // returns to the foreground.
        super.onRestart();
        automodeViewMvc.registerListener(this);
        if(leDevice != null){
            leDevice.registerListener(this);
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }
        if(noBondManager != null){
            noBondManager.registerListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hands the shared settings object to DbUpdateSettingsAutomatic each time the screen
        // stops, so confirmed changes reach the database even when the user leaves without
        // pressing back.
        new DbUpdateSettingsAutomatic().execute(StartApplication.getSettings());
        // Unregistering stops lock and view callbacks from reaching a stopped activity.
        automodeViewMvc.unregisterListener(this);
        if(leDevice != null){
            leDevice.unregisterListener(this);
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }
        if(noBondManager != null){
            noBondManager.unregisterListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Opens the settings menu explicitly and finishes this activity.
        startActivity(new Intent(this, SettingsMenuActivity.class));
        finish();
    }

    //**************************************************************************//
    //**********************ConnectionStateListener*****************************//
    //**************************************************************************//
    @Override
    public void onDisconnected(String macAddress) {
        // Any disconnect disables the form and shows the snackbar.
        disableSettings();
    }

    @Override
    public void onConnected() {
        // A bonded lock can be used as soon as it connects. A no-bond lock stays disabled until it
        // is authenticated, which arrives later as AUTHENTICATION_SUCCESSFUL in onNotifyStatus.
        if(!StartApplication.getLock().isNoBond()){
            enableSettings();//normal connection
        }else{//if we are using NoBond manager and the user has been authenticated
            if(noBondManager.isAuthenticated()){
                enableSettings();
            }
        }
    }

    //**************************************************************************//
    //******************************Listener************************************/
    //**************************************************************************//
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "onActivityResult: ");
        // On RESULT_OK only the open switch is checked. On any other result the lock is sent mode
        // byte 0, which onSuccess maps to both modes off, and the open switch is unchecked.
        if (requestCode == MY_PERMISSION_BATTERY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Log.d(LOG_TAG, "onActivityResult: REQUEST OK");
                automodeViewMvc.setAutomodeChecked(AutomodeOptions.OPEN, true);
            } else {
                Log.d(LOG_TAG, "onActivityResult: REQUEST CANCEL ");
                leDevice.write(Constants.SERVICE, Constants.AUTO_OPEN_CLOSE, new byte[] {0});
                automodeViewMvc.setAutomodeChecked(AutomodeOptions.OPEN, false);
            }
        }
    }

    @Override
    public void onComplete(String tag, Bundle data) {
        Log.d(LOG_TAG, "onComplete: ");
        switch (tag){
            case "IGNORE_BATTERY_OPTIMIZATION":
                // Ignores a callback with no bundle; otherwise the open switch follows the boolean
                // stored in the bundle.
                if (data == null) return;
                automodeViewMvc.setAutomodeChecked(AutomodeOptions.OPEN,
                        data.getBoolean("ALERT_DIALOG_FRAGMENT_LISTENER_AUTO_OPEN"));
                break;
            default:
                break;
        }
    }

    @Override
    public void positiveClick(String tag) {
        // The user accepted the auto-close warning, so the close mode is only now applied and sent
        // to the lock.
        if (tag.equals("ALERT_TASK_ACTIVATE_AUTOMATIC_CLOSE_MODE")) { //AUTO CLOSE
            toggleAutomodeOpenClose(AutomodeOptions.CLOSE, true);
        }
    }

    @Override
    public void negativeClick(String tag) {
        // The user declined the warning; the flag and switch go back to off and nothing is sent to
        // the lock.
        if (tag.equals("ALERT_TASK_ACTIVATE_AUTOMATIC_CLOSE_MODE")) { //AUTO CLOSE
            isAutoClose = false;
            automodeViewMvc.setAutomodeChecked(AutomodeOptions.CLOSE, false);
        }
    }

    @Override
    public void onAutomodeOpenClicked(boolean isChecked) {
        // Auto-open has no confirmation dialog and is applied at once.
        toggleAutomodeOpenClose(AutomodeOptions.OPEN, isChecked);

    }

    /**
     * Updates the flag, the view and automode, then sends the new mode. Stored settings are
     * changed only when the lock confirms, in onSuccess or onNotifyStatus. The no-bond packet is
     * built by noBondManager.response from the Base64-decoded auth id with one extra byte
     * appended, the automode response command, and the three bytes automode, openDistance and
     * closeDistance. For example, turning open on with close off is confirmed in onNotifyStatus as
     * value 2, open only.
     */
    private void toggleAutomodeOpenClose(AutomodeOptions autoMode, boolean isChecked){
        if (autoMode == AutomodeOptions.OPEN) { //autoOpen
            isAutoOpen = isChecked;
        } else { //autoClose
            isAutoClose = isChecked;
        }
        automodeViewMvc.toggleAutoModeOptions(autoMode, isChecked);
        setAutomode();
        if(StartApplication.getLock().isNoBond()){//NO_BOND
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                    noBondManager.response(
                            Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(),0),
                                    new byte[] {(byte)0x12}),
                            Commands.RESPONSE_AUTOMODE,
                            new byte[]{automode, openDistance, closeDistance}));
        }else{//ST_BOND
            //write automode open or close
            leDevice.write(Constants.SERVICE, Constants.AUTO_OPEN_CLOSE, new byte[] {automode});
        }
    }

    @Override
    public void onAutomodeCloseClicked(boolean isChecked) {
        // Turning auto-close on first shows a warning; the change is applied only in
        // positiveClick. Turning it off is applied at once.
        if (isChecked){
            ShowDialogHelper.showDialog(
                    AlertDialogFragment.newInstance(
                            getString(R.string.settings_auto_lock_warning_title),
                            getString(R.string.settings_auto_lock_warning_text),
                            getString(R.string.accept),
                            getString(R.string.cancel),
                            null,
                            "ALERT_TASK_ACTIVATE_AUTOMATIC_CLOSE_MODE",
                            null),
                    this,
                    "TAG_ACTIVATE_AUTOMATIC_CLOSE_MODE");
        } else {
            toggleAutomodeOpenClose(AutomodeOptions.CLOSE, isChecked);
        }
    }

    @Override
    public void onAutomodeOpenDistanceChanged(int progress) {
        // Shares the counter with the close handler.
        ++check;
        if (check >= 1){
            // The raw slider position is kept; the firmware shift is added back when settings are
            // saved and uploaded.
            openDistanceSb = progress;
            // Example: on firmware 14, slider 2 becomes index 3 and byte 2; on newer firmware,
            // slider 2 becomes index 2 and byte 1.
            if(firmwareVersion <= 14){//older firmware: the slider starts one step higher
                setOpenDistance(progress+1);
            }else{
                setOpenDistance(progress);
            }
            if(StartApplication.getLock().isNoBond()){//NO_BOND
                // A no-bond lock receives the full packet, so the current automode and
                // closeDistance are sent again with the new open distance.
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                        noBondManager.response(
                                Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(),0),
                                        new byte[] {(byte)0x12}),
                                Commands.RESPONSE_AUTOMODE,
                                new byte[]{automode, openDistance, closeDistance}));
            }else{//ST_BOND
                //write distance open
                leDevice.write(Constants.SERVICE, Constants.DISTANCE_OPEN, new byte[] {openDistance});
            }
        }
    }

    @Override
    public void onAutomodeCloseDistanceChanged(int progress) {
        ++check;
        if (check >= 1){
            // The close slider needs no shift; for example, slider 0 is index 0 and lock byte 5.
            closeDistanceSb = progress;
            setCloseDistance(progress);
            // As with the open slider, a no-bond lock gets all three values, while a bonded lock
            // gets only the close distance byte.
            if(StartApplication.getLock().isNoBond()){//NO_BOND
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                        noBondManager.response(
                                Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(),0),
                                        new byte[] {(byte)0x12}),
                                Commands.RESPONSE_AUTOMODE,
                                new byte[]{automode, openDistance, closeDistance}));
            }else{//ST_BOND
                //write distance close
                leDevice.write(Constants.SERVICE, Constants.DISTANCE_CLOSE, new byte[] {closeDistance});
            }
        }
    }

    @Override
    public void onInfoAutomodeOpenClicked() {
        // Plain help dialog with no buttons or callback.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_auto_unlock_help));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onInfoAutomodeCloseClicked() {
        // Same help dialog as for auto-open, with the auto-lock text.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_auto_lock_help));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
    /*
        the user has pressed deactivate do no disturb mode
    */
    @Override
    public void onDeactivateDoNotDisturbModeClicked() {
        // On a no-bond lock the indicator stays on until a WRITE_SUCCESS status clears it in
        // onNotifyStatus. On a bonded lock the view is cleared before the device call is made.
        if(StartApplication.getLock().isNoBond()){//NO_BOND
            noBondManager.deactivateDoNotDisturbMode();
        }else{
            automodeViewMvc.setDoNotDisturbMode(false);
            leDevice.deactivateDoNotDisturbMode();
        }
    }
    //**************************************************************************//
    //******************************ReadWriteListener***************************//
    //**************************************************************************//
    /*
        Save the settings sent and received from the lock in
        StartApplication.getSettings().getAutomaticSettings()
     */
    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent) {
        // No-bond writes go through USER_INPUT_OUTPUT and get their save toast from
        // onNotifyStatus, so this branch skips them to avoid a second toast.
        if(readWriteEvent.charUuid() != Constants.USER_INPUT_OUTPUT) {
            ToastHelper.makeToast(
                    this,
                    getString(R.string.toast_changes_have_been_saved),
                    Toast.LENGTH_SHORT,
                    R.layout.custom_toast_save,
                    R.id.custom_toast_container);
        }
        // Mode byte from the lock: 0 means both off, 1 close only, 2 open only, 3 both. The
        // automatic-reconnect value is taken from data_int(true). Byte 0 keeps the current
        // reconnect value while do-not-disturb is active, and bytes 1 to 3 clear the
        // do-not-disturb flag.
        if (readWriteEvent.charUuid() == Constants.AUTO_OPEN_CLOSE) {
            final byte data = readWriteEvent.data_byte();
            switch (data) {
                case 0x00:
                    if(!StartApplication.getLock().isDoNotDisturbModeActivated()){
                        StartApplication.getSettings().getAutomaticSettings().setAutomaticReconnect(readWriteEvent.data_int(true));
                    }
                    StartApplication.getSettings().getAutomaticSettings().setAutoOpen(false);
                    StartApplication.getSettings().getAutomaticSettings().setAutoClose(false);
                    break;
                case 0x01:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getAutomaticSettings().setAutomaticReconnect(readWriteEvent.data_int(true));
                    StartApplication.getSettings().getAutomaticSettings().setAutoOpen(false);
                    StartApplication.getSettings().getAutomaticSettings().setAutoClose(true);
                    break;
                case 0x02:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getAutomaticSettings().setAutomaticReconnect(readWriteEvent.data_int(true));
                    StartApplication.getSettings().getAutomaticSettings().setAutoOpen(true);
                    StartApplication.getSettings().getAutomaticSettings().setAutoClose(false);
                    // From API 23 on, enabling auto-open shows the app's battery optimisation
                    // dialog when the check fails, and also any dialog that PowerManagement
                    // returns. The IGNORE_BATTERY_OPTIMIZATION tag sends the result to onComplete.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if(!Check.checkBatteryOptimization()){
                            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_title),
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_msg),
                                    StartApplication.getAppContext().getString(R.string.open),
                                    StartApplication.getAppContext().getString(R.string.cancel),
                                    null,
                                    "IGNORE_BATTERY_OPTIMIZATION",
                                    null),
                                    this,
                                    "TAG_IGNORE_BATTERY_OPTIMIZATION"
                            );
                        }
                        AlertDialog dialog = PowerManagement.getBatteryOptimizationDialog(this);
                        if(dialog != null){
                            dialog.show();
                        }
                    }
                    break;
                case 0x03:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getAutomaticSettings().setAutomaticReconnect(readWriteEvent.data_int(true));
                    StartApplication.getSettings().getAutomaticSettings().setAutoOpen(true);
                    StartApplication.getSettings().getAutomaticSettings().setAutoClose(true);
                    // Same battery optimisation prompts as in case 0x02, because auto-open is
                    // enabled here as well.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if(!Check.checkBatteryOptimization()){
                            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_title),
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_msg),
                                    StartApplication.getAppContext().getString(R.string.open),
                                    StartApplication.getAppContext().getString(R.string.cancel),
                                    null,
                                    "IGNORE_BATTERY_OPTIMIZATION",
                                    null),
                                    this,
                                    "TAG_IGNORE_BATTERY_OPTIMIZATION"
                            );
                        }
                        AlertDialog dialog = PowerManagement.getBatteryOptimizationDialog(this);
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                    break;
                default:
                    // Unknown mode bytes leave the stored flags unchanged.
                    Log.e(LOG_TAG, "read auto open close: Bad value read, saving nothing locally.");
            }

        } else if (readWriteEvent.charUuid() == Constants.DISTANCE_OPEN) {
            // Reverses setOpenDistance. For example, byte 0x01 is stored as index 2 and byte 0x06
            // as index 0. Unknown bytes are only logged.
            final byte data = readWriteEvent.data_byte();
            switch (data) {
                case 0x06:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(0);
                    break;
                case 0x05:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(1);
                    break;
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
                default:
                    Log.e(LOG_TAG, "read distance open: Bad value read, saving nothing locally.");
            }
        } else if (readWriteEvent.charUuid() == Constants.DISTANCE_CLOSE) {
            // Reverses setCloseDistance: bytes 1 to 4 keep their value and byte 5 is stored as
            // index 0.
            final byte data = readWriteEvent.data_byte();
            switch (data) {
                case 0x01:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(1);
                    break;
                case 0x02:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(2);
                    break;
                case 0x03:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(3);
                    break;
                case 0x004:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(4);
                    break;
                case 0x005:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(0);
                    break;
                default:
                    Log.e(LOG_TAG, "read distance close: Bad value read, saving nothing locally.");
            }
        }
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        // A failure caused by a lost connection shows the not-connected text; any other status is
        // logged and shown as a generic error.
        if(status == ReadWriteListener.Status.NOT_CONNECTED){
            ToastHelper.makeToast(
                    this,
                    getString(R.string.snackbar_settings_not_connected_text),
                    Toast.LENGTH_LONG,
                    R.layout.custom_toast_error,
                    R.id.custom_toast_container);
        }else{
            Log.d(LOG_TAG, "onFailed: " + status.toString());
            ToastHelper.makeToast(
                    this,
                    getString(R.string.toast_some_error_occurred),
                    Toast.LENGTH_LONG,
                    R.layout.custom_toast_error,
                    R.id.custom_toast_container);
        }
    }

    //**************************************************************************//
    //******************************my NoBondManager Listener*******************
    //**************************************************************************//
    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers commandNumber, byte[] encryptedData) {

    }

    /**
     * Both no-bond data callbacks are empty; this screen reacts only to onNotifyStatus.
     */
    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers commandNumbers, byte[] data) {

    }

    /*
        parameter [noBondStatus] has an enum type [NoBondStatus] with the states
        of the no-bonding function; handled here:
            AUTHENTICATION_SUCCESSFUL
            WRITE_SUCCESS
            ERROR_DND_IS_ACTIVE
            ERROR_TIMEOUT
     */
    @Override
    public void onNotifyStatus(NoBondStatus noBondStatus) {
        // A no-bond write sends no value back, so the settings are saved from this activity's own
        // fields instead of lock data. The mapping matches the AUTO_OPEN_CLOSE branch of
        // onSuccess, except that the reconnect value is set to the automode number itself.
        if(noBondStatus == NoBondStatus.WRITE_SUCCESS) {
                ToastHelper.makeToast(
                        this,
                        getString(R.string.toast_changes_have_been_saved),
                        Toast.LENGTH_SHORT,
                        R.layout.custom_toast_save,
                        R.id.custom_toast_container);
            // Any successful no-bond write also clears the do-not-disturb indicator in the view.
            automodeViewMvc.setDoNotDisturbMode(false);
            //save changes in the settings
            Lock lock = StartApplication.getLock();
            AutomaticSettings autoSettings = StartApplication.getSettings().getAutomaticSettings();
            // Distances are saved as slider-based indices, not lock bytes. For example, firmware
            // 14 with open slider 2 stores open index 3.
            switch (automode){
                case 0:
                    if (!lock.isDoNotDisturbModeActivated()){
                        autoSettings.setAutomaticReconnect(0);
                    }
                    autoSettings.setAutoOpen(false);
                    autoSettings.setAutoClose(false);
                    break;
                case 1:
                    lock.setDoNotDisturbModeActivated(false);
                    autoSettings.setAutomaticReconnect(1);
                    autoSettings.setAutoOpen(false);
                    autoSettings.setAutoClose(true);
                    break;
                case 2:
                    lock.setDoNotDisturbModeActivated(false);
                    autoSettings.setAutomaticReconnect(2);
                    autoSettings.setAutoOpen(true);
                    autoSettings.setAutoClose(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if(!Check.checkBatteryOptimization()){
                            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_title),
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_msg),
                                    StartApplication.getAppContext().getString(R.string.open),
                                    StartApplication.getAppContext().getString(R.string.cancel),
                                    null,
                                    "IGNORE_BATTERY_OPTIMIZATION",
                                    null),
                                    this,
                                    "TAG_IGNORE_BATTERY_OPTIMIZATION"
                            );
                        }
                        AlertDialog dialog = PowerManagement.getBatteryOptimizationDialog(this);
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                    break;
                case 3:
                    lock.setDoNotDisturbModeActivated(false);
                    autoSettings.setAutomaticReconnect(3);
                    autoSettings.setAutoOpen(true);
                    autoSettings.setAutoClose(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if(!Check.checkBatteryOptimization()){
                            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_title),
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_msg),
                                    StartApplication.getAppContext().getString(R.string.open),
                                    StartApplication.getAppContext().getString(R.string.cancel),
                                    null,
                                    "IGNORE_BATTERY_OPTIMIZATION",
                                    null),
                                    this,
                                    "TAG_IGNORE_BATTERY_OPTIMIZATION"
                            );
                        }
                        AlertDialog dialog = PowerManagement.getBatteryOptimizationDialog(this);
                        if(dialog != null){
                            dialog.show();
                        }
                    }
                    break;
                default:
                    Log.e(LOG_TAG, "read auto open close: Bad value read, saving nothing locally.");
            }
            //save openDistance and closeDistance
            autoSettings.setDistanceOpen(firmwareVersion <= 14 ? openDistanceSb + 1 : openDistanceSb);
            autoSettings.setDistanceClose(closeDistanceSb);
            // Only GPS locks upload the new values to the server.
            if(lock.isGPS()){
                uploadAutomodeSettings(lock, StartApplication.getUser_2());
            }

        }else if(noBondStatus == NoBondStatus.ERROR_DND_IS_ACTIVE){
            ToastHelper.makeToast(
                    this,
                    getString(R.string.toast_error_dnd_is_active),
                    Toast.LENGTH_SHORT,
                    R.layout.custom_toast_error,
                    R.id.custom_toast_container);
            // The write was refused, so setUI puts the view back to stored values and recomputes
            // automode and the lock bytes; the view then shows do-not-disturb mode and the device
            // is asked to update the lock.
            setUI();
            automodeViewMvc.setDoNotDisturbMode(true);
            leDevice.updateLock(true);
        }else if(noBondStatus == NoBondStatus.ERROR_TIMEOUT){
            ToastHelper.makeToast(
                    this,
                    getString(R.string.toast_error_time_out),
                    Toast.LENGTH_SHORT,
                    R.layout.custom_toast_error,
                    R.id.custom_toast_container);
            // The same rollback as for do-not-disturb, without changing the indicator.
            setUI();
        }else if(noBondStatus == NoBondStatus.AUTHENTICATION_SUCCESSFUL){
            // Authentication enables the form that onCreate disabled for unauthenticated no-bond
            // locks.
            enableSettings();
        }
    }

    /**
     * The server receives the automode byte and the stored distance indices, as rssiOpen and
     * rssiClose, not the lock distance bytes.
     */
    private void uploadAutomodeSettings(final Lock lock, final User user){
        // The same map is used for the first request and for any retry after a new session.
        final UseCaseSync useCaseSync = new UseCaseSync();
        final Map<String, Object> options = new HashMap<>();
        options.put("autoOpen", automode);
        options.put("rssiOpen", firmwareVersion <= 14 ? openDistanceSb + 1 : openDistanceSb);
        options.put("rssiClose", closeDistanceSb);
        useCaseSync.registerListener(new UseCaseSync.Listener() {
            @Override
            public void onSettingsSynchronized() {

            }

            @Override
            public void onNickNameSynchronized() {

            }

            @Override
            public void onColorCodeSynchronized() {

            }

            @Override
            public void onError(VolleyError error, int errorTries) {
                // On an auth failure, while errorTries is 2 or less, a new session is fetched with
                // the stored token and the same request is sent again once it arrives. Other
                // errors are ignored.
                if(error instanceof AuthFailureError && errorTries <= 2){
                    final Session session = new Session();
                    // Falls back to an empty string when no token is stored.
                    final String token = SharedPreferencesManager.getInstance().load(
                            "TOKEN",
                            "");
                    session.getSession(token);
                    session.registerListener(new Session.Listener() {
                        @Override
                        public void newSessionFetched() {
                            useCaseSync.putSettings(lock, user, options);//retry with the new session
                        }
                    });
                }
            }
        });
        // Sends the first request; results are reported only to the listener registered above.
        useCaseSync.putSettings(lock, user, options);
    }
}
