/*
 * Ties the home view to shared Bluetooth objects: the activity registers itself as listener on the
 * view, the LE device, the connection state, the no-bond manager and the application, and removes
 * every one of these in onStop. Start-up loads the lock, from the database after a process start,
 * then lays out the screen and may connect automatically. Device callbacks are posted with
 * runOnUiThread, and refreshConnection chooses the connected, connecting or disconnected look from
 * isReady and isConnected. Lock commands leave through lockAction, and the lock state and battery
 * level reported back are stored on the application's Lock before the view reads them from there.
 */
package de.talrolor.haveltec.ilockit.screens.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.ReadWriteListener;
import com.cyritro.sweetblue.utils.BleSetupHelper;
import com.cyritro.sweetblue.utils.Uuids;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState;
import de.talrolor.haveltec.ilockit.bluetooth.device.LESubscribeListener;
import de.talrolor.haveltec.ilockit.bluetooth.device.Lockstates;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.GpsSubscriptionLicenseHelper;
import de.talrolor.haveltec.ilockit.helper.Permissions;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.TimeCheck;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.advertisment.FirebaseAdDialogFragment;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.map.MapDialogFragment;
import de.talrolor.haveltec.ilockit.screens.rating.RatingDialogFragment;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;

import org.threeten.bp.ZonedDateTime;

/**
 * Main screen: connects to the current lock, locks and unlocks it and shows its connection, lock
 * state and battery. Without a lock it offers the set-up.
 * Extras: OPEN_FIREBASE_AD_DIALOG_FRAGMENT (with imageUrl, buttonText, buttonUrl, dialogMessage)
 * shows the ad, DONT_RECONNECT_AUTO_ID skips the automatic connect, SET_UP_FINISH_TO_HOME (right
 * after a set-up) skips the rating prompt.
 */
