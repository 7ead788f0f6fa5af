/*
 * Lets the user make the lock play its signal sound over Bluetooth once a connection is ready.
 * Each start registers for connection changes. If the device is already connected and
 * authenticated, the status text turns green and Start is enabled; otherwise the dialog scans for
 * the device's MAC address and reconnects. Start is enabled again when the NoBond manager reports
 * bonding completed or authentication successful. A disconnect turns the text red, disables Start
 * and rescans. onStop ends the connection listener and scanning, which onStart restores.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.ScanFilter;
import com.cyritro.sweetblue.ScanOptions;
import com.cyritro.sweetblue.utils.BleSetupHelper;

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
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Utils;

public class LiveTrackingSignalSoundDialogFragment extends DialogFragment implements LEDeviceState.ConnectionStateListener, NoBondManager.Listener {
    private NoBondManager noBondManager;
    private LEDevice leDevice;
    private LEManager leManager;

    /**
     * Set in onAttach and used for colors inside Bluetooth callbacks.
     */
    private Context context;
    private TextView tvDevieConnectionState;
    /**
     * Enabled by onStart or onNotifyStatus when the connected state is shown, and disabled on
     * disconnect.
     */
    private Button btnStart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_live_tracking_signal_sound, container, false);

        setCancelable(false);

        tvDevieConnectionState = rootView.findViewById(R.id.dialog_fragment_live_tracking_signal_sound_device_connection_state_tv);
        btnStart = rootView.findViewById(R.id.dialog_fragment_live_tracking_signal_sound_start_btn);
        Button btnClose = rootView.findViewById(R.id.dialog_fragment_live_tracking_signal_sound_close_btn);

        this.noBondManager = NoBondManagerImpl.getInstance();
        this.leDevice = LEDeviceImpl.getInstance();
        this.leManager = LEManagerImpl.getInstance();
        // This listener is registered once per view rather than in onStart, so onStop leaves it in
        // place.
        this.noBondManager.registerListener(this);

        btnStart.setOnClickListener(view -> {
            startSignalSound();
        });

        btnClose.setOnClickListener(view -> {
            getDialog().dismiss();
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    /**
     * Start signal sound via bluetooth
     */
    private void startSignalSound() {
        // The payload is the lock's Base64 auth id decoded to bytes, with 0x12 appended.
        // noBondManager.response builds the message from that payload and the start-signal-sound
        // command, and the result is written to the user input/output characteristic of the auth
        // service.
        leDevice.write(Constants.AUTH_SERVICE,
                Constants.USER_INPUT_OUTPUT,
                noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{0x12}), Commands.RESPONSE_START_SIGNAL_SOUND));
    }

    /**
     * Scan and connect to device
     */
    private void scanAndConnect() {
        // The scan only begins when the setup helper reports success.
        BleSetupHelper.runEnabler(LEManagerImpl.getInstance().getSweetBlueManager(), getActivity(), result -> {
            if (result.getSuccessful()) {
                //Scan for device and connect if found
                leManager.scan(new ScanOptions()
                        .withScanFilter(scanEvent -> ScanFilter.Please.acknowledgeIf(scanEvent.macAddress().equals(StartApplication.getDevice().getMacAddress())))
                        .withDiscoveryListener(discoveryEvent -> {
                            // Reconnects only for the stored device; the filter already accepts
                            // only events with its MAC address.
                            if (discoveryEvent.device().equals(StartApplication.getDevice())) {
                                leDevice.reconnect();
                            }
                        }));
            }
        });
    }

    /**
     * The connection listener and the scan that onStop ends start again each time the dialog
     * comes back.
     */
    @Override
    public void onStart() {
        super.onStart();
        leDevice.getLEDeviceState().registerConnectionStateListener(this);

        // If the device is already CONNECTED and AUTHENTICATED
        // there's no need to rescan and reconnect
        if (StartApplication.getDevice().is(BleDeviceState.CONNECTED) &&
                noBondManager.isAuthenticated()) {
            tvDevieConnectionState.setTextColor(getResources().getColor(R.color.green));
            tvDevieConnectionState.setText(R.string.home_activity_connected);
            btnStart.setEnabled(true);
        } else {
            // The button keeps its current state here and is enabled later through onNotifyStatus
            // once authentication succeeds.
            scanAndConnect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering pairs with the registration in onStart, so each start adds the listener
        // only once.
        if (leDevice != null && leDevice.getLEDeviceState() != null) {
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }

        if (leManager != null)
            leManager.stopAllScanning();
    }

    @Override
    public void onConnected() {
        // Only scanning stops on connect; Start waits for the authentication status in
        // onNotifyStatus.
        leManager.stopAllScanning();
    }

    @Override
    public void onDisconnected(String macAddress) {
        // The context from onAttach is used because this can run from a Bluetooth callback.
        tvDevieConnectionState.setTextColor(context.getResources().getColor(R.color.red));
        tvDevieConnectionState.setText(R.string.home_activity_not_connected);
        btnStart.setEnabled(false);

        // Scanning resumes right away, so the dialog reconnects without the user reopening it.
        scanAndConnect();
    }

    /**
     * Input/output notifications are ignored here; only status changes affect this dialog.
     */
    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers opCode, byte[] data) { }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers opCode, byte[] data) { }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        // Either of the two statuses shows the connected state and enables Start; any other status
        // leaves the display unchanged.
        switch (status) {
            case BONDING_COMPLETED:
            case AUTHENTICATION_SUCCESSFUL:
                tvDevieConnectionState.setTextColor(context.getResources().getColor(R.color.green));
                tvDevieConnectionState.setText(R.string.home_activity_connected);
                btnStart.setEnabled(true);
                break;
        }
    }
}
