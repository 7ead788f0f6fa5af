/*
 * Runs the firmware update dialog for a lock or a key fob. It reads battery level and lock state,
 * asks the server for the newest version of the matching firmware type and compares it with the
 * installed one. An out-of-date device lets the user download a zip into private app storage, then
 * start a DFU run through DfuServiceInitiator, while DfuProgressListenerImpl reports back by
 * writing this fragment's package-private fields. Out-of-date Plus locks first get a bootloader
 * run. NoBond locks must pass a DFU challenge on a separate DFU target. Key fobs are scanned for,
 * connected and bonded first.
 */
package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.BleManagerState;
import com.cyritro.sweetblue.DiscoveryListener;
import com.cyritro.sweetblue.ManagerStateListener;
import com.cyritro.sweetblue.ReadWriteListener;
import com.cyritro.sweetblue.utils.Uuids;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.LEWriter;
import de.talrolor.haveltec.ilockit.bluetooth.LeNotify;
import de.talrolor.haveltec.ilockit.bluetooth.UtilsLE;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.bluetooth.services.DfuService;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.DownloadHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.helper.UtilsNavigator;
import de.talrolor.haveltec.ilockit.network.FirmwareVersionOptions;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseFirmwareVersions;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.network.VolleyRequestQueue;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

import static de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands.REQUEST_BATTERY_LEVEL;
import static de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands.REQUEST_LOCK_STATE;
import static de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands.RESPONSE_DEVICE_SETTINGS;
import static de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands.RESPONSE_START_DFU;
import static de.talrolor.haveltec.ilockit.constants.Constants.GENERAL_INPUT_OUTPUT;
import static de.talrolor.haveltec.ilockit.constants.Constants.LOCKSTATE;
import static de.talrolor.haveltec.ilockit.constants.Constants.OTHERS;
import static de.talrolor.haveltec.ilockit.constants.Constants.SERVICE;
import static de.talrolor.haveltec.ilockit.constants.Constants.USER_INPUT_OUTPUT;
import static de.talrolor.haveltec.ilockit.screens.firmwareupdate.FirmwareUpdateLayoutViews.*;

/**
 * Acts as listener for the view, the version request, the connected device, the NoBond manager and
 * the LE manager. Every callback works on the same instance fields, so the order in which replies
 * arrive (battery, lock state, version, challenge) decides which layout ends up visible.
 */
