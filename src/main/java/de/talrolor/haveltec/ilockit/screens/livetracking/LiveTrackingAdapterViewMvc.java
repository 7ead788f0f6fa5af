/*
 * Contract for one live-tracking row: bind an entry, expose the tappable item and direction views,
 * and switch the selection highlight and direction icon.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.view.View;
import android.widget.ImageView;

import de.talrolor.haveltec.ilockit.screens.common.ViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.LiveTrackingData;

public interface LiveTrackingAdapterViewMvc extends ViewMvc{

    void bindLiveTrackingData(LiveTrackingData liveTrackingData);

    ImageView getDirection();

    View getItem();

    void setItemSelected(boolean isSelected);

    void setDirectionVisibility(int visibility);
}
