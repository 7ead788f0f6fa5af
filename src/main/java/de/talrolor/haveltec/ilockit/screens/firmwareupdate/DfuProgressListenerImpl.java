/*
 * Relays DFU progress callbacks into the firmware update dialog that owns this listener. Each
 * stage of the transfer switches the dialog's view to the matching DfuProcesses layout, while the
 * completion and error callbacks also reset the stored downloaded-firmware flags and release
 * Bluetooth resources. The callbacks read and write the fragment's package-private fields directly
 * (isBootloaderUpdate, isSecondPartStarted, isKeyFob, leDevice, leManager and others), so those
 * fields are the state the two classes share. A completed bootloader run chains into a second DFU
 * run of the PLUS firmware after a delay.
 */
package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import android.os.Handler;
import android.util.Log;

import com.cyritro.sweetblue.DiscoveryListener;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.FirmwareVersionOptions;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateKeyFob;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

import no.nordicsemi.android.dfu.DfuProgressListener;

import static de.talrolor.haveltec.ilockit.screens.firmwareupdate.FirmwareUpdateDialogFragment.LOG_TAG;

/**
 * Holds no state of its own; the fragment creates a single instance, registers it with
 * DfuServiceListenerHelper in showInitFirmwareProgress and unregisters it in onDestroy.
 */
class DfuProgressListenerImpl implements DfuProgressListener {

    /**
     * Owner whose view, flags and Bluetooth objects every callback reads and changes; set once in
     * the constructor.
     */
    final FirmwareUpdateDialogFragment fragment;

    DfuProgressListenerImpl(final FirmwareUpdateDialogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Most stage callbacks below only switch the fragment's view to the matching DfuProcesses
     * layout, and at most log the address.
     */
    @Override
    public void onDeviceConnecting(String deviceAddress) {
        Log.d(LOG_TAG, "onDeviceConnecting: connecting " + deviceAddress);
        fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.CONNECTING);
    }

    @Override
    public void onDeviceConnected(String deviceAddress) {
        Log.d(LOG_TAG, "onDeviceConnected: connected");
        fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.CONNECTED);

        // stop listening to lock events once the DFU connection is up.
        fragment.leDevice.unregisterListener(fragment);

    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
        // Once this is true, the fragment's checkTransferStart no longer switches the view back to
        // the already-downloaded layout when a late lock-state reply arrives.
        fragment.isFirmewareUpdateStarted = true;

