/*
 * Builds one live-tracking row view for either header or entry rows. The constructor inflates the
 * layout that matches the view type, but looks up child views only for SUB rows. The binding,
 * getter and setter methods therefore work only on SUB instances, which is how the adapter uses
 * them. bindLiveTrackingData fills date, time, accuracy and source icon from one entry.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.LiveTrackingData;

import org.threeten.bp.format.DateTimeFormatter;

public class LiveTrackingAdapterViewMvcImpl extends BaseViewMvc implements LiveTrackingAdapterViewMvc {

    private TextView tvDate;
    private TextView tvTime;
    private TextView tvAccuracy;

    private ImageView ivDirection;
    private ImageView ivType;

    private View viewStroke;

    public LiveTrackingAdapterViewMvcImpl(LayoutInflater inflater, ViewGroup parent, LiveTrackingLocationViewType viewType) {
        // HEADER rows inflate a static layout and leave every field null.
        switch (viewType) {
            case HEADER:
                setRootView(inflater.inflate(R.layout.live_tracking_position_list_header_item, parent, false));
                break;
            case SUB:
                setRootView(inflater.inflate(R.layout.live_tracking_position_list_sub_item, parent, false));
                tvDate = findViewById(R.id.live_tracking_list_sub_date_tv);
                tvAccuracy = findViewById(R.id.live_tracking_list_sub_accuracy_tv);
                tvTime = findViewById(R.id.live_tracking_list_sub_time_tv);
                ivDirection = findViewById(R.id.live_tracking_list_sub_direction_iv);
                ivType = findViewById(R.id.live_tracking_list_sub_type_iv);
                viewStroke = findViewById(R.id.live_tracking_list_sub_stroke_view);
                break;
        }


    }

    @Override
    public void bindLiveTrackingData(LiveTrackingData liveTrackingData) {
        // Shows a two-digit day and month with a four-digit year, and the time in 24-hour hours
        // and minutes.
        tvDate.setText(liveTrackingData.getDateTime().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        tvTime.setText(liveTrackingData.getDateTime().format(DateTimeFormatter.ofPattern("HH:mm")));

        // Satellite count sets the accuracy label: 13 or more is high, 7 to 12 is medium, and
        // anything lower is low; for example, 9 gives medium.
        if (liveTrackingData.getSatellite() >= 13) {
            tvAccuracy.setText(R.string.accuracy_high);
        } else if (liveTrackingData.getSatellite() >= 7) {
            tvAccuracy.setText(R.string.accuracy_medium);
        } else {
            tvAccuracy.setText(R.string.accuracy_low);
        }

        // Only the TOPIN and APP protocols set a type icon.
        switch (liveTrackingData.getProtocol()) {
            case TOPIN:
                ivType.setImageDrawable(getContext().getDrawable(R.drawable.ic_bell_outline_black));
                break;
            case APP:
                ivType.setImageDrawable(getContext().getDrawable(R.drawable.ic_lock_outline_black));
                break;
        }
    }

    @Override
    public ImageView getDirection() {
        return ivDirection;
    }

    /**
     * The stroke view is the tap target for the whole entry and carries its selected state.
     */
    @Override
    public View getItem() {
        return viewStroke;
    }

    @Override
    public void setItemSelected(boolean isSelected) {
        // The adapter calls this on every bind, so a recycled row gets its selection state reset.
        viewStroke.setSelected(isSelected);
    }

    @Override
    public void setDirectionVisibility(int visibility) {
        ivDirection.setVisibility(visibility);
    }
}
