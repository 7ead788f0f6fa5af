/*
 * Builds the alarm settings screen from its layout and passes each switch, seek-bar and button
 * event to every registered listener. It also lets the caller show, hide, enable or check those
 * widgets. The constructor inflates the layout, looks up every widget and attaches one handler to
 * each interactive widget; the other methods only change widget state. Switches report every
 * change to their checked state, while the sensitivity bar reports only when a touch ends. Widget
 * state lives in the views themselves, so isSilentAlarmChecked and isPreAlarmChecked read it back
 * from the switches instead of keeping copies.
 */
package de.talrolor.haveltec.ilockit.screens.settings.alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SettingsAlarmViewMvcImpl extends BaseObservableViewMvc<SettingsAlarmViewMvc.Listener>
        implements SettingsAlarmViewMvc {

    /**
     * Layout that setDoNotDisturbMode shows while do-not-disturb mode is active and hides
     * otherwise.
     */
    private LinearLayout llDoNotDisturbMode;
    private Button btnDeactivateDoNotDisturbMode;
    private Switch swAlarm, swPreAlarm, swSilentAlarm;
    private SeekBar sbAlarmSensibility;
    private ImageButton ibInfoPreAlarm, ibInfoAlarm, ibInfoSilentAlarm;
    private TextView tvPreAlert, tvAlarmSeinsibility, tvSilentAlarm, tvAlarmSensibilityDescriptionLow, tvAlarmSensibilityDescriptionHigh;

    /**
     * Inflated with attachToRoot false, so the view is not added to parent here; the caller places
     * the root view.
     */
    public SettingsAlarmViewMvcImpl(LayoutInflater inflater, ViewGroup parent){
        setRootView(inflater.inflate(R.layout.activity_settings_alarm, parent, false));
        llDoNotDisturbMode = findViewById(R.id.do_not_disturb_mode_layout);
        btnDeactivateDoNotDisturbMode = findViewById(R.id.layout_do_not_disturb_mode_btn);
        swAlarm = findViewById(R.id.activity_settings_alarm_sw);
        swPreAlarm = findViewById(R.id.activity_settings_alarm_pre_sw);
        sbAlarmSensibility = findViewById(R.id.activity_settings_alarm_sensibility_sb);
        swSilentAlarm = findViewById(R.id.activity_settings_alarm_silent_sw);
        ibInfoPreAlarm = findViewById(R.id.activity_settings_alarm_info_pre_ib);
        ibInfoAlarm = findViewById(R.id.activity_settings_alarm_info_ib);
        ibInfoSilentAlarm = findViewById(R.id.activity_settings_alarm_info_silent_ib);
        tvPreAlert = findViewById(R.id.activity_settings_alarm_pre_tv);
        tvAlarmSeinsibility = findViewById(R.id.activity_settings_alarm_sensibility_tv);
        tvSilentAlarm = findViewById(R.id.activity_settings_alarm_silent_tv);
        tvAlarmSensibilityDescriptionLow = findViewById(R.id.activity_settings_alarm_sensibility_description_low_tv);
        tvAlarmSensibilityDescriptionHigh = findViewById(R.id.activity_settings_alarm_sensibility_description_high_tv);

        // CompoundButton also calls this listener when setChecked changes the state from code, so
        // setAlarmOptionsChecked produces onAlarmSettingsClicked calls as well.
        swAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()) {
                    listener.onAlarmSettingsClicked(isChecked);
                }
            }
        });

        sbAlarmSensibility.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Progress is reported only once, when a touch ends. Dragging from 2 to 7 sends a
            // single call with 7, and setAlarmSensibilityProgress sends none.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for(Listener listener : getListeners()) {
                    listener.onAlarmSensibilityChanged(seekBar.getProgress());
                }
            }
        });

        // Like the main alarm switch, this one also notifies listeners when setAlarmOptionsChecked
        // changes its state.
        swSilentAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()) {
                    listener.onSilentAlarmClicked(isChecked);
                }
            }
        });

        swPreAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()) {
                    listener.onPreAlarmClicked(isChecked);
                }
            }
        });

        // The info buttons carry no value; each only tells listeners which button was pressed.
        ibInfoPreAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoPreAlarmClicked();
                }
            }
        });

        ibInfoAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoAlarmSettingsClicked();
                }
            }
        });

        ibInfoSilentAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoSilentAlarmClicked();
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
     * The sensitivity and silent-alarm views appear only when toggle is true and the firmware
     * version is at least 16. The pre-alarm views also need isILIPlusOrHigher. Every other case
     * hides all ten views, including the pre-alarm ones. Example: (15, true, true) hides
     * everything. (16, false, true) shows the seven sensitivity and silent views and leaves the
     * pre-alarm views as they were.
     */
    @Override
    public void toggleAlarmOptions(int iliFwVersion, boolean isILIPlusOrHigher, boolean toggle) {
        if(toggle && iliFwVersion >= 16) {
            tvAlarmSeinsibility.setVisibility(View.VISIBLE);
            tvSilentAlarm.setVisibility(View.VISIBLE);
            sbAlarmSensibility.setVisibility(View.VISIBLE);
            swSilentAlarm.setVisibility(View.VISIBLE);
            ibInfoSilentAlarm.setVisibility(View.VISIBLE);
            tvAlarmSensibilityDescriptionHigh.setVisibility(View.VISIBLE);
            tvAlarmSensibilityDescriptionLow.setVisibility(View.VISIBLE);
            // When this flag is false the pre-alarm views are left untouched. Hiding them is the
            // job of setILIClassicLayout.
            if(isILIPlusOrHigher) {
                swPreAlarm.setVisibility(View.VISIBLE);
                tvPreAlert.setVisibility(View.VISIBLE);
                ibInfoPreAlarm.setVisibility(View.VISIBLE);
            }
        } else {
            tvAlarmSeinsibility.setVisibility(View.GONE);
            tvSilentAlarm.setVisibility(View.GONE);
            sbAlarmSensibility.setVisibility(View.GONE);
            swSilentAlarm.setVisibility(View.GONE);
            ibInfoSilentAlarm.setVisibility(View.GONE);
            swPreAlarm.setVisibility(View.GONE);
            tvPreAlert.setVisibility(View.GONE);
            ibInfoPreAlarm.setVisibility(View.GONE);
            tvAlarmSensibilityDescriptionHigh.setVisibility(View.GONE);
            tvAlarmSensibilityDescriptionLow.setVisibility(View.GONE);
        }
    }

    /**
     * Hides only the three pre-alarm views. A later toggleAlarmOptions call with toggle true,
     * version 16 or more and isILIPlusOrHigher true shows them again.
     */
    @Override
    public void setILIClassicLayout() {
        swPreAlarm.setVisibility(View.GONE);
        tvPreAlert.setVisibility(View.GONE);
        ibInfoPreAlarm.setVisibility(View.GONE);
    }

    /**
     * While active, the four value controls are disabled and the layout is shown; false reverses
     * both. The info buttons are not affected. disableSettings and enableSettings write the same
     * enabled flags, so whichever call comes last decides.
     */
    @Override
    public void setDoNotDisturbMode(boolean isActive) {
        swAlarm.setEnabled(!isActive);
        sbAlarmSensibility.setEnabled(!isActive);
        swSilentAlarm.setEnabled(!isActive);
        swPreAlarm.setEnabled(!isActive);
        int curVisibilty = isActive ? View.VISIBLE:View.GONE;
        llDoNotDisturbMode.setVisibility(curVisibilty);
    }

    /**
     * Disables the same four controls as setDoNotDisturbMode but leaves the layout's visibility
     * alone.
     */
    @Override
    public void disableSettings() {
        swAlarm.setEnabled(false);
        sbAlarmSensibility.setEnabled(false);
        swSilentAlarm.setEnabled(false);
        swPreAlarm.setEnabled(false);
    }

    @Override
    public void enableSettings() {
        swAlarm.setEnabled(true);
        sbAlarmSensibility.setEnabled(true);
        swSilentAlarm.setEnabled(true);
        swPreAlarm.setEnabled(true);
    }

    /**
     * Setting a switch here fires its change listener, so listeners get the matching callback as
     * if the user had tapped the switch. Passing the state the switch already has fires nothing.
     */
    @Override
    public void setAlarmOptionsChecked(AlarmOptions options, boolean b) {
        switch (options){
            case ALARM_SETTINGS:
                swAlarm.setChecked(b);
                break;
            case SILENT_ALARM:
                swSilentAlarm.setChecked(b);
                break;
            case PRE_ALARM:
                swPreAlarm.setChecked(b);
                break;
        }
    }

    /**
     * Does not notify listeners, because only onStopTrackingTouch reports the value. SeekBar
     * clamps values outside its range.
     */
    @Override
    public void setAlarmSensibilityProgress(int sensibility) {
        sbAlarmSensibility.setProgress(sensibility);
    }

    /**
     * Reads the live switch state, so it includes any change the user has made since the last
     * setAlarmOptionsChecked.
     */
    @Override
    public boolean isSilentAlarmChecked() {
        return swSilentAlarm.isChecked();
    }

    @Override
    public boolean isPreAlarmChecked() {
        return swPreAlarm.isChecked();
    }


}