        // The order of the checks matters. During the bootloader run isSecondPartStarted is still
        // false. After onDfuCompleted flips both flags, the second run shows STARTING_PART_TWO. A
        // single-stage update shows STARTING.
        if (fragment.isBootloaderUpdate) {
            fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.STARTING_PART_ONE);
        } else if (fragment.isSecondPartStarted) {
            fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.STARTING_PART_TWO);
        } else {
            fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.STARTING);
        }
        Log.i(LOG_TAG, "onDfuProcessStarting: starting");
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
        Log.d(LOG_TAG, "onDfuProcessStarted: ");

        fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.STARTED);
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {
        fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.ENABLING_DFU_MODE);
        Log.d(LOG_TAG, "onEnablingDfuMode: ");
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.PROGRESS_CHANGED);
        // Only percent is forwarded; the speed, average speed and part counters are not used.
        fragment.firmwareUpdateViewMvc.setProgress(percent);
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {
        fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.FIRMWARE_VALIDATING);
        Log.d(LOG_TAG, "onFirmwareValidating: ");
    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {
        fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.DEVICE_DISCONNECTING);
        Log.d(LOG_TAG, "onDeviceDisconnecting: ");
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {
        Log.d(LOG_TAG, "onDeviceDisconnected: ");
        fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.DEVICE_DISCONNECTED);
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
        // There are three outcomes: the bootloader stage finished (start part two), a lock update
        // finished, or a key fob update finished.
        if (fragment.isBootloaderUpdate) {
            Log.d(LOG_TAG, "onDfuCompleted: BOOTLOADER UPDATED");
            StartApplication.getLock().setFirmwareDownloaded(false); // because bootloader needs second update process.
            // Flipping both flags makes the next onDfuProcessStarting show STARTING_PART_TWO and
            // makes this method take the lock branch when the second run completes.
            fragment.isBootloaderUpdate = false;
            fragment.isSecondPartStarted = true;

            // start the second part of the update after a delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This runs 10000 ms (10 s) later on the Handler's thread; the PLUS zip it
                    // opens was stored by the fragment's downloadFirmware right after the
                    // bootloader zip.
                    fragment.startFirmwareUpdate(FirmwareVersionOptions.PLUS);
                }
            }, 10000);
        } else if (!fragment.isKeyFob) {
            // Lock branch: clear the discovery listener, show completion, shut the manager down,
            // reset and persist the downloaded flag, then rewrite the lock record through
            // DbUpdateLock.
            fragment.leManager.getSweetBlueManager().setListener_Discovery(null);
            fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.COMPLETED);
            fragment.leManager.shutdown();
            StartApplication.getLock().setFirmwareDownloaded(false);
            SharedPreferencesManager.getInstance().save("IS_FIRMWARE_UPDATE_FINISCHED", true);
            new DbUpdateLock().execute(StartApplication.getLock());

            // upload firmware version for GPS locks
            if (StartApplication.getLock().isGPS()) {
                // uploadFirmwareVersion repeats the GPS check and also returns early when the user
                // is null.
                fragment.uploadFirmwareVersion(StartApplication.getLock(), StartApplication.getUser_2());
            }
        } else {
            // Key fob branch: only the key fob record and its connection are reset; the lock
            // manager is left running.
            fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.COMPLETED);
            StartApplication.getKeyFob().setKeyFobFirmwareDownloaded(false);
            new DbUpdateKeyFob().execute(StartApplication.getKeyFob());
            fragment.leKeyFob.disconnect();
            fragment.leKeyFob.clearAllData();
        }
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
        Log.i(LOG_TAG, "onDfuAborted: ");
        // An abort only changes the layout; unlike onError, the downloaded flags and LEService are
        // left as they are.
        fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.ABORTED);
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
        Log.i(LOG_TAG, "onError: " + message + " error code: " + error + " error type" + errorType);

        // Only the record of the device being updated is reset, so the next dialog run checks the
        // version and downloads again.
        if (fragment.isKeyFob) {
            StartApplication.getKeyFob().setKeyFobFirmwareDownloaded(false);
            fragment.leKeyFob.disconnect();
            // Removes the bond that the fragment created on the key fob before its DFU run.
            fragment.leKeyFob.unbond();
            fragment.leKeyFob.clearAllData();
        } else {
            SharedPreferencesManager.getInstance().save("IS_FIRMWARE_UPDATE_FINISCHED", true);
            StartApplication.getLock().setFirmwareDownloaded(false);
        }

        // For NoBond Device
        if (StartApplication.getLock().isNoBond()) {
            // handlerTimeout exists only after a NO_BOND start. The 10-second challenge timeout is
            // cancelled, the scanned DFU target is dropped, the NoBond DFU mode is left, and
            // discovery events are ignored from then on.
            if (fragment.handlerTimeout != null) {
                fragment.handlerTimeout.removeCallbacks(fragment.runTimeout);
            }
            StartApplication.getLock().setFirmwareDownloaded(false); // because of error
            if (fragment.dfuTarg != null) fragment.dfuTarg.undiscover();
            fragment.noBondManager.setDfuProcess(false);

            fragment.leManager.getSweetBlueManager().setListener_Discovery(new DiscoveryListener() {
                @Override
                public void onEvent(DiscoveryEvent discoveryEvent) {
                }
            });
        }

        // LEService is stopped and started again for every error, whatever the device type; the
        // error layout is shown last.
        fragment.reInitService();

        fragment.firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.ERROR);
    }
}
