/*
 * Settings screen for the currently selected lock: it shows the lock's name, firmware and personal
 * code, and runs the remove-lock and factory-reset flows. Both flows follow the same chain: an
 * optional server unlink for GPS locks, then a write to the lock over BLE, then deletion of local
 * database rows and preferences, then a return to HomeActivity. The activity listens to the BLE
 * connection state and, for no-bond locks, to the NoBondManager, and enables the settings only
 * when the device is connected (and, for no-bond locks, authenticated). The current lock and
 * device come from StartApplication and are read again at each step rather than cached.
 */
package de.talrolor.haveltec.ilockit.screens.settings.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.ReadWriteListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.SnackbarHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseFactoryReset;
import de.talrolor.haveltec.ilockit.network.UtilsNetwork;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.changelockname.ChangeLockNameDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.firmwareupdate.FirmwareUpdateDialogFragment;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.screens.settings.account.changepersonalcode.ChangePersonalCodeDialogFragment;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbDeleteCacheForDeviceId;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbRemoveLock;

/**
 * Acts as listener for four sources: view clicks, BLE connection changes, AlertDialogFragment
 * buttons and no-bond status notifications. All of them call back into the same methods that show
 * or hide the progress view and enable or disable the settings.
 */
public class SettingsMyILockItActivity extends BaseActivity implements SettingsMyILockItViewMvc.Listener, LEDeviceState.ConnectionStateListener, AlertDialogFragment.AlertDialogListener, NoBondManager.Listener {

    private static final String LOG_TAG = SettingsMyILockItActivity.class.getName();

