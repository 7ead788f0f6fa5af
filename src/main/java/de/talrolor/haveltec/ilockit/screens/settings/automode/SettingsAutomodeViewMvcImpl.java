/*
 * Builds the automode settings screen from its layout and passes each switch, distance bar and
 * button event to every registered listener. It also lets the caller show, hide, enable, check and
 * set those widgets. The constructor inflates the layout, looks up every widget and attaches one
 * handler to each interactive widget. The other methods change widget state or read it back. The
 * screen is split into an open half and a close half that mirror each other. Switches report every
 * change to their checked state, while each distance bar reports only when a touch ends. The
 * distances are read straight from the seek bars rather than stored in fields.
 */
package de.talrolor.haveltec.ilockit.screens.settings.automode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SettingsAutomodeViewMvcImpl extends BaseObservableViewMvc<SettingsAutomodeViewMvc.Listener>
        implements SettingsAutomodeViewMvc {

    private LinearLayout llDoNotDisturbMode;
    private Button btnDeactivateDoNotDisturbMode;
    /**
     * The open views (ivOpen, sbOpen, tvOpenDistance, unlock descriptions) and the close views
     * (ivClose, sbClose, tvCloseDistance, lock descriptions) form two parallel groups.
     * toggleAutoModeOptions shows or hides each group as a whole.
     */
    private ImageView ivOpen, ivClose;
    private Switch swAutoOpen, swAutoClose;
    private SeekBar sbOpen, sbClose;
    private ImageButton ibInfoAutomodeOpen, ibInforAutomodeClose;
    private TextView tvOpenDistance, tvCloseDistance, tvUnlockDistanceDescriptionNear, tvUnlockDistanceDescriptionFar,
            tvLockDistanceDescriptionNear, tvLockDistanceDescriptionFar;


    /**
     * Inflated with attachToRoot false, so the view is not added to parent here; the caller places
     * the root view.
     */
    public SettingsAutomodeViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {

        setRootView(inflater.inflate(R.layout.activity_settings_automode, parent, false));
        llDoNotDisturbMode = findViewById(R.id.do_not_disturb_mode_layout);
        btnDeactivateDoNotDisturbMode = findViewById(R.id.layout_do_not_disturb_mode_btn);
        ivOpen = findViewById(R.id.activity_settings_automode_distance_unlock_iv);
        ivClose = findViewById(R.id.activity_settings_automode_distance_lock_iv);
        swAutoOpen = findViewById(R.id.activity_settings_automode_open_sw);
        swAutoClose = findViewById(R.id.activity_settings_automode_close_sw);
        sbOpen = findViewById(R.id.activity_settings_automode_open_distance_sb);
        sbClose = findViewById(R.id.activity_settings_automode_close_distance_sb);
        ibInfoAutomodeOpen = findViewById(R.id.activity_settings_automode_info_open_ib);
        ibInforAutomodeClose = findViewById(R.id.activity_settings_automode_info_close_ib);
        tvOpenDistance = findViewById(R.id.activity_settings_automode_open_distance_tv);
        tvCloseDistance = findViewById(R.id.activity_settings_automode_close_distance_tv);
        tvUnlockDistanceDescriptionNear = findViewById(R.id.activity_settings_automode_unlock_distance_description_near_tv);
        tvUnlockDistanceDescriptionFar = findViewById(R.id.activity_settings_automode_unlock_distance_description_far_tv);
        tvLockDistanceDescriptionNear = findViewById(R.id.activity_settings_automode_lock_distance_description_near_tv);
        tvLockDistanceDescriptionFar = findViewById(R.id.activity_settings_automode_lock_distance_description_far_tv);


        // CompoundButton also calls this listener when setChecked changes the state from code, so
        // setAutomodeChecked(OPEN, ...) produces onAutomodeOpenClicked calls as well.
        swAutoOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()) {
                    listener.onAutomodeOpenClicked(isChecked);
                }
            }
        });

        // Same rule for the close switch: setAutomodeChecked(CLOSE, ...) also notifies listeners
        // when it changes the state.
        swAutoClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()) {
                    listener.onAutomodeCloseClicked(isChecked);
                }
            }
        });

        sbOpen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Reports only when a touch ends. Dragging from 3 to 9 sends one call with 9, and
            // setAutomodeOpenDistanceProgress sends none.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for(Listener listener : getListeners()) {
                    listener.onAutomodeOpenDistanceChanged(seekBar.getProgress());
                }
            }
        });

        sbClose.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Same touch-end reporting as the open bar. setAutomodeCloseDistanceProgress does not
            // reach listeners.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for(Listener listener : getListeners()) {
                    listener.onAutomodeCloseDistanceChanged(seekBar.getProgress());
                }
            }
        });

        // The info buttons carry no value; each only tells listeners which button was pressed.
        ibInfoAutomodeOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoAutomodeOpenClicked();
                }
            }
        });

        ibInforAutomodeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoAutomodeCloseClicked();
                }
            }
        });

        // setDoNotDisturbMode and disableSettings never disable this button, so it stays usable
        // while the other controls are locked.
        btnDeactivateDoNotDisturbMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onDeactivateDoNotDisturbModeClicked();
                }
            }
        });
    }

    /**
     * Only the group named by options changes; the other group keeps its visibility. The switches
     * and info buttons are never hidden here, so each half can still be turned on again. Example:
     * (CLOSE, false) hides the five close views and leaves the open views as they were.
     */
    @Override
    public void toggleAutoModeOptions(AutomodeOptions options, boolean toggle) {

        switch(options){
            case OPEN:
                if (toggle) {
                    tvOpenDistance.setVisibility(View.VISIBLE);
                    sbOpen.setVisibility(View.VISIBLE);
                    ivOpen.setVisibility(View.VISIBLE);
                    tvUnlockDistanceDescriptionFar.setVisibility(View.VISIBLE);
                    tvUnlockDistanceDescriptionNear.setVisibility(View.VISIBLE);
                } else {
                    tvOpenDistance.setVisibility(View.GONE);
                    sbOpen.setVisibility(View.GONE);
                    ivOpen.setVisibility(View.GONE);
                    tvUnlockDistanceDescriptionFar.setVisibility(View.GONE);
                    tvUnlockDistanceDescriptionNear.setVisibility(View.GONE);
                }
                break;
            case CLOSE:
                if (toggle) {
                    tvCloseDistance.setVisibility(View.VISIBLE);
                    sbClose.setVisibility(View.VISIBLE);
                    ivClose.setVisibility(View.VISIBLE);
                    tvLockDistanceDescriptionFar.setVisibility(View.VISIBLE);
                    tvLockDistanceDescriptionNear.setVisibility(View.VISIBLE);
                } else {
                    tvCloseDistance.setVisibility(View.GONE);
                    sbClose.setVisibility(View.GONE);
                    ivClose.setVisibility(View.GONE);
                    tvLockDistanceDescriptionFar.setVisibility(View.GONE);
                    tvLockDistanceDescriptionNear.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * While active, both switches and both bars are disabled and the do-not-disturb layout is
     * shown; false reverses both. disableSettings and enableSettings write the same enabled flags,
     * so whichever call comes last decides.
     */
    @Override
    public void setDoNotDisturbMode(boolean isActive) {
        swAutoOpen.setEnabled(!isActive);
        sbOpen.setEnabled(!isActive);
        swAutoClose.setEnabled(!isActive);
        sbClose.setEnabled(!isActive);
        int curVisibilty = isActive ? View.VISIBLE:View.GONE;
        llDoNotDisturbMode.setVisibility(curVisibilty);
    }

    /**
     * Disables the same four controls as setDoNotDisturbMode but does not change the
     * do-not-disturb layout.
     */
    @Override
    public void disableSettings() {
        swAutoOpen.setEnabled(false);
        sbOpen.setEnabled(false);
        swAutoClose.setEnabled(false);
        sbClose.setEnabled(false);
    }

    @Override
    public void enableSettings() {
        swAutoOpen.setEnabled(true);
        sbOpen.setEnabled(true);
        swAutoClose.setEnabled(true);
        sbClose.setEnabled(true);
    }

    /**
     * Setting a switch here fires its change listener, so listeners get the matching callback as
     * if the user had tapped it. Passing the state the switch already has fires nothing.
     */
    @Override
    public void setAutomodeChecked(AutomodeOptions options, boolean b) {

        switch(options){
            case OPEN:
                swAutoOpen.setChecked(b);
                break;
            case CLOSE:
                swAutoClose.setChecked(b);
                break;
        }
    }

    /**
     * Only the open bar's maximum can be set through this class. Call it before
     * setAutomodeOpenDistanceProgress, because SeekBar clamps progress to its current maximum:
     * with a maximum of 5, a progress of 8 would be stored as 5.
     */
    @Override
    public void setAutomodeOpenDistanceMax(int limit_automodeOpenDistance) {
        sbOpen.setMax(limit_automodeOpenDistance);
    }

    /**
     * Does not notify listeners, because only onStopTrackingTouch reports the value.
     */
    @Override
    public void setAutomodeOpenDistanceProgress(int openDistance) {
        sbOpen.setProgress(openDistance);
    }

    @Override
    public void setAutomodeCloseDistanceProgress(int closeDistance) {
        sbClose.setProgress(closeDistance);
    }

    /**
     * Reads the bar's current progress, so during a drag it already returns the new value, while
     * listeners learn of it only when the touch ends.
     */
    @Override
    public int getAutomodeOpenDistance() {
        return sbOpen.getProgress();
    }

    /**
     * Returns the close bar's progress in the same units the bar was set with.
     */
    @Override
    public int getAutomodeCloseDistance() {
        return sbClose.getProgress();
    }


}
