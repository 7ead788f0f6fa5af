package de.talrolor.haveltec.ilockit.screens.livetracking;

import androidx.recyclerview.widget.RecyclerView;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * Live-tracking screen: the tracker's online state, its positions and the lock-finder actions.
 */
interface LiveTrackingViewMvc extends ObservableViewMvc<LiveTrackingViewMvc.Listener> {

    /**
     * Clicks of the filter button and the two lock-finder buttons.
     */
    interface Listener {
        void onFilterClicked();

        void onSignalSoundClicked();

        void onCloseLocationClicked();
    }

    void setAdapter(RecyclerView.Adapter<?> adapter);

    /**
     * Changes views, so call it on the UI thread.
     */
    void setDeviceOnline(boolean isOnline);
}
