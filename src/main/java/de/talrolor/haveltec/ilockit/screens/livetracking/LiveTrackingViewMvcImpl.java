/*
 * Inflates the live tracking layout, shows the device state as coloured text and forwards each of
 * the three button clicks to all registered listeners. The activity supplies the positions adapter
 * after construction.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

/**
 * View of activity_live_tracking; button clicks go to every registered listener.
 */
public class LiveTrackingViewMvcImpl extends BaseObservableViewMvc<LiveTrackingViewMvc.Listener>
        implements LiveTrackingViewMvc {

    private final TextView tvDeviceState;
    private final RecyclerView rvPositions;

    public LiveTrackingViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.activity_live_tracking, parent, false));

        tvDeviceState = findViewById(R.id.activity_live_tracking_device_state_tv);
        rvPositions = findViewById(R.id.activity_live_tracking_rv);
        // A vertical list; its adapter arrives later through setAdapter.
        rvPositions.setLayoutManager(new LinearLayoutManager(getContext()));

        findViewById(R.id.activity_live_tracking_filter_btn).setOnClickListener(v -> {
            // Each click goes to every listener registered at click time, so listeners added after
            // construction still receive it.
            for (Listener listener : getListeners()) {
                listener.onFilterClicked();
            }
        });
        findViewById(R.id.activity_live_tracking_signal_sound_btn).setOnClickListener(v -> {
            for (Listener listener : getListeners()) {
                listener.onSignalSoundClicked();
            }
        });
        findViewById(R.id.activity_live_tracking_close_location_btn).setOnClickListener(v -> {
            for (Listener listener : getListeners()) {
                listener.onCloseLocationClicked();
            }
        });

        // The screen starts as offline until setDeviceOnline(true) is called.
        setDeviceOnline(false);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        rvPositions.setAdapter(adapter);
    }

    @Override
    public void setDeviceOnline(boolean isOnline) {
        // Text and colour switch together: online is shown in green, offline in red.
        tvDeviceState.setText(isOnline ? R.string.live_tracking_device_online : R.string.live_tracking_device_offline);
        tvDeviceState.setTextColor(getContext().getResources().getColor(isOnline ? R.color.green : R.color.red));
    }
}