public class HomeActivity extends BaseNavDrawerActivity implements HomeViewMvc.Listener, LEDevice.Listener,
        LEDevice.ProgressListener, LESubscribeListener, LEDeviceState.ConnectionStateListener,
        NoBondManager.Listener, StartApplication.ServiceLoadedModelListener {

    private static final String LOG_TAG = HomeActivity.class.getName();

    /**
     * Map action; MapDialogFragment enables it again when it closes.
     */
    public MenuItem item;
    /**
     * Do-not-disturb action; it stays null until onCreateOptionsMenu runs, which is why
     * updateMenuItems checks it.
     */
    private MenuItem itemDoNotDisturb;

    private HomeViewMvc homeViewMvc;
    /**
     * These three come from getInstance and are shared beyond this activity, so the listeners
     * registered on them are removed again in onStop.
     */
    private SharedPreferencesManager sharedPreferencesManager;
    private LEDeviceImpl leDevice;
    private NoBondManager noBondManager;

    /**
     * The lock movement being shown, so a status for the same movement does not restart the
     * animation.
     */
    private LockOperations runningOperation;
    /**
     * True only while a connect started by the reconnect button is running; onProgressStop shows
     * the not-found dialog only in that case and then clears the flag.
     */
    private boolean isReconnectByUser;

    /**
     * Set-up starts only if every requested permission was granted and the Bluetooth check passes;
     * otherwise the denial alert appears. The launcher is a field because
     * registerForActivityResult has to be called before the activity is started.
     */
    private final ActivityResultLauncher<String[]> requestBluetoothPermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (!result.containsValue(false) && Permissions.isBluetoothPermissionsGranted()) {
                    startSetUp();
                } else {
                    Permissions.showBTPermissionDenialAlert(this, "ACTIVITY_TAG_HOME");
                }
            });

    /**
     * Separate listener for lock commands, so write answers do not reach this activity's own
     * onSuccess; a successful write needs nothing here because the new state arrives later.
     */
    private final LEDevice.Listener lockActionListener = new LEDevice.Listener() {
        @Override
        public void onSuccess(ReadWriteListener.ReadWriteEvent info) {
            // The new state arrives as a notification.
        }

        @Override
        public void onFailed(ReadWriteListener.Status status) {
            Log.e(LOG_TAG, "lock action failed: " + status);
            // refreshConnection redraws from the current state; for a ready lock this ends the
            // movement animation and shows the stored lock state again.
            runOnUiThread(() -> refreshConnection());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        noBondManager = NoBondManagerImpl.getInstance();
        leDevice = LEDeviceImpl.getInstance();

        homeViewMvc = new HomeViewMvcImpl(LayoutInflater.from(this), null);
        homeViewMvc.setLottieAnimationView(R.raw.lock_animation);
        setToolbarText(getString(R.string.app_name), null);
        setContentView(homeViewMvc.getRootView());

        // Without the service (or before it ran) the BLE managers are set up here.
        if (LEManagerImpl.getInstance().getSweetBlueManager() == null) {
            LEManagerImpl.getInstance().init(getApplicationContext());
        }
        // Runs after the manager check; loadLock calls it once more after the database lock has
        // been set as the device.
        leDevice.init();

        // Registration comes before loadLock so that callbacks from the connect it may start are
        // received.
        registerListeners();
        loadLock();

        // Only on a fresh start and not when the activity is recreated, so the ad or rating dialog
        // does not show twice.
        if (savedInstanceState == null) {
            showAdOrRatingDialog();
        }
    }

    @Override
    protected void onRestart() {
        // onStop removed every listener, so coming back registers them again and redraws, because
        // callbacks were missed while the activity was stopped.
        super.onRestart();
        registerListeners();
        setUpLayout();
    }

    @Override
    protected void onStop() {
        // The shared objects keep no callbacks into a stopped activity; onRestart adds them back.
        super.onStop();
        homeViewMvc.unregisterListener(this);
        leDevice.unregisterListener(this);
        leDevice.unregisterProgressListener(this);
        leDevice.unregisterLESubscribeListener(this);
        LEDeviceState.getInstance().unregisterConnectionStateListener(this);
        noBondManager.unregisterListener(this);
        StartApplication.unregisterListener(this);
    }

    /**
     * Each registration here has its matching unregister call in onStop.
     */
    private void registerListeners() {
        homeViewMvc.registerListener(this);
        leDevice.registerListener(this);
        leDevice.registerProgressListener(this);
        leDevice.registerLESubscribeListener(this);
        LEDeviceState.getInstance().registerConnectionStateListener(this);
        noBondManager.registerListener(this);
        StartApplication.registerListener(this);
    }

    /**
     * After a process start only defaults are loaded; the stored lock then comes from the
     * database.
     */
    private void loadLock() {
        // The database is asked only when the lock in memory is still the default one and this is
        // not the first start; FIRST_START_LS counts as true when nothing is stored.
        if (Lock.isSupposedInDefaultState(StartApplication.getLock()) && !sharedPreferencesManager.load(SharedPreferencesManager.FIRST_START_LS, true)) {
            // setUpLayout and autoConnect run inside the callback, after the lookup, whether or
            // not a lock was found.
            new DbGetAllForALock((lock, settings, keyFob) -> {
                // A found lock that is not the default becomes the current device, the LE device
                // is initialised again for it, and the service is started.
                if (lock != null && !Lock.isSupposedInDefaultState(lock)) {
                    LEManagerImpl.getInstance().setDevice(lock, settings, keyFob);
                    leDevice.init();
                    StartApplication.setIsLoadDataModelWasSuccess(true);
                    startService(new Intent(this, LEService.class));
                }
                setUpLayout();
                autoConnect();
            }).execute();
        } else {
            setUpLayout();
            autoConnect();
        }
    }

    private void autoConnect() {
        // Nothing happens when the caller asked for no automatic connect, when there is no lock,
        // or when a connection already exists.
        if (getIntent().getBooleanExtra("DONT_RECONNECT_AUTO_ID", false) || !hasLock() || isConnected()) {
            return;
        }
        // Only with Bluetooth active; otherwise the disconnected view with its reconnect button is
        // left.
        if (LEManagerImpl.getInstance().isBleActive()) {
            // Automatic connects never lead to the not-found dialog.
            isReconnectByUser = false;
            connect();
        }
    }

    /**
     * With location permission the lock is searched first, so a lock out of range ends the
     * progress with "not found".
     */
    private void connect() {
        if (Permissions.isLocation(this)) {
            leDevice.scanReconnect();
        } else {
            leDevice.reconnect();
        }
    }

    private void showAdOrRatingDialog() {
        Bundle extras = getIntent().getExtras();
        // The ad takes priority over the rating prompt; it needs its flag and a buttonUrl, and the
        // other extras are passed on as they are.
        if (extras != null && extras.getBoolean("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", false)
                && extras.getString("buttonUrl") != null) {
            ShowDialogHelper.showDialog(FirebaseAdDialogFragment.newInstance(extras.getString("imageUrl"),
                    extras.getString("buttonText"), extras.getString("buttonUrl"), extras.getString("dialogMessage")),
                    this, "TAG_FIREBASE_AD");
        } else if (!getIntent().getBooleanExtra("SET_UP_FINISH_TO_HOME", false) && isRatingDue()) {
            ShowDialogHelper.showDialog(new RatingDialogFragment(), this, "TAG_RATING");
        }
    }

    /**
     * Two days after the install, then two weeks after each "later".
     */
    private boolean isRatingDue() {
        // Once the user has rated, the prompt does not come back.
        if (sharedPreferencesManager.load(SharedPreferencesManager.HAS_RATED_LS, false)) {
            return false;
        }
        TimeCheck timeCheck = getCompositionRoot().getTimeCheck();
        // A stored 0 means no rating check happened yet, so the install date decides; any other
        // value is compared as the time of the last check.
        long lastRatingCheck = sharedPreferencesManager.load(SharedPreferencesManager.LAST_RATING_CHECK_LS, 0L);
        return lastRatingCheck == 0 ? timeCheck.isMoreThan2DaysAfterInstallDate(StartApplication.getInstallDate())
                : timeCheck.isMoreThan2WeeksAfterLatestRating(lastRatingCheck);
    }

    //region state
    private boolean hasLock() {
        // A device object alone does not count; the lock must also differ from the default lock.
        return StartApplication.getDevice() != null && !Lock.isSupposedInDefaultState(StartApplication.getLock());
    }

    private boolean isConnected() {
        return StartApplication.getDevice() != null && StartApplication.getDevice().is(BleDeviceState.CONNECTED);
    }

    /**
     * Connected and, for no-bond locks, authenticated: commands can be sent.
     */
    private boolean isReady() {
        // Example: a bonded lock is ready as soon as it is CONNECTED, while a no-bond lock keeps
        // the connecting look until the manager reports authentication.
        return isConnected() && (!StartApplication.getLock().isNoBond() || noBondManager.isAuthenticated());
    }
    //endregion

    //region UI
    /**
     * Shows the current lock (or the set-up offer without one). Also called by
     * SharedPreferencesManager.asyncClear after a lock was removed.
     */
    public void setUpLayout() {
        Lock lock = StartApplication.getLock();
        if (!hasLock()) {
            // Without a lock only the set-up offer is visible, and name, battery and license
            // warning are reset.
            homeViewMvc.setLockName("");
            homeViewMvc.setInitVisibility(View.VISIBLE);
            homeViewMvc.setLockControlVisibility(View.GONE);
            homeViewMvc.setReconnectVisibility(View.GONE);
            homeViewMvc.setUndefinedStateVisibility(View.GONE);
            homeViewMvc.setConnectionStateVisibility(View.INVISIBLE);
            homeViewMvc.setBatteryLevel(Lock.UNKNOWN_BATTERY_LEVEL);
            homeViewMvc.setTrackingLicenseWarningIsVisible(false);
        } else {
            homeViewMvc.setLockName(lock.getNickName() == null ? lock.getName() : lock.getNickName());
            homeViewMvc.setInitVisibility(View.GONE);
            // The warning appears only for GPS locks whose license is not valid at this moment.
            homeViewMvc.setTrackingLicenseWarningIsVisible(lock.isGPS()
                    && !GpsSubscriptionLicenseHelper.isLockLicenseValid(lock, ZonedDateTime.now()));
            // The connection area, lock controls and battery are drawn by refreshConnection rather
            // than here.
            refreshConnection();
        }
        // The menu follows whether a lock exists; updateMenuItems returns early until the menu has
        // been created.
        updateMenuItems();
    }

    private void refreshConnection() {
        if (!hasLock()) {
            return;
        }
        // isReady is checked first because a ready lock is also connected; a connected but not
        // authenticated no-bond lock falls through to the connecting look.
        if (isReady()) {
            showConnected();
        } else if (isConnected()) {
            showConnecting();
        } else {
            showDisconnected();
        }
    }

    private void showConnected() {
        homeViewMvc.setConnectionState(HomeStates.CONNECTED);
        homeViewMvc.setReconnectVisibility(View.GONE);
        showLockState();
    }

    private void showConnecting() {
        homeViewMvc.setConnectionState(HomeStates.INITIALIZING);
        // INVISIBLE rather than GONE keeps the space of the controls while connecting.
        homeViewMvc.setLockControlVisibility(View.INVISIBLE);
        homeViewMvc.setUndefinedStateVisibility(View.INVISIBLE);
        homeViewMvc.setReconnectVisibility(View.VISIBLE);
        homeViewMvc.setReconnectText(getString(R.string.progress_connect), false);
    }

    private void showDisconnected() {
        // Dropping the running movement lets the next status start its animation fresh after a
        // reconnect.
        runningOperation = null;
        homeViewMvc.setConnectionState(HomeStates.DISCONNECTED);
        homeViewMvc.setLockControlVisibility(View.INVISIBLE);
        homeViewMvc.setUndefinedStateVisibility(View.INVISIBLE);
        homeViewMvc.setReconnectVisibility(View.VISIBLE);
        homeViewMvc.setReconnectText(getString(R.string.home_activity_reconnect), true);
        // The last known battery level and lock state stay visible while disconnected.
        homeViewMvc.setBatteryLevel(StartApplication.getLock().getBatteryLevel());
        showLockStateAnimation();
    }

    /**
     * Button text and animation follow the stored lock state (1 locked, 0 open).
     */
    private void showLockState() {
        // The movement is over once a state is shown, so a later movement animates again.
        runningOperation = null;
        homeViewMvc.setBatteryLevel(StartApplication.getLock().getBatteryLevel());
        homeViewMvc.setLockControlVisibility(View.VISIBLE);
        // Any stored value other than 1 is shown as open.
        if (StartApplication.getLock().getLockState() == 1) {
            homeViewMvc.setLockControlText(getString(R.string.home_activity_open_lock), true);
        } else {
            homeViewMvc.setLockControlText(getString(R.string.home_activity_close_lock), true);
        }
        showLockStateAnimation();
    }

    /**
     * The animation closes from 0 to 0.5 and opens from 0.5 to 1, so 0.5 shows the closed lock
     * and 0 the open one.
     */
    private void showLockStateAnimation() {
        if (StartApplication.getLock().getLockState() == 1) {
            homeViewMvc.setLottieAnimationProgress(0.5f, 1.0f);
        } else {
            homeViewMvc.setLottieAnimationProgress(0.0f, 0.5f);
        }
    }

    private void showOperation(LockOperations operation) {
        // Example: the button starts CLOSES, then the lock's CLOSE notification maps to CLOSES
        // again, so the animation already running is not restarted.
        if (runningOperation != operation) {
            runningOperation = operation;
            homeViewMvc.startLockAnimation(operation);
        }
    }

    private void showUndefinedState() {
        // Clearing the operation lets a later movement animate again.
        runningOperation = null;
        homeViewMvc.setLockControlVisibility(View.INVISIBLE);
        homeViewMvc.setUndefinedStateVisibility(View.VISIBLE);
    }

    private void showLockControlError(int messageId, int linkId) {
        // The controls return to the stored state before the error dialog opens over them.
        showLockState();
        ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(getString(R.string.error_title_lock),
                getString(messageId), getString(R.string.sb_ok), null, getString(R.string.more_infos),
                AlertDialogFragment.ALERT_TASK_MORE_INFOR_FOR_LOCK_CONTROLL_ERROR, getString(linkId)),
                this, "TAG_LOCK_CONTROLL_ERROR");
    }

    private void showToast(int textId) {
        ToastHelper.makeToast(this, getString(textId), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
    }

    private void updateMenuItems() {
        // onCreateOptionsMenu can run after setUpLayout; it calls this again once both items
        // exist.
        if (itemDoNotDisturb == null || item == null) {
            return;
        }
        itemDoNotDisturb.setVisible(hasLock());
        item.setVisible(hasLock());
        homeViewMvc.setItemDoNotDisturbMode(StartApplication.getLock().isDoNotDisturbModeActivated(), itemDoNotDisturb);
    }
    //endregion

    //region menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        itemDoNotDisturb = menu.findItem(R.id.menu_home_do_not_disturb);
        item = menu.findItem(R.id.menu_home_map);
        updateMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_home_do_not_disturb) {
            toggleDoNotDisturbMode();
            return true;
        } else if (menuItem.getItemId() == R.id.menu_home_map) {
            // Disabled until the map dialog closes, so it opens only once.
            item.setEnabled(false);
            ShowDialogHelper.showDialog(new MapDialogFragment(), this, "TAG_DIALOG_MAP");
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void toggleDoNotDisturbMode() {
        // A mode change needs a ready lock; otherwise only a toast appears.
        if (!isReady()) {
            showToast(R.string.snackbar_settings_not_connected_text);
            return;
        }
        // The new value is the opposite of the stored flag; no-bond locks go through the no-bond
        // manager and bonded locks through the LE device.
        boolean activate = !StartApplication.getLock().isDoNotDisturbModeActivated();
        if (StartApplication.getLock().isNoBond()) {
            if (activate) noBondManager.activateDoNotDisturbMode(); else noBondManager.deactivateDoNotDisturbMode();
        } else {
            if (activate) leDevice.activateDoNotDisturbMode(); else leDevice.deactivateDoNotDisturbMode();
        }
        // The icon follows the request at once, without waiting for an answer from the lock.
        homeViewMvc.setItemDoNotDisturbMode(activate, itemDoNotDisturb);

        // The help dialog shows only when switching on and while
        // DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT_LS is true, which is also its value when unset.
        if (activate && sharedPreferencesManager.load(SharedPreferencesManager.DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT_LS, true)) {
            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(getString(R.string.dialog_do_not_disturb_title),
                    getString(R.string.dialog_do_not_disturb_text), getString(R.string.sb_ok), null,
                    getString(R.string.dialog_never_show_again), AlertDialogFragment.ALERT_TASK_DO_NOT_DISTURB_MODE, null),
                    this, "TAG_DO_NOT_DISTURB_MODE");
        }
    }
    //endregion

    //region navigation
    @Override
    public void onLockSwitched() {
        super.onLockSwitched();
        // A movement of the previous lock no longer applies, so it is dropped before the redraw.
        runningOperation = null;
        setUpLayout();
    }
    //endregion

    //region view callbacks
    @Override
    public void onReconnectClicked() {
        if (!hasLock()) {
            return;
        }
        // runEnabler takes care of the Bluetooth setup first; the connect starts only when that
        // succeeds and is marked as user-started, so a missing lock brings up the not-found
        // dialog.
        BleSetupHelper.runEnabler(LEManagerImpl.getInstance().getSweetBlueManager(), this, result -> {
            if (result.getSuccessful()) {
                isReconnectByUser = true;
                connect();
            }
        });
    }

    @Override
    public void onLockControlClicked() {
        if (!isReady()) {
            return;
        }
        // The button offers "close" while the lock is open.
        lockAction(homeViewMvc.checkLockState() ? LockOperations.CLOSES : LockOperations.OPENS);
    }

    @Override
    public void onStartSetUpClicked() {
        // Below Android S set-up starts at once; from S on it starts here only when
        // manageBluetoothScanConnectPermission returns true, and otherwise the launcher callback
        // can start it after the request.
        if (!Utils.isAndroidSOrHigher() || Permissions.manageBluetoothScanConnectPermission(this, requestBluetoothPermissionsLauncher)) {
            startSetUp();
        }
    }

    @Override
    public void onUndefinedClicked(LockOperations state) {
        // The buttons of the undefined state pass the wanted movement directly.
        if (isReady()) {
            lockAction(state);
        }
    }

    /**
     * Bonded: 1 (lock) or 0 (unlock) on LOCKSTATE. No-bond: the lock action 0x01 (close) or 0x0A
     * (open) with the next counter value.
     */
    private void lockAction(LockOperations operation) {
        boolean close = operation == LockOperations.CLOSES;
        // The animation starts before the write; the final state comes later as a notification,
        // and a failed write redraws through lockActionListener.
        showOperation(operation);
        if (StartApplication.getLock().isNoBond()) {
            // The request is the stored Base64 auth id with one fixed byte appended;
            // noBondManager.response combines it with the lock action, and the result is written
            // to USER_INPUT_OUTPUT.
            byte[] request = Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{0x12});
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                    noBondManager.response(request, Commands.RESPONSE_LOCK_ACTION,
                            noBondManager.createLockAction(close ? (byte) 0x01 : (byte) 0x0A)),
                    lockActionListener);
        } else {
            leDevice.write(Constants.SERVICE, Constants.LOCKSTATE, new byte[]{(byte) (close ? 1 : 0)}, lockActionListener);
        }
    }

    private void startSetUp() {
        Intent intent = new Intent(this, SetUpActivity.class);
        // FIRST_START_LS counts as true when nothing is stored.
        intent.putExtra("FIRST_I_LOCK_IT", sharedPreferencesManager.load(SharedPreferencesManager.FIRST_START_LS, true));
        intent.putExtra("PERMISSIONS_GRANTED", Permissions.isLocation(this));
        startActivity(intent);
        // Home finishes itself, so the set-up screen takes its place.
        finish();
    }
    //endregion

    //region BLE callbacks
    @Override
    public void onProgressStart() {
        // BLE callbacks can arrive off the UI thread, so every view change in them is posted with
        // runOnUiThread.
        runOnUiThread(this::showConnecting);
    }

    @Override
    public void onProgressStop(boolean isLockFound) {
        runOnUiThread(() -> {
            // The screen is redrawn first, and the dialog is an addition on top of that.
            refreshConnection();
            // Example: the user taps reconnect, the scan ends with isLockFound false and the
            // never-show flag unset, so the dialog opens; an automatic connect with the same
            // result shows nothing.
            if (!isLockFound && isReconnectByUser
                    && !sharedPreferencesManager.load(SharedPreferencesManager.NEVER_SHOW_AGAIN_NOT_FOUND_DIALOG_SP, false)) {
                ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(getString(R.string.dialog_ili_not_found_title),
                        getString(R.string.dialog_ili_not_found_text), getString(R.string.sb_ok), null,
                        getString(R.string.dialog_never_show_again), AlertDialogFragment.ALERT_TASK_I_L_I_NOT_FOUND, null),
                        this, "TAG_I_L_I_NOT_FOUND");
            }
            // Reset after every progress end, so a later automatic connect does not count as
            // user-started.
            isReconnectByUser = false;
        });
    }

    @Override
    public void onConnected() {
        // No-bond locks still authenticate; AUTHENTICATION_SUCCESSFUL follows.
        runOnUiThread(this::refreshConnection);
    }

    @Override
    public void onDisconnected(String address) {
        runOnUiThread(this::refreshConnection);
    }

    @Override
    public void onLockStateChanged(Lockstates newLockState) {
        runOnUiThread(() -> {
            // States not listed here cause no change.
            switch (newLockState) {
                case LOCKED:
                case UNLOCKED:
                    showLockState();
                    break;
                case ERROR_BLOCK_LOCK_WHILE_CLOSING:
                    showLockControlError(R.string.error_lock_close, R.string.close_lock_error_link);
                    break;
                case ERROR_BLOCK_LOCK_WHILE_OPENING:
                    showLockControlError(R.string.error_lock_open, R.string.open_lock_error_link);
                    break;
                case ERROR_LOCK_MOVE_WHILE_CLOSING:
                    showLockControlError(R.string.error_lock_move, R.string.move_lock_error_link);
                    break;
            }
        });
    }

    /**
     * Answers of the reads the service sends after a bonded connect.
     */
    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent info) {
        runOnUiThread(() -> {
            if (Constants.LOCKSTATE.equals(info.charUuid())) {
                int state = info.data_byte();
                // Only 0 (open) and 1 (locked) are stored; any other byte leaves the stored state
                // as it was.
                if (state == 0 || state == 1) {
                    StartApplication.getLock().setLockState(state);
                    // The value is stored in any case, but the view changes only when the lock is
                    // ready, so a lock that is still connecting keeps that look.
                    if (isReady()) showLockState();
                }
            } else if (Uuids.BATTERY_LEVEL.equals(info.charUuid())) {
                // The level is stored on the lock first and then read back for the view, so every
                // later redraw shows the same value.
                StartApplication.getLock().setBatteryLevel(info.data_int(true));
                homeViewMvc.setBatteryLevel(StartApplication.getLock().getBatteryLevel());
            }
        });
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        Log.w(LOG_TAG, "onFailed: " + status);
    }

    @Override
    public void onNotifyStatus(NoBondStatus action) {
        runOnUiThread(() -> {
            // A status can still arrive after the lock was removed; in that case nothing changes.
            if (!hasLock()) {
                return;
            }
            switch (action) {
                // For no-bond locks authentication completes the connect, so the connected view
                // appears here rather than in onConnected.
                case AUTHENTICATION_SUCCESSFUL:
                case BONDING_COMPLETED:
                    showConnected();
                    break;
                // The movements in progress only animate; the final states CLOSED and OPEN store 1
                // or 0 and show the controls.
                case CLOSE:
                    showOperation(LockOperations.CLOSES);
                    break;
                case OPENS:
                    showOperation(LockOperations.OPENS);
                    break;
                case CLOSED:
                    StartApplication.getLock().setLockState(1);
                    showLockState();
                    break;
                case OPEN:
                    StartApplication.getLock().setLockState(0);
                    showLockState();
                    break;
                case LOCKSTATE_UNDEFINED:
                    showUndefinedState();
                    break;
                case ERROR_BLOCK_LOCK_WHILE_CLOSING:
                    showLockControlError(R.string.error_lock_close, R.string.close_lock_error_link);
                    break;
                case ERROR_BLOCK_LOCK_WHILE_OPENING:
                    showLockControlError(R.string.error_lock_open, R.string.open_lock_error_link);
                    break;
                case ERROR_LOCK_MOVE_WHILE_CLOSING:
                    showLockControlError(R.string.error_lock_move, R.string.move_lock_error_link);
                    break;
                case ERROR_DND_IS_ACTIVE:
                    // The lock did not move, so the screen is redrawn from the connection state
                    // and a toast gives the reason.
                    refreshConnection();
                    showToast(R.string.toast_error_dnd_is_active);
                    break;
                case ERROR_TIMEOUT:
                    refreshConnection();
                    showToast(R.string.toast_error_time_out);
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers commandNumber, byte[] value) {
    }

    /**
     * Lock state answer: 0x0B open, 0x02 closed. Battery answer: the level in percent.
     */
    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers commandNumber, byte[] value) {
        // Empty answers are dropped before anything is posted, so value[0] below always exists.
        if (value == null || value.length == 0) {
            return;
        }
        runOnUiThread(() -> {
            // Example: a LOCK_STATE answer starting with 0x02 stores 1 (locked) and one starting
            // with 0x0B stores 0; any other first byte is ignored.
            if (commandNumber == NoBondCommandNumbers.LOCK_STATE && (value[0] == 0x0B || value[0] == 0x02)) {
                StartApplication.getLock().setLockState(value[0] == 0x02 ? 1 : 0);
                if (isReady()) showLockState();
            } else if (commandNumber == NoBondCommandNumbers.BATTERY_LEVEL) {
                // & 0xFF reads the byte as unsigned, so a byte 0xC8 becomes 200 rather than -56.
                StartApplication.getLock().setBatteryLevel(value[0] & 0xFF);
                homeViewMvc.setBatteryLevel(StartApplication.getLock().getBatteryLevel());
            }
        });
    }

    @Override
    public void onModelLoadedCompleted(boolean isLoaded) {
        // The application finished loading its model, so the screen is rebuilt from the lock it
        // now holds.
        runOnUiThread(this::setUpLayout);
    }
    //endregion
}