    /**
     * View wrapper that owns the layout. Every flow shows progress through it, and every path that
     * ends or fails must call hideProgress on it.
     */
    private SettingsMyILockItViewMvc myILockItViewMvc;
    private SharedPreferencesManager sharedPreferencesManager;
    private LEManager leManager;
    private LEDevice leDevice;
    /**
     * Set in onCreate only when the lock at creation time is a no-bond lock, and null otherwise.
     * Code that calls isAuthenticated on it relies on having checked isNoBond first.
     */
    private NoBondManager noBondManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        myILockItViewMvc = new SettingsMyILockItViewMvcImpl(LayoutInflater.from(this), null);
        myILockItViewMvc.registerListener(this);
        setToolbarText(getString(R.string.my_i_lock_it), null);
        leManager = LEManagerImpl.getInstance();
        leDevice = LEDeviceImpl.getInstance();
        // init runs before the connection-state listener is registered, so the listener attaches
        // to the state object that init prepares.
        leDevice.init();
        leDevice.getLEDeviceState().registerConnectionStateListener(this);
        // The no-bond manager is subscribed only for no-bond locks, so onNotifyStatus fires only
        // for them.
        if (StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }
        // The labels are filled in before setContentView. disableSettings must run after it,
        // because its snackbar looks up R.id.container in the content view.
        setLayout();
        setContentView(myILockItViewMvc.getRootView());
        if (StartApplication.getDevice() != null) {
            // A no-bond lock needs both a BLE connection and authentication. Either missing
            // condition disables the settings, and the snackbar may be shown twice when both are
            // missing.
            if (noBondManager != null) {
                if (!noBondManager.isAuthenticated()) {
                    disableSettings();
                }
            }
            // When StartApplication.getDevice() is null, neither check runs and the settings stay
            // in whatever state the view starts in.
            if (!StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                disableSettings();
            }
        }
    }

    /**
     * Turns a personal code string into the text shown in the remove-lock alert. Each character
     * becomes a space followed by an emoji chosen by its value. Characters are compared by char
     * code, so 48 to 51 are the digits '0' to '3'.
     */
    private String setUpCode(String persCodeWeNeed){
        StringBuilder persCodeReal = new StringBuilder();

        // Every character, recognised or not, adds a leading space, so the result starts with a
        // space. For "0312" the result is four space-plus-emoji pairs. Any other character, and
        // any position past index 5, adds only the space.
        for (int i = 0; i < persCodeWeNeed.length(); i++) {
            persCodeReal.append(" ");

            // Within one digit branch, indexes 0 to 5 all add the same code point, so only the
            // digit decides the emoji.
            if (persCodeWeNeed.charAt(i) == 48) {
                if (i  == 0 ) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x1f49a));
                } else if (i == 1) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x1f49a));
                } else if (i == 2) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x1f49a));
                } else if (i == 3) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x1f49a));
                } else if (i == 4) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x1f49a));
                } else if (i == 5) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x1f49a));
                }

            } else if (persCodeWeNeed.charAt(i) == 49) {
                if (i  == 0 ) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x1f499));
                } else if (i == 1) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x1f499));
                } else if (i == 2) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x1f499));
                } else if (i == 3) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x1f499));
                } else if (i == 4) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x1f499));
                } else if (i == 5) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x1f499));
                }

            } else if (persCodeWeNeed.charAt(i) == 50) {
                if (i  == 0 ) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x2764));
                } else if (i == 1) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x2764));
                } else if (i == 2) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x2764));
                } else if (i == 3) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x2764));
                } else if (i == 4) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x2764));
                } else if (i == 5) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x2764));
                }

            } else if (persCodeWeNeed.charAt(i) == 51) {
                if (i  == 0 ) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x26aa));
                } else if (i == 1) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x26aa));
                } else if (i == 2) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x26aa));
                } else if (i == 3) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x26aa));
                } else if (i == 4) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x26aa));
                } else if (i == 5) {
                    persCodeReal.append(Utils.getEmojiByUnicode(0x26aa));
                }
            }
        }

        return persCodeReal.toString();
    }

    /**
     * Builds and shows the confirmation dialog for removing the lock. On confirm, it picks one of
     * three paths by lock type: unlink on the server first (GPS), write a delete command to the
     * lock (authenticated no-bond), or local removal only.
     */
    private void showRemoveLockAlert() {

        // get pesonal Code

        String messageFromResource;

        // The code is inserted into the message only when it is non-null and not the "NO_HW_2"
        // marker. Otherwise the plain removal text is used.
        if (StartApplication.getLock().getPersCode() != null && !StartApplication.getLock().getPersCode().equals("NO_HW_2")) {
            messageFromResource = getString(R.string.alert_remove_lock_with_personal_code, setUpCode(StartApplication.getLock().getPersCode()));
        } else {
            messageFromResource = getString(R.string.alert_remove_lock);
        }


        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageFromResource)
        .setPositiveButton(getString(R.string.remove_lock), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Progress is shown before any branch runs. Every branch and error handler below
                // is responsible for hiding it again.
                myILockItViewMvc.showProgress(getString(R.string.progress_remove_lock));
                try {
                    if (StartApplication.getLock().isGPS()) {
                        UseCaseFactoryReset useCaseFactoryReset = new UseCaseFactoryReset();
                        // The unlink request is sent before the listener is registered. The
                        // listener is created once and also receives the results of the retries
                        // made in onError.
                        useCaseFactoryReset.unlinkDevice(StartApplication.getLock().getLockId(), 0);
                        useCaseFactoryReset.registerListener(new UseCaseFactoryReset.Listener() {
                            @Override
                            public void onDeviceUnlink(String body) {
                                // After a successful server unlink, the delete command goes to the
                                // lock only when it is connected and authenticated. Otherwise only
                                // local data is removed. This branch calls noBondManager, which is
                                // set in onCreate only for no-bond locks.
                                if (StartApplication.getDevice() != null && StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                                    if (noBondManager.isAuthenticated()) {
                                        writeRemoveLock();
                                    } else {
                                        removeLock();
                                    }
                                } else {
                                    removeLock();
                                }
                            }

                            @Override
                            public void onError(VolleyError error, int errorTries) {
                                Log.e(LOG_TAG, "onError: ", error);
                                if (error instanceof ClientError) {
                                    ToastHelper.makeToast(SettingsMyILockItActivity.this, UtilsNetwork.parseVolleyError(error), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                    myILockItViewMvc.hideProgress();
                                } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                    ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.server_error_no_connection_to_server), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                    myILockItViewMvc.hideProgress();
                                } else if (error instanceof ServerError) {
                                    ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.server_error_server_could_not_be_found), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                    myILockItViewMvc.hideProgress();
                                } else if (error instanceof NetworkError) {
                                    ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                    myILockItViewMvc.hideProgress();
                                } else if (error instanceof ParseError) {
                                    ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.server_error_parsing), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                    myILockItViewMvc.hideProgress();
                                } else if (error instanceof AuthFailureError && errorTries <= 2) {
                                    Session session = new Session();
                                    session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                                    useCaseFactoryReset.unlinkDevice(StartApplication.getLock().getLockId(), 0);
                                } else {
                                    myILockItViewMvc.hideProgress();
                                    ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                }
                            }
                        });
                    } else if (StartApplication.getLock().isNoBond()) {
                        if (noBondManager.isAuthenticated()) {
                            writeRemoveLock();
                        } else {
                            removeLock();
                        }
                    } else {
                        removeLock();
                    }
                    dialog.dismiss();

                } catch (NullPointerException e) {
                    myILockItViewMvc.hideProgress();
                    ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
                    e.printStackTrace();
                }
            }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Create the AlertDialog object and show it
        builder.create();
        builder.show();
    }

    /**
     * Deletes the current lock locally and moves to the next one. The database row is removed
     * first, then the preference keys tied to the lock, then the remaining locks are reloaded to
     * choose what HomeActivity shows.
     */
    private void removeLock() {
        // The id is captured before the async delete so the task gets the lock that was current
        // when removal began.
        final int deviceId = StartApplication.getLock().getId();

        new DbRemoveLock(new DbRemoveLock.DatabaseListener() {
            @Override
            public void onCompleted() {
                // Resets the last-selected-device key to a fixed literal before the per-lock keys
                // are removed.
                sharedPreferencesManager.save("LAST_SELECTED_DEVICE", "60:35:4B:79:D8:0B");
                // Two keys are derived from the MAC address: the MAC itself and "IV_" plus the
                // MAC. Both go, so no stale per-lock values remain.
                sharedPreferencesManager.remove(StartApplication.getLock().getMacAddress());
                sharedPreferencesManager.remove("IV_" + StartApplication.getLock().getMacAddress());
                // GPS locks also keep a sync flag keyed by lock name and a cache keyed by server
                // lock id. Both are cleared.
                if (StartApplication.getLock().isGPS()) {
                    sharedPreferencesManager.remove("IS_SETTINGS_SYNCHRONIZED_" + StartApplication.getLock().getName());
                    new DbDeleteCacheForDeviceId().execute(StartApplication.getLock().getLockId());
                }

                // All getLock() reads above run before initDefault or setDevice in this callback,
                // so they still refer to the removed lock.
                new DbGetAllForALock(new DbGetAllForALock.DatabaseListener() {
                    @Override
                    public void onComplete(Lock lock, Settings settings, KeyFob keyFob) {
                        // Listeners are stopped before forgetDevice so no connection callbacks
                        // reach this activity while the device is dropped.
                        leDevice.getLEDeviceState().stopAllListeners();
                        leDevice.forgetDevice();
                        myILockItViewMvc.hideProgress();

                        // A null lock means no other lock is stored. In that case all preferences
                        // are cleared asynchronously and the app falls back to its defaults.
                        // Otherwise the returned lock with its settings and key fob becomes the
                        // active device.
                        if (lock == null) {
                            sharedPreferencesManager.asyncClear(StartApplication.getLock().isNoBond());
                            StartApplication.initDefault();
                        } else {
                            leManager.setDevice(lock, settings, keyFob);
                        }

                        // HomeActivity is started in both cases, and this activity finishes so
                        // that back does not return to a lock that no longer exists.
                        Intent intent = new Intent(SettingsMyILockItActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).execute();

            }

            @Override
            public void onCancelled() {
                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
                myILockItViewMvc.hideProgress();
            }
        }).execute(deviceId);
    }

    /**
     * Local cleanup after the lock has accepted a factory reset. Unlike removeLock, it forgets the
     * device before the database delete and clears all preferences instead of only the per-lock
     * keys.
     */
    private void factoryReset() {
        leDevice.getLEDeviceState().stopAllListeners();
        leDevice.forgetDevice();
        final int deviceId = StartApplication.getLock().getId();
        new DbRemoveLock(new DbRemoveLock.DatabaseListener() {
            @Override
            public void onCompleted() {
                // GPS-only data is removed before clear runs, while getLock() still returns the
                // reset lock.
                if (StartApplication.getLock().isGPS()) {
                    sharedPreferencesManager.remove("IS_SETTINGS_SYNCHRONIZED_" + StartApplication.getLock().getName());
                    new DbDeleteCacheForDeviceId().execute(StartApplication.getLock().getLockId());
                }
                // The reload waits for the preference clear callback. The second argument is the
                // no-bond flag read before anything is reset.
                sharedPreferencesManager.clear(() -> {
                    new DbGetAllForALock(new DbGetAllForALock.DatabaseListener() {
                        @Override
                        public void onComplete(Lock lock, Settings settings, KeyFob keyFob) {
                            myILockItViewMvc.hideProgress();
                            // When another lock remains, the first-start and intro flags are saved
                            // as false so the intro is not shown again after the clear. LEService
                            // is then stopped and started so it picks up the newly set device.
                            if (lock != null) {
                                sharedPreferencesManager.save("FIST_START", false);
                                sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
                                leManager.setDevice(lock, settings, keyFob);
                                Intent pairmanagerService = new Intent(SettingsMyILockItActivity.this, LEService.class);
                                stopService(pairmanagerService);
                                startService(pairmanagerService);
                            } else {
                                // With no lock left the defaults are restored, but the welcome
                                // intro is still kept off.
                                StartApplication.initDefault();
                                sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
                            }

                            Intent intent = new Intent(SettingsMyILockItActivity.this, HomeActivity.class);
                            // Home is started in a new task, unlike the same step in removeLock.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }).execute();
                }, StartApplication.getLock().isNoBond());


            }

            @Override
            public void onCancelled() {
                myILockItViewMvc.hideProgress();
                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
            }
        }).execute(deviceId);
    }

    /**
     * Sends the delete-peer response to the lock's user I/O characteristic. The key input is the
     * Base64-decoded auth id with byte 0x12 appended, and the payload is the decoded auth id
     * itself. Only a successful write leads to removeLock. A failed write hides progress and keeps
     * all local data.
     */
    private void writeRemoveLock() {
        leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{0x12}), Commands.RESPONSE_DELETE_PEER, Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)), new LEDevice.Listener() {
            @Override
            public void onSuccess(ReadWriteListener.ReadWriteEvent e) {
                removeLock();
            }

            @Override
            public void onFailed(ReadWriteListener.Status status) {
                myILockItViewMvc.hideProgress();
                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
            }
        });
    }

    /**
     * Sends the device-settings response with payload 0x02 over the auth service, using the same
     * key input as writeRemoveLock.
     */
    private void writeFactoryResetToLock() {
        leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{0x12}), Commands.RESPONSE_DEVICE_SETTINGS, new byte[]{0x02}), new LEDevice.Listener() {
            // A successful write does nothing here. Local cleanup waits for onNotifyStatus to
            // report FACTORY_RESET_SUCCESS, and progress stays visible until then or until
            // ERROR_TIMEOUT.
            @Override
            public void onSuccess(ReadWriteListener.ReadWriteEvent e) {
            }

            @Override
            public void onFailed(ReadWriteListener.Status status) {
                myILockItViewMvc.hideProgress();
                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
            }
        });
    }

    /**
     * Greys out the settings and shows the not-connected snackbar. Called from onCreate and on
     * each disconnect.
     */
    private void disableSettings() {
        myILockItViewMvc.disableSettings();
        SnackbarHelper.show(findViewById(R.id.container), getString(R.string.snackbar_settings_not_connected_text), getString(R.string.snackbar_hide), getResources().getColor(R.color.alarmRed));
    }

    private void enableSettings() {
        myILockItViewMvc.enableSettings();

    }

    /**
     * Fills the header from the current lock: the nickname, or the name when there is no nickname,
     * plus the firmware string, which gets an " I LOCK IT+ " infix for plus locks.
     */
    public void setLayout() {
        String lockName = (StartApplication.getLock().getNickName() == null) ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        myILockItViewMvc.setLockName(getString(R.string.i_lock_it_name) + lockName);
        String firmversion = (StartApplication.getLock().isILockITPlus()) ? getString(R.string.firmversion) + " I LOCK IT+ " + StartApplication.getLock().getFirmwareVersion() : getString(R.string.firmversion) + " " + StartApplication.getLock().getFirmwareVersion();
        myILockItViewMvc.setFirmwareVersion(firmversion);
        // Hardware version 2 or higher has a personal code section. The code is shown unless it
        // equals the "PERS_CODE" marker. Lower versions hide that part of the layout.
        if (StartApplication.getLock().getHardwareVersion() >= 2) {
            myILockItViewMvc.setPersonalCodeText(getString(R.string.personal_Code));
            if(!StartApplication.getLock().getPersCode().equals("PERS_CODE")){
                myILockItViewMvc.setPersonalCode(StartApplication.getLock().getPersCode());
            }
        } else {
            myILockItViewMvc.hideLayoutForHW1();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, SettingsMenuActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        myILockItViewMvc.registerListener(this);
        if (leDevice != null) {
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }
        if (noBondManager != null) {
            noBondManager.registerListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        myILockItViewMvc.unregisterListener(this);
        if (leDevice != null) {
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }
        if (noBondManager != null) {
            noBondManager.unregisterListener(this);
        }
    }

    @Override
    public void onDisconnected(String device) {
        disableSettings();
    }

    @Override
    public void onConnected() {
        if (!StartApplication.getLock().isNoBond()) {
            enableSettings();
        } else {
            if (noBondManager.isAuthenticated()) {
                enableSettings();
            }
        }
    }

    @Override
    public void onFactoryResetClicked() {
        ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                getString(R.string.settings_reset_title),
                getString(R.string.settings_reset_text),
                getString(R.string.settings_reset),
                getString(R.string.no),
                null,
                "FACTORY_RESET",
                null
        ), this, "TAG_FACTORY_RESET");
    }

    @Override
    public void onChangeLockNameClicked() {
        String lockName = (StartApplication.getLock().getNickName() == null) ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        ShowDialogHelper.showDialog(ChangeLockNameDialogFragment.newInstance(
                StartApplication.getLock().getMacAddress(),
                lockName,
                99
        ), this, "TAG_CHANGE_LOCK_NAME");
    }

    @Override
    public void onFirmwareUpdateClicked() {
        ShowDialogHelper.showDialog(FirmwareUpdateDialogFragment.newInstance(false, false, 0, (byte) 0x00), this, "TAG_FIRMWARE_UPDATE");
    }

    @Override
    public void onChangePersonalCodeClicked() {
        if (StartApplication.getLock().isGPS()) {
            if (Utils.isNetworkAvailable(StartApplication.getAppContext())) {
                ShowDialogHelper.showDialog(new ChangePersonalCodeDialogFragment(), this, "TAG_COLOR_PICKER");
            } else {
                ToastHelper.makeToast(this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
            }
        } else {
            ShowDialogHelper.showDialog(new ChangePersonalCodeDialogFragment(), this, "TAG_COLOR_PICKER");
        }
    }

    @Override
    public void onRemoveLockClicked() {
        if (leManager.isBleActive()) {
            showRemoveLockAlert();
        } else {
            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                    getString(R.string.dialog_ble_title),
                    getString(R.string.dialog_ble_text),
                    getString(R.string.dialog_ble_turn_ble_on),
                    getString(R.string.cancel),
                    null,
                    "TURN_BLUETOOTH_ON",
                    null
            ), this, "TAG_TURN_BLUETOOTH_ON");

        }
    }

    @Override
    public void negativeClick(String tag) {

    }

    @Override
    public void positiveClick(String tag) {
        myILockItViewMvc.showProgress(getString(R.string.progress_reset_lock));
        // No-bond locks go through the authenticated command. An unauthenticated no-bond lock just
        // has its progress hidden and nothing is sent.
        if (StartApplication.getLock().isNoBond()) {
            if (noBondManager.isAuthenticated()) {
                if (StartApplication.getLock().isGPS()) {
                    Log.d(LOG_TAG, "positiveClick: sart sending the request");
                    UseCaseFactoryReset useCaseFactoryReset = new UseCaseFactoryReset();
                    // Same unlink request as in removal, but with 1 as the second argument instead
                    // of 0.
                    useCaseFactoryReset.unlinkDevice(StartApplication.getLock().getLockId(), 1);
                    useCaseFactoryReset.registerListener(new UseCaseFactoryReset.Listener() {
                        @Override
                        public void onDeviceUnlink(String body) {
                            Log.d(LOG_TAG, "onDeviceUnlink: " + body);
                            // The lock command is sent only after the server unlink succeeds.
                            writeFactoryResetToLock();
                        }

                        @Override
                        public void onError(VolleyError error, int errorTries) {
                            Log.e(LOG_TAG, "onError: ", error);
                            if (error instanceof ClientError) {
                                ToastHelper.makeToast(SettingsMyILockItActivity.this, UtilsNetwork.parseVolleyError(error), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                myILockItViewMvc.hideProgress();
                            } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.server_error_no_connection_to_server), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                myILockItViewMvc.hideProgress();
                            } else if (error instanceof ServerError) {
                                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.server_error_server_could_not_be_found), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                myILockItViewMvc.hideProgress();
                            } else if (error instanceof NetworkError) {
                                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                myILockItViewMvc.hideProgress();
                            } else if (error instanceof ParseError) {
                                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.server_error_parsing), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                myILockItViewMvc.hideProgress();
                            } else if (error instanceof AuthFailureError && errorTries <= 2) {
                                Session session = new Session();
                                session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                                useCaseFactoryReset.unlinkDevice(StartApplication.getLock().getLockId(), 1);
                            } else {
                                myILockItViewMvc.hideProgress();
                                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            }
                        }
                    });

                } else {
                    writeFactoryResetToLock();
                }
            } else {
                myILockItViewMvc.hideProgress();
            }
        } else {
            // Bonded locks get the single byte 0x02 on the OTHERS characteristic, and local
            // cleanup runs as soon as the write succeeds, with no status notification in between.
            leDevice.write(Constants.SERVICE, Constants.OTHERS, new byte[]{0x02}, new LEDevice.Listener() {
                @Override
                public void onSuccess(ReadWriteListener.ReadWriteEvent e) {
                    factoryReset();
                }

                @Override
                public void onFailed(ReadWriteListener.Status status) {
                    myILockItViewMvc.hideProgress();
                    ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
                }
            });
        }
    }

    @Override
    public void onComplete(String tag, Bundle bundle) {

    }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        switch (status) {
            case AUTHENTICATION_SUCCESSFUL -> enableSettings();
            case FACTORY_RESET_SUCCESS -> factoryReset();
            case ERROR_TIMEOUT -> {
                ToastHelper.makeToast(this, getString(R.string.toast_error_time_out), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                myILockItViewMvc.hideProgress();
            }
        }
    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers commandNumbers, byte[] data) {
    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers commandNumbers, byte[] data) {
    }
}