public class FirmwareUpdateDialogFragment extends DialogFragment implements FirmwareUpdateViewMvc.Listener,
        UseCaseFirmwareVersions.Listener, LEDevice.Listener, NoBondManager.Listener, LEManager.Listener {

    /**
     * Package-private so DfuProgressListenerImpl logs under the same tag through its static
     * import.
     */
    final static String LOG_TAG = FirmwareUpdateDialogFragment.class.getName();

    /**
     * Packet receipt notification interval passed to every DfuServiceInitiator built here: the
     * target acknowledges after every 6 data packets.
     */
    private static final int PRN_VALUE = 6;
    /**
     * Request code that onRequestPermissionsResult reacts to; a grant re-runs
     * showInitFirmwareProgress.
     */
    private static final int MY_PERMISSION_WRITE_REQUEST_CODE = 31;

    /**
     * Key fob serial number padded by Utils.formatLeadingZeroes. Devices match when their native
     * name contains "KEYFOB-" followed by this text.
     */
    private String serialNum;

    /**
     * Set by DfuProgressListenerImpl after the bootloader run completes; read only there, to
     * choose the STARTING_PART_TWO layout.
     */
    boolean isSecondPartStarted;

    FirmwareUpdateViewMvc firmwareUpdateViewMvc;

    Context context;

    /**
     * Set by updateBootloader so the next download and start use BOOTLOADER;
     * DfuProgressListenerImpl clears it when the bootloader run completes.
     */
    boolean isBootloaderUpdate;
    /**
     * URL of the next zip to fetch. Set by firmwareIsOutOfDate or updateBootloader, and replaced
     * with the follow-up Plus firmware link while a bootloader download is handled.
     */
    private String downloadLink;
    /**
     * Zip used by the current DFU run. For NoBond it is set at start and read later, when the
     * challenge answer succeeds.
     */
    File mFile;

    /**
     * Server entry of the Plus firmware, kept so the bootloader download can look up the link of
     * the firmware that follows it.
     */
    private JSONObject jsonObject;

    private boolean isKeyFobCH;
    /**
     * isKeyFob and isKeyFobCH come from the arguments; isKeyFob also decides which branch of
     * DfuProgressListenerImpl runs.
     */
    boolean isKeyFob;
    /**
     * Installed key fob version from the arguments. Only the key fob cases of
     * onFirmwareVersionFetched compare it; the lock cases use the lock's stored version.
     */
    private byte firmwareVersion;

    /**
     * prepareLock requires this to be true. Bonded locks set it from a read whose first byte is 0;
     * NoBond locks set it from a notification whose first byte is 11.
     */
    private boolean lockState;
    /**
     * Last battery reading; prepareLock needs at least 40.
     */
    private byte batteryLevel;

    /**
     * Builder of the current DFU run, created anew for every start. In the NoBond flow it targets
     * the DFU target's address instead of the lock's.
     */
    DfuServiceInitiator initiator;

    /**
     * Set by DfuProgressListenerImpl when DFU starts; from then on checkTransferStart leaves the
     * layout alone.
     */
    boolean isFirmewareUpdateStarted = false;

    /**
     * Singletons obtained in onCreateView. noBondManager stays null unless the lock is NoBond, so
     * NoBond-only code relies on that lock type.
     */
    NoBondManager noBondManager;
    LEDevice leDevice;
    LEManager leManager;

    /**
     * Created only for NoBond starts. The runnable shows the error layout if no DFU challenge
     * arrives within 10 s. It is removed when the challenge arrives or in the listener's onError.
     */
    Handler handlerTimeout;
    Runnable runTimeout;

    /**
     * Non-null once a DFU challenge has arrived; only the NoBond DFU flow sets it.
     */
    private byte[] challenge;
    /**
     * DFU target found by the scan after the challenge; the listener calls undiscover on it after
     * an error.
     */
    BleDevice dfuTarg;

    /**
     * Key fob found by the scan or in the device list. If it is still null when scanning ends, the
     * key fob was not found.
     */
    BleDevice leKeyFob;

    /**
     * A single instance, so the object registered in showInitFirmwareProgress is the same one
     * unregistered in onDestroy.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerImpl(this);

    /**
     * Creates an instance of FirmwareUpdateDialogFragment.
     *
     * @param isKeyFob              if a key fob update needs to be done.
     * @param isKeyFobCH            if the key fob firmware type is 'CH'.
     * @param keyFobSerialNum       key fob serial number
     * @param keyFobFirmwareVersion the version of the key fob firmware.
     * @return FirmwareUpdateDialogFragment.
     */
    public static FirmwareUpdateDialogFragment newInstance(boolean isKeyFob, boolean isKeyFobCH, int keyFobSerialNum, byte keyFobFirmwareVersion) {
        FirmwareUpdateDialogFragment firmwareUpdateFragment = new FirmwareUpdateDialogFragment();
        Bundle args = new Bundle();

        args.putBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB", isKeyFob); // true if a key fob needs to be updated
        args.putBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB_CH", isKeyFobCH); // key fob firmware type is "CH"
        args.putInt("FIRMWARE_UPDATE_DIALOG_KEY_FOB_SERIAL_NUM", keyFobSerialNum); // key fob serial number
        args.putByte("FIRMWARE_UPDATE_DIALOG_KEY_FOB_FIRMWARE_VERSION", keyFobFirmwareVersion); // key fob firmware version
        // Arguments are kept across fragment re-creation. They are read back in
        // showInitFirmwareProgress, not in onCreate.
        firmwareUpdateFragment.setArguments(args);

        return firmwareUpdateFragment;
    }

    // ________________________________  FRAGMENT LIFE CYCLE __________________________________________

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside taps don't close the dialog; the close button goes through
        // onCloseClicked.
        setCancelable(false);

        firmwareUpdateViewMvc = new FirmwareUpdateViewMvcImpl(LayoutInflater.from(getContext()), container);

        // register listener
        leManager = LEManagerImpl.getInstance();
        leManager.registerListener(this);

        // register listener
        leDevice = LEDeviceImpl.getInstance();
        leDevice.registerListener(this);

        // stop all device state listeners
        leDevice.getLEDeviceState().stopAllListeners();

        // noBondManager is created only for NoBond locks; every later NoBond branch relies on it
        // being set here.
        if (StartApplication.getLock().isNoBond()) {
            // register listener
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }

        firmwareUpdateViewMvc.registerListener(this);

        // show init progress first
        showInitFirmwareProgress();

        return firmwareUpdateViewMvc.getRootView();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This stored context is used by startFirmwareUpdate, reInitService and onDestroy. Nothing
        // clears it, so it stays set after the fragment detaches.
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the registrations that onStop removes. On the first resume, onCreateView has
        // already registered the same listeners.
        firmwareUpdateViewMvc.registerListener(this);

        if (leDevice != null) {
            leDevice.registerListener(this);
        }

        if (leManager != null) {
            leManager.registerListener(this);
        }

        if (noBondManager != null) {
            noBondManager.registerListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister event listener
        DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        firmwareUpdateViewMvc.unregisterListener(this);

        if (leDevice != null) {
            leDevice.unregisterListener(this);
        }

        // No null check here: leManager is set in onCreateView, which always runs before onStop.
        leManager.unregisterListener(this);

        if (noBondManager != null) {
            noBondManager.unregisterListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_WRITE_REQUEST_CODE: {
                // A grant repeats the whole init sequence (device reads and version request); a
                // denial only logs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showInitFirmwareProgress();
                    Log.i(LOG_TAG, "onRequestPermissionsResult: WRITE GEHT KLAR");
                } else {
                    Log.i(LOG_TAG, "onRequestPermissionsResult: WRITE GEHT NICHT KLAR!");
                }
                return;
            }
        }
    }

    // _____________________________ USER INTERACTION _______________________________________________

    @Override
    public void onCloseClicked() {
        getDialog().dismiss();
    }

    /**
     * Picks the zip type in the same order as onStartFirmwareUpdateClicked: key fob first, then a
     * pending bootloader, then bonded Plus, NoBond and Classic. A BOOTLOADER download also fetches
     * the Plus firmware afterwards.
     */
    @Override
    public void onDownloadFirmwareClicked() {
        if (isKeyFob) {
            if (isKeyFobCH) {
                downloadFirmware(FirmwareVersionOptions.KEY_FOB_PLUS_CH);
            } else {
                downloadFirmware(FirmwareVersionOptions.KEY_FOB_PLUS_DE);
            }
        } else if (isBootloaderUpdate) {
            downloadFirmware(FirmwareVersionOptions.BOOTLOADER);
        } else {
            if (StartApplication.getLock().isILockITPlus() && !StartApplication.getLock().isNoBond()) {
                downloadFirmware(FirmwareVersionOptions.PLUS);
            } else if (StartApplication.getLock().isNoBond()) {
                downloadFirmware(FirmwareVersionOptions.NO_BOND);
            } else {
                downloadFirmware(FirmwareVersionOptions.CLASSIC);
            }
        }
    }

    @Override
    public void onStartFirmwareUpdateClicked() {
        // When prepareLock returns false it has already shown the reason for a lock; for a key fob
        // flow it returns false without a layout.
        if (prepareLock()) {
            if (isBootloaderUpdate) {
                startFirmwareUpdate(FirmwareVersionOptions.BOOTLOADER);
            } else if (!isKeyFob) {
                if (StartApplication.getLock().isILockITPlus() && !StartApplication.getLock().isNoBond()) {
                    startFirmwareUpdate(FirmwareVersionOptions.PLUS);
                } else if (StartApplication.getLock().isNoBond()) {
                    startFirmwareUpdate(FirmwareVersionOptions.NO_BOND);
                } else {
                    startFirmwareUpdate(FirmwareVersionOptions.CLASSIC);
                }
            } else {
                if (StartApplication.getLock().isNoBond()) {
                    // A NoBond lock gets the same byte wrapped by noBondManager.response, with the
                    // Base64-decoded auth id and one fixed byte appended.
                    leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), RESPONSE_DEVICE_SETTINGS, new byte[]{15}));
                } else {
                    // The key fob update doesn't start here. When this write succeeds, onSuccess
                    // sees the OTHERS characteristic and scans for, connects and bonds the key fob
                    // before starting DFU.
                    leDevice.write(Constants.SERVICE, Constants.OTHERS, new byte[]{15});
                }
            }
        }
    }

    @Override
    public void onRestartAppClicked() {
        UtilsNavigator.restartApplication(getActivity());
    }
    // __________________________________________________________________________________________________


    // __________________________________ HELPERS _______________________________________________________

    private void showInitFirmwareProgress() {
        // Only starts the two device requests. Battery level and lock state arrive later, in
        // onSuccess for bonded locks or in onNotifyUserInputOutput for NoBond locks, and the
        // lock-state reply can jump straight to the already-downloaded layout.
        if (StartApplication.getLock().isNoBond()) {
            //New Bluetooth write with NoBond lock.
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.request(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), REQUEST_BATTERY_LEVEL));
            //New Bluetooth write with NoBond lock.
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.request(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), REQUEST_LOCK_STATE));
        } else {
            leDevice.read(Uuids.BATTERY_LEVEL); // read battery level (handled in onSuccess)
            leDevice.read(SERVICE, LOCKSTATE);  // read lockState
        }

        UseCaseFirmwareVersions requestFirmwareVersion = new UseCaseFirmwareVersions();
        // onFirmwareVersionFetched switches on the option it gets back, which selects the JSON
        // branch it reads.
        requestFirmwareVersion.registerListener(this);

        //get arguments
        if (getArguments() != null) {
            isKeyFob = getArguments().getBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB"); // true if a key fob needs to be updated
            isKeyFobCH = getArguments().getBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB_CH"); // key fob firmware type is "CH"
            // An absent argument reads as 0 through Bundle.getInt before it is padded.
            serialNum = Utils.formatLeadingZeroes(getArguments().getInt("FIRMWARE_UPDATE_DIALOG_KEY_FOB_SERIAL_NUM")); // key fob serial number
            firmwareVersion = getArguments().getByte("FIRMWARE_UPDATE_DIALOG_KEY_FOB_FIRMWARE_VERSION"); // key fob firmware version

            // store key fob type
            StartApplication.getKeyFob().setKeyFobCH(isKeyFobCH);
        }

        // Offline, no version request is made and only the no-internet layout is shown; the DFU
        // listener is still registered below.
        if (Utils.isNetworkAvailable(getContext())) {
            // start version check with correct version type
            if (StartApplication.getAppVersion().contains("beta")) {
                if (isKeyFob && !StartApplication.getKeyFob().isKeyFobFirmwareDownloaded()) {
                    if (StartApplication.getKeyFob().isKeyFobCH()) {
                        requestFirmwareVersion.getFirmwareVersion(FirmwareVersionOptions.BETA_KEY_FOB_PLUS_CH);
                    } else {
                        requestFirmwareVersion.getFirmwareVersion(FirmwareVersionOptions.BETA_KEY_FOB_PLUS_DE);
                    }
                } else if (!isKeyFob && !StartApplication.getLock().isNoBond() && StartApplication.getLock().isILockITPlus() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    requestFirmwareVersion.getFirmwareVersion(FirmwareVersionOptions.BETA_PLUS);
                } else if (!isKeyFob && !StartApplication.getLock().isILockITPlus() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    requestFirmwareVersion.getFirmwareVersion(FirmwareVersionOptions.BETA_CLASSIC);
                } else if (!isKeyFob && StartApplication.getLock().isNoBond() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    requestFirmwareVersion.getFirmwareVersion(FirmwareVersionOptions.BETA_NO_BOND);
                }
            } else {
                // Release builds split NoBond locks by GPS: GPS locks check the gps entry, the
                // others check plus_nobond.
                if (isKeyFob && !StartApplication.getKeyFob().isKeyFobFirmwareDownloaded()) {
                    if (StartApplication.getKeyFob().isKeyFobCH()) {
                        requestFirmwareVersion.getFirmwareVersion(FirmwareVersionOptions.KEY_FOB_PLUS_CH);
                    } else {
                        requestFirmwareVersion.getFirmwareVersion(FirmwareVersionOptions.KEY_FOB_PLUS_DE);
                    }
                } else if (!isKeyFob && !StartApplication.getLock().isNoBond() && StartApplication.getLock().isILockITPlus() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    requestFirmwareVersion.getFirmwareVersion(FirmwareVersionOptions.PLUS);
                } else if (!isKeyFob && !StartApplication.getLock().isILockITPlus() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    requestFirmwareVersion.getFirmwareVersion(FirmwareVersionOptions.CLASSIC);
                } else if (!isKeyFob && StartApplication.getLock().isNoBond() && !StartApplication.getLock().isGPS() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    requestFirmwareVersion.getFirmwareVersion(FirmwareVersionOptions.NO_BOND);
                } else if (!isKeyFob && StartApplication.getLock().isNoBond() && StartApplication.getLock().isGPS() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    requestFirmwareVersion.getFirmwareVersion(FirmwareVersionOptions.GPS);
                }
            }
        } else {
            // no internet connection
            showNoInternetConnectionLayout();
        }

        // register event listener
        DfuServiceListenerHelper.registerProgressListener(this.getContext(), mDfuProgressListener);
    }

    private void showNoInternetConnectionLayout() {
        firmwareUpdateViewMvc.showLayout(NO_INTERNET_VIEW);
    }

    /**
     * Called on each lock-state reply once the firmware is already downloaded. Before DFU has
     * started it shows the already-downloaded layout, but only if prepareLock passes; otherwise
     * prepareLock's own layout stays.
     */
    private void checkTransferStart() {
        Log.d(LOG_TAG, "checkTransferStart: ");
        if (!isFirmewareUpdateStarted && prepareLock()) {
            firmwareUpdateViewMvc.showLayout(FIRMWARE_ALREADY_DOWNLOADED_VIEW);
        }
    }

    /**
     * Gate for starting a transfer. It needs the device from StartApplication.getDevice() to be
     * connected. For a key fob that alone returns true; a lock also needs lockState true and
     * battery at least 40. Example: battery 39 with lockState true shows LOCK_NOT_PREPARED_VIEW
     * and returns false. Not connected shows NO_CONNECTION_TO_I_LOCK_IT_VIEW, for locks only.
     */
    private boolean prepareLock() {
        if (StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
            if (isKeyFob) {
                return true;
            } else {
                if (lockState) {
                    if (batteryLevel >= 40) {
                        return true;
                    } else {
                        firmwareUpdateViewMvc.showLayout(LOCK_NOT_PREPARED_VIEW);
                        return false;
                    }
                } else {
                    firmwareUpdateViewMvc.showLayout(LOCK_NOT_PREPARED_VIEW);
                    return false;
                }
            }
        } else {
            if (isKeyFob) {
                return false;
            } else {
                firmwareUpdateViewMvc.showLayout(NO_CONNECTION_TO_I_LOCK_IT_VIEW);
                return false;
            }
        }
    }

    // ___________________________________________________________________________________________________

    // _____________________ FIRMWARE VERSION CHECK
    private void showErrorLayout() {
        // Called from network, timer and Bluetooth callbacks that can arrive after the dialog is
        // gone, so the layout changes only while the fragment is attached.
        if (getActivity() != null && isAdded()) {
            firmwareUpdateViewMvc.showLayout(SOME_ERROR_VIEW);
        }
    }

    // download new firmware
    private void downloadFirmware(FirmwareVersionOptions firmware) {
        // Fetches downloadLink as raw bytes with Volley. The response handler picks the file name
        // from the option and sets the matching downloaded flag, which later lets the lock-state
        // reply jump to the already-downloaded layout.
        Log.d(LOG_TAG, "downloadFirmware: " + downloadLink);
        firmwareUpdateViewMvc.showLayout(STARTING_DOWNLOAD_FIRMWARE_VIEW);

        DownloadHelper request = new DownloadHelper(Request.Method.GET, downloadLink, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                firmwareUpdateViewMvc.showLayout(DOWNLOAD_ERROR_VIEW);
            }
        }, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // A null body changes nothing, so the starting-download layout stays on screen.
                if (response != null) {
                    try {
                        String firmwareName = null;
                        // Each case fixes a file name that startFirmwareUpdate later opens from
                        // getFilesDir, so the names in both methods must stay identical.
                        switch (firmware) {
                            case CLASSIC:
                                firmwareName = "i_lock_it_fw.zip";
                                StartApplication.getLock().setFirmwareDownloaded(true);
                                break;
                            case PLUS:
                                firmwareName = "i_lock_it_fw_plus.zip";
                                StartApplication.getLock().setFirmwareDownloaded(true);
                                break;
                            case NO_BOND:
                                firmwareName = "i_lock_it_no_bond.zip";
                                StartApplication.getLock().setFirmwareDownloaded(true);
                                break;
                            // The bootloader case points downloadLink at the follow-up firmware
                            // from jsonObject and queues a second download of PLUS before its own
                            // file is written. Both zips end up stored, and the PLUS response sets
                            // the lock's downloaded flag.
                            case BOOTLOADER:
                                firmwareName = "bootloader.zip";
                                // Beta builds read the follow-up link from the
                                // download_url_non_bond key, release builds from download_url.
                                if (StartApplication.getAppVersion().contains("beta")) {
                                    downloadLink = jsonObject.getString("download_url_non_bond");
                                } else {
                                    downloadLink = jsonObject.getString("download_url");
                                }
                                downloadFirmware(FirmwareVersionOptions.PLUS);
                                break;
                            case KEY_FOB_PLUS_DE:
                                firmwareName = "key_fob_fw.zip";
                                StartApplication.getKeyFob().setKeyFobFirmwareDownloaded(true);
                                break;
                            case KEY_FOB_PLUS_CH:
                                firmwareName = "key_fob_fw_ch.zip";
                                StartApplication.getKeyFob().setKeyFobFirmwareDownloaded(true);
                                break;
                        }
                        // MODE_PRIVATE replaces an earlier file of the same name. A detached
                        // fragment (null activity) or a write failure lands in the catch and shows
                        // DOWNLOAD_ERROR_VIEW.
                        FileOutputStream outputStream = getActivity().openFileOutput(firmwareName, Context.MODE_PRIVATE);
                        outputStream.write(response);
                        outputStream.close();

                        Log.i(LOG_TAG, "onResponse: Download complete & file write " + firmwareName);

                        firmwareUpdateViewMvc.showLayout(DOWNLOAD_SUCCESS_VIEW);
                    } catch (Exception e) {
                        firmwareUpdateViewMvc.showLayout(DOWNLOAD_ERROR_VIEW);
                        e.printStackTrace();
                    }
                }
            }
        }, null);
        VolleyRequestQueue.getInstance(StartApplication.getAppContext()).addToRequestQueue(request);
    }

    // interface callbacks
    @Override
    public void onFirmwareVersionFetched(JSONObject response, FirmwareVersionOptions firmwareVersionOption) {
        // Each case parses the server's firmware_version string as an int and compares it with the
        // installed version; equal or higher means up to date. Example: installed 29 against "30"
        // is out of date. A JSONException only prints the stack trace and leaves the layout
        // unchanged.
        switch (firmwareVersionOption) {
            case CLASSIC:

                try {
                    if (StartApplication.getLock().getFirmwareVersion() >= Integer.parseInt(response.getJSONObject("ilockit").getJSONObject("classic").getString("firmware_version"))) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit").getJSONObject("classic"), response.getJSONObject("ilockit").getJSONObject("classic").getJSONObject("changelog"), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;


            // An out-of-date Plus lock never goes straight to firmwareIsOutOfDate. Its entry is
            // kept in jsonObject, and updateBootloader prepares the two-stage update. The release
            // Plus check reads the plus_nobond entry.
            case PLUS:

                try {

                    if (StartApplication.getLock().getFirmwareVersion() >= Integer.parseInt(response.getJSONObject("ilockit").getJSONObject("plus_nobond").getString("firmware_version"))) {
                        showFirmwareUpToDateLayout();
                    } else {
                        jsonObject = response.getJSONObject("ilockit").getJSONObject("plus_nobond");
                        updateBootloader(response.getJSONObject("ilockit").getJSONObject("plus_nobond"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case NO_BOND:
                try {
                    //NoBond frimware version check
                    if (StartApplication.getLock().getFirmwareVersion() >= Integer.parseInt(response.getJSONObject("ilockit").getJSONObject("plus_nobond").getString("firmware_version"))) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit").getJSONObject("plus_nobond"), response.getJSONObject("ilockit").getJSONObject("plus_nobond").getJSONObject("changelog"), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // Key fob cases compare the firmwareVersion byte taken from the arguments, not the
            // lock's stored version.
            case KEY_FOB_PLUS_DE:
                try {
                    if (firmwareVersion >= Integer.parseInt(response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_1").getString("firmware_version"))) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_1"), response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_1").getJSONObject("changelog"), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case KEY_FOB_PLUS_CH:
                try {
                    if (firmwareVersion >= Integer.parseInt(response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_2").getString("firmware_version"))) {
                        showFirmwareUpToDateLayout();
                    } else {

                        firmwareIsOutOfDate(response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_2"), response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_2").getJSONObject("changelog"), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case GPS:

                try {
                    //GPS firmware version check
                    if (StartApplication.getLock().getFirmwareVersion() >= Integer.parseInt(response.getJSONObject("ilockit").getJSONObject("gps").getString("firmware_version"))) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit").getJSONObject("gps"), response.getJSONObject("ilockit").getJSONObject("gps").getJSONObject("changelog"), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            // In beta, a Plus lock needs the bootloader stage only below version 30. Example:
            // installed 28 against dev "35" goes to updateBootloader; installed 31 against "35"
            // goes to firmwareIsOutOfDate without a changelog.
            case BETA_PLUS:

                try {
                    if (StartApplication.getLock().getFirmwareVersion() >= Integer.parseInt(response.getJSONObject("ilockit_dev").getJSONObject("plus").getString("firmware_version"))) {
                        showFirmwareUpToDateLayout();
                    } else {
                        if (StartApplication.getLock().getFirmwareVersion() < 30) {
                            jsonObject = response.getJSONObject("ilockit_dev").getJSONObject("plus");
                            updateBootloader(response.getJSONObject("ilockit_dev").getJSONObject("plus"));
                        } else {
                            // A null changelog leaves the view text as it was; only the layout and
                            // the download link change.
                            firmwareIsOutOfDate(response.getJSONObject("ilockit_dev").getJSONObject("plus"), null, false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case BETA_NO_BOND:
                try {
                    //NoBond frimware version check
                    if (StartApplication.getLock().getFirmwareVersion() >= Integer.parseInt(response.getJSONObject("ilockit_dev").getJSONObject("plus_nobond").getString("firmware_version"))) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit_dev").getJSONObject("plus_nobond"), null, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case BETA_CLASSIC:
                try {
                    //Classic firmware version check
                    if (StartApplication.getLock().getFirmwareVersion() >= Integer.parseInt(response.getJSONObject("ilockit_dev").getJSONObject("classic").getString("firmware_version"))) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit_dev").getJSONObject("classic"), null, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case BETA_KEY_FOB_PLUS_DE:
                try {
                    if (firmwareVersion >= Integer.parseInt(response.getJSONObject("ilockit_dev").getJSONObject("key_fob").getJSONObject("version_1").getString("firmware_version"))) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit_dev").getJSONObject("key_fob").getJSONObject("version_1"), response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_1").getJSONObject("changelog"), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case BETA_KEY_FOB_PLUS_CH:
                try {
                    if (firmwareVersion >= Integer.parseInt(response.getJSONObject("ilockit_dev").getJSONObject("key_fob").getJSONObject("version_2").getString("firmware_version"))) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit_dev").getJSONObject("key_fob").getJSONObject("version_2"), response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_2").getJSONObject("changelog"), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    @Override
    public void onFirmwareVersionError(VolleyError error) {
        // Any failure of the version request ends in the generic error layout.
        showErrorLayout();
    }

    /**
     * Shows the out-of-date layout and stores the download link. The changelog text is set only
     * when a changelog exists and the fragment is attached: German for a "de" default locale,
     * English otherwise. If download_url is missing, the error layout replaces the out-of-date
     * layout just shown.
     */
    private void firmwareIsOutOfDate(JSONObject response, JSONObject changelog, boolean isKeyFob) {
        Log.i(LOG_TAG, "onResponse: FIRMWARE IS OUT OF DATE");
        try {
            if (getActivity() != null && isAdded()) {
                if (changelog != null) {
                    if (Locale.getDefault().getLanguage().equals("de")) {
                        firmwareUpdateViewMvc.setText(getString(R.string.firmware_need_download) + "\n" + getString(R.string.changes) + "\n" + changelog.getString("ger"));
                    } else {
                        firmwareUpdateViewMvc.setText(getString(R.string.firmware_need_download) + "\n" + getString(R.string.changes) + "\n" + changelog.getString("eng"));
                    }
                }
            }
            firmwareUpdateViewMvc.showLayout(FIRMWARE_OUT_OF_DATE_VIEW);
            downloadLink = response.getString("download_url");
            Log.d("RESPONSE", response.getString("firmware_version"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            showErrorLayout();
        }
    }

    /**
     * Shows BOOTLOADER_VIEW when a key fob is set up and FIRMWARE_OUT_OF_DATE_VIEW otherwise. It
     * then arms the bootloader stage so the next download and start use BOOTLOADER with the
     * bootloader zip link.
     */
    private void updateBootloader(JSONObject plus) {
        Log.d(LOG_TAG, "updateBootloader: ");

        if (StartApplication.getKeyFob().isKeyFobSetUp()) {
            firmwareUpdateViewMvc.showLayout(BOOTLOADER_VIEW);
        } else {
            firmwareUpdateViewMvc.showLayout(FIRMWARE_OUT_OF_DATE_VIEW);
        }

        try {
            // The flag is set before the link is read, so it stays set even when the key is
            // missing and the error layout is shown.
            isBootloaderUpdate = true;
            downloadLink = plus.getString("download_url_bootloader");
            Log.d(LOG_TAG, "onResponse: " + downloadLink);
        } catch (JSONException e) {
            e.printStackTrace();
            showErrorLayout();
        }
    }

    private void showFirmwareUpToDateLayout() {
        Log.i(LOG_TAG, "onResponse: FIRMWARE IS UP TO DATE");

        firmwareUpdateViewMvc.showLayout(FIRMWARE_UP_TO_DATE_VIEW);
    }

    /**
     * Stops and immediately restarts LEService with the stored context; used after DFU errors and
     * when no DFU target or key fob was found.
     */
    final void reInitService() {
        Log.d(LOG_TAG, "onReconnectClicked: start service");
        Intent startLeService = new Intent(context, LEService.class);
        context.stopService(startLeService); // stop service
        context.startService(startLeService); // start service
    }

    // __________________________  SERVICE START _____________________________________________
    // starts the DFU process with the downloaded firmware zip file
    final void startFirmwareUpdate(FirmwareVersionOptions firmware) {

        // Key fob runs drop the connection to the lock first; the key fob cases disconnect it
        // again.
        if (isKeyFob) {
            StartApplication.getDevice().disconnect();
        }

        // Each branch opens the zip under the name downloadFirmware wrote for the same option.
        firmwareUpdateViewMvc.showLayout(START_FIRMWARE_UPDATE_VIEW);
        switch (firmware) {
            case CLASSIC:
                mFile = new File(context.getFilesDir(), "i_lock_it_fw.zip");
                // Bonded lock runs keep the bond and target the connected lock's own address.
                initiator = new DfuServiceInitiator(StartApplication.getDevice().getMacAddress()).setKeepBond(true);
                initiator.setZip(mFile.getAbsolutePath());

                initiator.setPacketsReceiptNotificationsEnabled(true);
                initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);

                initiator.start(context, DfuService.class);
                break;
            // Same settings as PLUS. When this run completes, DfuProgressListenerImpl starts the
            // PLUS run 10 seconds later.
            case BOOTLOADER:
                mFile = new File(context.getFilesDir(), "bootloader.zip");
                initiator = new DfuServiceInitiator(StartApplication.getDevice().getMacAddress()).setKeepBond(true);
                initiator.setZip(mFile.getAbsolutePath());

                initiator.setPacketsReceiptNotificationsEnabled(true);
                initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);

                initiator.start(context, DfuService.class);
                break;

            case PLUS:
                mFile = new File(context.getFilesDir(), "i_lock_it_fw_plus.zip");
                initiator = new DfuServiceInitiator(StartApplication.getDevice().getMacAddress()).setKeepBond(true);
                initiator.setZip(mFile.getAbsolutePath());

                initiator.setPacketsReceiptNotificationsEnabled(true);
                initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);
                initiator.start(context, DfuService.class);
                break;

            // No DFU service starts here. The challenge handler in onNotifyUserInputOutput builds
            // the initiator once the lock answers.
            case NO_BOND:

                // show an error if the lock doesn't answer with a DFU challenge in time
                handlerTimeout = new Handler();
                runTimeout = new Runnable() {
                    @Override
                    public void run() {
                        showErrorLayout();
                    }
                };
                // 10000 ms; removed when the challenge arrives or in the listener's onError.
                handlerTimeout.postDelayed(runTimeout, 10000);

                // Set now because the challenge handler reads mFile later to build the initiator.
                mFile = new File(context.getFilesDir(), "i_lock_it_no_bond.zip");

                // request DFU start; the lock answers with a DFU challenge
                noBondManager.setDfuProcess(true);
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), RESPONSE_START_DFU));
                break;

            case KEY_FOB_PLUS_DE:
                StartApplication.getDevice().disconnect();
                mFile = new File(context.getFilesDir(), "key_fob_fw.zip");
                // The first device whose native name contains "KEYFOB-" followed by serialNum
                // becomes leKeyFob and the DFU target, with the bond not kept.
                for (BleDevice device : leManager.getDevices_List()) {
                    Log.d(LOG_TAG, "startFirmwareUpdate: " + device.getName_native());
                    if (device.getName_native().contains("KEYFOB-" + serialNum)) {
                        Log.d(LOG_TAG, "startFirmwareUpdate: KEY FOB FOUND START UPDATE!");
                        leKeyFob = device;
                        initiator = new DfuServiceInitiator(device.getMacAddress()).setKeepBond(false);
                        initiator.setPacketsReceiptNotificationsEnabled(true);
                        initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);
                        break;
                    }
                }

                initiator.setZip(mFile.getAbsolutePath());

                initiator.setPacketsReceiptNotificationsEnabled(true);
                initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);

                initiator.start(context, DfuService.class);
                break;

            case KEY_FOB_PLUS_CH:
                StartApplication.getDevice().disconnect();
                mFile = new File(context.getFilesDir(), "key_fob_fw_ch.zip");
                for (BleDevice device : leManager.getDevices_List()) {
                    Log.d(LOG_TAG, "startFirmwareUpdate: " + device.getName_native());
                    if (device.getName_native().contains("KEYFOB-" + serialNum)) {
                        Log.d(LOG_TAG, "startFirmwareUpdate: KEY FOB FOUND START UPDATE!");
                        leKeyFob = device;
                        initiator = new DfuServiceInitiator(device.getMacAddress()).setKeepBond(false);
                        break;
                    }
                }

                initiator.setZip(mFile.getAbsolutePath());

                // Unlike the DE branch, the packet receipt settings are applied only here, after
                // the loop.
                initiator.setPacketsReceiptNotificationsEnabled(true);
                initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);

                initiator.start(context, DfuService.class);
                break;
        }

        // Every branch sets mFile before this log.
        Log.d(LOG_TAG, "startFirmwareUpdate: " + mFile.getAbsolutePath());

        // Notification channels exist from Android 8.0 (API 26) on; the DFU service posts its
        // progress notification to this channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create a Notification Channel
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }
    }

    /**
     * Uploads the firmware version of the lock to the server.
     *
     * @param lock Instance of the lock whose firmware version is uploaded.
     * @param user Instance of the user the settings belong to.
     */
    final void uploadFirmwareVersion(Lock lock, User user) {
        // Only GPS locks with a user are synced. Each rejected case logs and returns without
        // contacting the server.
        if (lock == null) {
            Log.e(LOG_TAG, "uploadFirmwareVersion: lock cannot be null!");
            return;
        }
        if (!lock.isGPS()) {
            Log.e(LOG_TAG, "uploadFirmwareVersion: upload settings only for Gps lock.");
            return;
        }
        if (user == null) {
            Log.e(LOG_TAG, "uploadFirmwareVersion: user cannot be null!");
            return;
        }

        final UseCaseSync useCaseSync = new UseCaseSync();
        // The settings payload holds a single attribute: the lock's current firmware version.
        final Map attributes = new HashMap<>();
        attributes.put("firmwareVersion", lock.getFirmwareVersion());

        // Only errors are handled. An AuthFailureError with errorTries at most 2 fetches a new
        // session for the stored TOKEN and repeats the same putSettings once the session arrives.
        // Other errors and later attempts are dropped.
        useCaseSync.registerListener(new UseCaseSync.Listener() {
            @Override
            public void onSettingsSynchronized() {
                // ignored
            }

            @Override
            public void onNickNameSynchronized() {
                // ignored
            }

            @Override
            public void onColorCodeSynchronized() {
                // ignored
            }

            @Override
            public void onError(VolleyError error, int errorTries) {
                if (error instanceof AuthFailureError) {
                    if (errorTries <= 2) {
                        final Session session = new Session();
                        SharedPreferencesManager manager = SharedPreferencesManager.getInstance();
                        String token = manager.load("TOKEN", "");
                        session.getSession(token);
                        session.registerListener(new Session.Listener() {
                            @Override
                            public void newSessionFetched() {
                                useCaseSync.putSettings(lock, user, attributes);
                            }
                        });
                    }
                }
            }
        });
        // First attempt; any retry goes through the onError handler above.
        useCaseSync.putSettings(lock, user, attributes);
    }
    // ___________________________________________________________________________________________

    // _________________________________ LE DEVICE method implementation _________________________

    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent e) {
        // Handles the answers to the reads from showInitFirmwareProgress and the OTHERS write from
        // onStartFirmwareUpdateClicked.
        if (e.charUuid() == Uuids.BATTERY_LEVEL) { // if battery level has been fetched
            batteryLevel = e.data_byte(); // save it
            firmwareUpdateViewMvc.hideProgress(); // hide progress
        } else if (e.charUuid() == LOCKSTATE) { // bike lock state
            // A first byte of 0 counts as prepared. The downloaded flag of the device being
            // updated decides whether the already-downloaded layout can appear right away.
            lockState = e.data_byte() == 0; // save it
            if (!isKeyFob) {
                if (StartApplication.getLock().isFirmwareDownloaded()) {
                    checkTransferStart();
                }
            } else {
                if (StartApplication.getKeyFob().isKeyFobFirmwareDownloaded()) {
                    checkTransferStart();
                }
            }
        } else if (e.charUuid() == OTHERS) {
            // After the write succeeds for a key fob, scanning starts and the first device named
            // "KEYFOB-" plus serialNum is connected and bonded. A successful bond starts the CH or
            // DE run; a cancelled bond or a final failed connect shows the error layout.
            if (isKeyFob) {
                leManager.scanForKeyFob(deviceEvent -> {
                    if (deviceEvent.device().getName_native().contains("KEYFOB-" + serialNum)) {
                        Log.d(LOG_TAG, "SCAN FOR KEY FOB: key fob found");
                        leKeyFob = deviceEvent.device();
                        // leKeyFob is set before scanning stops, so the missing-key-fob check in
                        // onManagerStateChanged on leaving SCANNING passes.
                        leManager.stopAllScanning();

                        deviceEvent.device().connect(deviceEvent1 -> {
                            if (deviceEvent1.wasSuccess()) {
                                deviceEvent1.device().bond(deviceEvent2 -> {
                                    if (deviceEvent2.wasSuccess()) {

                                        if (StartApplication.getKeyFob().isKeyFobCH()) {
                                            startFirmwareUpdate(FirmwareVersionOptions.KEY_FOB_PLUS_CH);
                                        } else {
                                            startFirmwareUpdate(FirmwareVersionOptions.KEY_FOB_PLUS_DE);
                                        }
                                    } else if (deviceEvent2.wasCancelled()) {
                                        showErrorLayout();
                                    }
                                });
                            } else if (!deviceEvent1.wasSuccess() && !deviceEvent1.isRetrying()) {
                                showErrorLayout();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        Log.e(LOG_TAG, "onFailed: " + status);
        // NOT_CONNECTED gets its own layout; any other status shows the generic error.
        if (status == ReadWriteListener.Status.NOT_CONNECTED) {
            firmwareUpdateViewMvc.showLayout(NO_CONNECTION_TO_I_LOCK_IT_VIEW);
        } else firmwareUpdateViewMvc.showLayout(SOME_ERROR_VIEW);
    }
    // ____________________________________________________________________________________________

    // _______________ NoBond Ble Listener _______________

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers commandNumbers, byte[] data) {
        // Handles NoBond replies to the requests from showInitFirmwareProgress and to the start
        // request from startFirmwareUpdate(NO_BOND).
        switch (commandNumbers) {
            case BATTERY_LEVEL:
                // Unlike the bonded path, this does not hide the progress; the lock-state reply
                // below does.
                batteryLevel = data[0];
                break;

            case LOCK_STATE:
                // For NoBond locks, a first byte of 11 counts as prepared.
                lockState = data[0] == 11;
                if (!isKeyFob) {
                    if (StartApplication.getLock().isFirmwareDownloaded()) {
                        checkTransferStart();
                    }
                } else {
                    if (StartApplication.getKeyFob().isKeyFobFirmwareDownloaded()) {
                        checkTransferStart();
                    }
                }
                firmwareUpdateViewMvc.hideProgress();
                break;

            case DFU_CHALLENGE: {
                // switch the lock to DFU mode, scan for the DFU target and answer the challenge there

                Log.d(LOG_TAG, "onNotifyUserInputOutput: DFU CHALLENGE");
                // Cancels the 10-second timeout. The challenge stored next arms the not-found
                // check in onManagerStateChanged.
                handlerTimeout.removeCallbacks(runTimeout);

                challenge = data;

                // These challenge bytes are answered later on the DFU target, after the connection
                // to the lock has been dropped.
                final byte[] response = data;

                // Subscribes to the DFU control point before writing to it; its notifications are
                // only logged.
                leDevice.subscribe(Constants.DFU_SERVICE, Constants.DFU_CONTROL_POINT, true, leWriteEvent -> {
                    Log.d(LOG_TAG, "DFU CONTROL POINT NOTIFY");
                });

                // Writes fixed bytes to the control point. Only on success is the lock
                // disconnected and the scan started; a failed write shows the DFU error layout.
                leDevice.write(Constants.DFU_SERVICE, Constants.DFU_CONTROL_POINT, new byte[]{0x01, 0x04}, new LEDevice.Listener() {
                    @Override
                    public void onSuccess(ReadWriteListener.ReadWriteEvent writeEvent) {
                        Log.d(LOG_TAG, "DFU CONTROL POINT WRITE SUCCESS");

                        // scan for dfu target

                        StartApplication.getDevice().disconnect();
                        // A device is the DFU target when its address contains
                        // UtilsLE.incrementedMacAddress of the lock's address. A scan that ends
                        // without a match is handled in onManagerStateChanged.
                        leManager.scanForDfuTarget(deviceEvent -> {
                            if (deviceEvent.device().getMacAddress().contains(UtilsLE.incrementedMacAddress(StartApplication.getDevice().getMacAddress()))) {
                                Log.d(LOG_TAG, "DFU TARGET FOUND!");
                                dfuTarg = deviceEvent.device();
                                leManager.stopAllScanning();

                                // On a successful connect, the challenge answer goes to the
                                // target's AUTH_SERVICE and the result comes back as a
                                // notification. On failure, the target is treated as not found.
                                deviceEvent.device().connect(device -> {
                                    if (device.wasSuccess()) {
                                        final LEWriter writer = new LEWriter();
                                        final LeNotify notifyr = new LeNotify();

                                        // send challenge response to DFU Target (same procedure as for auth)
                                        device.device().write(writer.getWriter(Constants.AUTH_SERVICE, USER_INPUT_OUTPUT, noBondManager.generateChallengeResponseCommand(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), response, Utils.hexStringToByteArray(StartApplication.getLock().getHardwareId()), noBondManager.getIv(), noBondManager.getLongTermKey())));
                                        // ---------------- handle events --------------------------------------
                                        device.device().enableNotify(notifyr.getNotifier(Constants.AUTH_SERVICE, GENERAL_INPUT_OUTPUT).setNotificationListener(e -> {
                                            // Only native notifications whose first byte is 0x0e
                                            // count as the answer. A third byte of 0x00 starts DFU
                                            // on the target's address with the NoBond zip. Any
                                            // other value clears discovery, shows the error layout
                                            // and writes a fixed byte to the target's control
                                            // point.
                                            if (e.wasSuccess()) {
                                                if (e.type().isNativeNotification()) {
                                                    if (e.data()[0] == 0x0e) {
                                                        if (e.data()[2] == 0x00) {
                                                            Log.d(LOG_TAG, "onSuccess: DFU CHALLENGE RESPONSE SUCCESS");

                                                            // start DFU Process!
                                                            initiator = new DfuServiceInitiator(device.device().getMacAddress());
                                                            initiator.setZip(mFile.getAbsolutePath());
                                                            initiator.setPacketsReceiptNotificationsEnabled(true);
                                                            initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);
                                                            initiator.start(context, DfuService.class);
                                                        } else {
                                                            Log.e(LOG_TAG, "onFailed: DFU CHALLENGE RESPONSE FAILED ");

                                                            leManager.getSweetBlueManager().setListener_Discovery(null);
                                                            firmwareUpdateViewMvc.showLayout(SOME_ERROR_VIEW);
                                                            device.device().write(writer.getWriter(Constants.DFU_SERVICE, Constants.DFU_CONTROL_POINT, new byte[]{6}));
                                                        }
                                                    }
                                                }
                                            }
                                        }));
                                    } else {
                                        // The final failed connect leaves the NoBond DFU mode,
                                        // ignores further discovery events and restarts LEService.
                                        if (!device.isRetrying()) {
                                            // show layout not found failed
                                            firmwareUpdateViewMvc.showLayout(DFU_TARGET_NOT_FOUND_VIEW);
                                            noBondManager.setDfuProcess(false);
                                            leManager.getSweetBlueManager().setListener_Discovery(new DiscoveryListener() {
                                                @Override
                                                public void onEvent(DiscoveryEvent discoveryEvent) {
                                                }
                                            });
                                            // restart the LE service
                                            reInitService();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailed(ReadWriteListener.Status e) {
                        Log.e(LOG_TAG, "DFU CONTROL POINT WRITE FAILED " + e.toString());
                        firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.ERROR);
                    }
                });
            }

            break;
        }
    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers commandNumbers, byte[] data) {

    }

    @Override
    public void onNotifyStatus(NoBondStatus noBondStatus) {

    }

    /**
     * Only leaving the SCANNING state matters. In both flows, a miss replaces the discovery and
     * state listeners with no-ops and restarts LEService.
     */
    @Override
    public void onManagerStateChanged(ManagerStateListener.StateEvent event) {

        if (!isKeyFob) {
            if (event.didExit(BleManagerState.SCANNING)) {
                // A lock miss is a scan that ended after a challenge arrived but without a DFU
                // target. Scans outside the NoBond DFU flow leave challenge null and are ignored.
                if (dfuTarg == null && challenge != null) {
                    firmwareUpdateViewMvc.showLayout(DFU_TARGET_NOT_FOUND_VIEW);
                    noBondManager.setDfuProcess(false);
                    leManager.getSweetBlueManager().setListener_Discovery(new DiscoveryListener() {
                        @Override
                        public void onEvent(DiscoveryEvent discoveryEvent) {
                        }
                    });
                    leManager.getSweetBlueManager().setListener_State(new ManagerStateListener() {
                        @Override
                        public void onEvent(StateEvent stateEvent) {
                        }
                    });
                    // restart the LE service
                    reInitService();
                }
            }
        } else {
            if (event.didExit(BleManagerState.SCANNING)) {
                if (leKeyFob == null) {
                    showErrorLayout();

                    leManager.getSweetBlueManager().setListener_Discovery(new DiscoveryListener() {
                        @Override
                        public void onEvent(DiscoveryEvent discoveryEvent) {
                        }
                    });
                    leManager.getSweetBlueManager().setListener_State(new ManagerStateListener() {
                        @Override
                        public void onEvent(StateEvent stateEvent) {
                        }
                    });
                    // restart the LE service
                    reInitService();
                }
            }
        }
    }

    // ____________________________________________________________________________________________


}
