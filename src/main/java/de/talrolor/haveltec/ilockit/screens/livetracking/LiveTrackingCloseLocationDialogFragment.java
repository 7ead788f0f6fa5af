/*
 * Shows how close the phone is to the paired lock by turning Bluetooth signal strength into one of
 * four icon-and-text levels. When the dialog opens, it starts a once-a-second RSSI read loop if
 * the device is already connected and authenticated; otherwise it scans for the device's MAC
 * address and reconnects. The connection listener then stops scanning and starts the loop on
 * connect, or shows no signal and rescans on disconnect. Every five successful reads are averaged
 * to pick the level. The loop shares the handler, the reading buffer and a generation number,
 * which the close button, onStop and disconnects bump so that a pending read does not post again.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;

public class LiveTrackingCloseLocationDialogFragment extends DialogFragment implements LEDeviceState.ConnectionStateListener {
    private NoBondManager noBondManager;
    private LEDevice leDevice;
    private LEManager leManager;
    private ImageView ivState;
    private TextView tvState;

    /**
     * Index of the next free slot in rssi, kept in 0..4. It returns to 0 after each full window,
     * after a cancelled read and after a disconnect, so a window never mixes readings across a
     * lost connection.
     */
    private int counter = 0;
    /**
     * Holds the absolute values of the last five successful readings, so larger numbers mean a
     * weaker signal. The level is only recomputed once all five slots are filled.
     */
    private int rssi[] = new int[5];
    private Handler handler;
    /**
     * Captured in onAttach and used for drawables and strings inside Bluetooth callbacks.
     */
    private Context context;
    /**
     * Incremented whenever the loop must end. Each loop remembers the value it started with and
     * posts itself again only while the two still match.
     */
    private int rssiLoopGeneration = 0;
    /**
     * Set by onStop so the next onStart restarts reading or scanning. It stays false on the first
     * start because onCreateView has already begun one of them.
     */
    private boolean rssiLoopStopped = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_live_tracking_close_location, container, false);

        setCancelable(false);

        ivState = rootView.findViewById(R.id.dialog_fragment_live_tracking_close_location_state_iv);
        tvState = rootView.findViewById(R.id.dialog_fragment_live_tracking_close_location_state_tv);

        Button btnClose = rootView.findViewById(R.id.dialog_fragment_live_tracking_close_location_close_btn);

        this.noBondManager = NoBondManagerImpl.getInstance();
        this.leDevice = LEDeviceImpl.getInstance();
        this.leManager = LEManagerImpl.getInstance();
        // Registered before any scan is started, so a connection made by the scan reaches
        // onConnected.
        this.leDevice.getLEDeviceState().registerConnectionStateListener(this);

        this.handler = new Handler();

        // If the device is already CONNECTED and AUTHENTICATED
        // there's no need to rescan and reconnect
        if (StartApplication.getDevice().is(BleDeviceState.CONNECTED) &&
                noBondManager.isAuthenticated()) {
            readRssiFrequently();
        } else {
            scanAndConnect();
        }

        btnClose.setOnClickListener(view -> {
            // Removing queued callbacks drops a loop that is waiting out its delay, and the
            // generation bump stops a loop whose RSSI read is still in flight from posting again
            // after the dialog closes.
            handler.removeCallbacksAndMessages(null);
            rssiLoopGeneration++;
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
     * Scan and connect to device
     */
    private void scanAndConnect() {
        // The scan starts only when the setup helper reports success; otherwise nothing happens
        // and the dialog keeps its current display.
        BleSetupHelper.runEnabler(LEManagerImpl.getInstance().getSweetBlueManager(), getActivity(), result -> {
            if (result.getSuccessful()) {
                //Scan for device and connect if found
                leManager.scan(new ScanOptions()
                        .withScanFilter(scanEvent -> ScanFilter.Please.acknowledgeIf(scanEvent.macAddress().equals(StartApplication.getDevice().getMacAddress())))
                        .withDiscoveryListener(discoveryEvent -> {
                            // Only the stored device triggers a reconnect. The scan filter already
                            // limits events to its MAC address, so this is a second check on the
                            // device object.
                            if (discoveryEvent.device().equals(StartApplication.getDevice())) {
                                leDevice.reconnect();
                            }
                        }));
            }
        });
    }

    /**
     * Read RSSI on specific period of time
     */
    private void readRssiFrequently() {
        // The generation at start identifies this loop, and any later bump makes its callback stop
        // rescheduling.
        final int generation = rssiLoopGeneration;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                StartApplication.getDevice().readRssi(readRSSIEvent -> {
                    if (readRSSIEvent.wasSuccess()) {
                        // Stored as a positive number, so a reading of -58 dBm becomes 58.
                        rssi[counter] = Math.abs(readRSSIEvent.rssi());
                        counter++;

                        // Example: readings 55, 58, 62, 60 and 65 sum to 300 and average 60, which
                        // gives the very strong level. An average of 70 gives strong, and anything
                        // above 79, such as 79.2, gives weak.
                        if (counter == rssi.length) {
                            counter = 0;

                            double average = findAverageWithoutUsingStream(rssi);

                            if (average <= 60) {
                                ivState.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_nahortungsfunktion_signalstaerke_1));
                                tvState.setText(context.getString(R.string.very_strong_signal));
                            } else if (average <= 79) {
                                ivState.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_nahortungsfunktion_signalstaerke_2));
                                tvState.setText(context.getString(R.string.strong_signal));
                            } else {
                                ivState.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_nahortungsfunktion_signalstaerke_3));
                                tvState.setText(context.getString(R.string.weak_signal));
                            }
                        }
                    } else if (readRSSIEvent.wasCancelled()) {
                        counter = 0;
                        ivState.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_nahortungsfunktion_signalstaerke_4));
                        tvState.setText(context.getString(R.string.no_signal));
                    }

                    // Reschedules the same runnable from inside the callback, so the next read
                    // starts one second after this one answers and reads never overlap; a loop
                    // cleared meanwhile is not rescheduled.
                    if (generation == rssiLoopGeneration) {
                        handler.postDelayed(this, 1000);
                    }
                });
            }
        }, 1000);
    }

    /**
     * Find average of RSSI signal strength
     *
     * @param rssi Signal strength array
     * @return Average value
     */
    private double findAverageWithoutUsingStream(int rssi[]) {
        // Dividing as a double keeps fractions, so an average of 60.4 falls into the strong band
        // rather than very strong.
        int sum = 0;

        for (int num : rssi) {
            sum += num;
        }
        return (double) sum / rssi.length;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering here pairs with the registration in onCreateView and onStart, so a stopped
        // dialog gets no connect or disconnect callbacks.
        if (leDevice != null && leDevice.getLEDeviceState() != null) {
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }

        if (leManager != null)
            leManager.stopAllScanning();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            rssiLoopGeneration++;
            rssiLoopStopped = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only a restart after onStop enters this branch, and it repeats the same decision
        // onCreateView makes.
        if (rssiLoopStopped) {
            rssiLoopStopped = false;
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
            if (StartApplication.getDevice().is(BleDeviceState.CONNECTED) &&
                    noBondManager.isAuthenticated()) {
                readRssiFrequently();
            } else {
                scanAndConnect();
            }
        }
    }

    @Override
    public void onConnected() {
        // Scanning ends first because the device has been reached; the read loop then begins after
        // a one-second delay.
        leManager.stopAllScanning();

        readRssiFrequently();
    }

    @Override
    public void onDisconnected(String macAddress) {
        ivState.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_nahortungsfunktion_signalstaerke_4));
        tvState.setText(context.getString(R.string.no_signal));

        // The loop is cleared and counter reset before rescanning, so the next connection starts a
        // fresh five-reading window.
        handler.removeCallbacksAndMessages(null);
        rssiLoopGeneration++;

        counter = 0;

        scanAndConnect();
    }
}
