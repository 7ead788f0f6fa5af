/*
 * Inflates the battery optimization layout and connects its two switches and two info buttons to
 * the Listener callbacks. Each switch's checked-change listener and each button's click listener
 * loop over the listeners registered in BaseObservableViewMvc, so every registered listener
 * receives every event. Android also calls a switch's checked-change listener when setChecked
 * changes the state, so setBatteryOptimizationChecked notifies listeners too. The remaining
 * methods only change the visibility, enabled state or checked state of the views.
 */
package de.talrolor.haveltec.ilockit.screens.settings.batteryoptimization;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SettingsBatteryOptimizationViewMvcImpl extends BaseObservableViewMvc<SettingsBatteryOptimizationViewMvc.Listener> implements SettingsBatteryOptimizationViewMvc {
    private Switch swAutomaticReconnect;
    private Switch swSmartEnergySaving;
    private TextView tvSmartEnergySaving;
    private ImageButton ibInfoAutomaticReconnect;
    private ImageButton ibInfoSmartEnergySaving;

    public SettingsBatteryOptimizationViewMvcImpl(LayoutInflater inflater, ViewGroup parent){
        // The activity passes a null parent and attachToRoot is false, so the caller places the
        // root view itself, here through setContentView.
        setRootView(inflater.inflate(R.layout.activity_settings_battery_optimization, parent, false));

        swAutomaticReconnect = findViewById(R.id.activity_settings_battery_optimization_automatic_reconnect_sw);
        swSmartEnergySaving = findViewById(R.id.activity_settings_battery_optimization_smart_energy_saving_sw);
        tvSmartEnergySaving = findViewById(R.id.activity_settings_battery_optimization_smart_energy_saving_tv);
        ibInfoAutomaticReconnect = findViewById(R.id.activity_settings_battery_optimization_reconnect_info_ib);
        ibInfoSmartEnergySaving = findViewById(R.id.activity_settings_battery_optimization_smart_energy_saving_info_ib);

        // isChecked is the new state. The callback fires for taps and for setChecked calls that
        // change the state, but not when setChecked repeats the current value.
        swAutomaticReconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()){
                    listener.onAutomaticReconnectClicked(isChecked);
                }
            }
        });

        swSmartEnergySaving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()){
                    listener.onSmartEnergySavingClicked(isChecked);
                }
            }
        });

       ibInfoSmartEnergySaving.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               for(Listener listener : getListeners()){
                   listener.onInfoSmartEnergySavingClicked();
               }
           }
       });

       ibInfoAutomaticReconnect.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               for(Listener listener : getListeners()){
                   listener.onInfoAutomaticReconnectClicked();
               }
           }
       });
    }

    @Override
    public void showSmartEnergySaving() {
        tvSmartEnergySaving.setVisibility(View.VISIBLE);
        swSmartEnergySaving.setVisibility(View.VISIBLE);
        ibInfoSmartEnergySaving.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSmartEnergySaving() {
        // GONE rather than INVISIBLE, so the label, switch and info button give up their layout
        // space.
        tvSmartEnergySaving.setVisibility(View.GONE);
        swSmartEnergySaving.setVisibility(View.GONE);
        ibInfoSmartEnergySaving.setVisibility(View.GONE);
    }

    @Override
    public void enableSettings() {
        // Only the two switches change; the info buttons stay clickable in both the enabled and
        // the disabled state.
        swAutomaticReconnect.setEnabled(true);
        swSmartEnergySaving.setEnabled(true);
    }

    @Override
    public void disableSettings() {
        swAutomaticReconnect.setEnabled(false);
        swSmartEnergySaving.setEnabled(false);
    }

    @Override
    public void setBatteryOptimizationChecked(BatteryOptimizationOptions whichOption, boolean state) {
        // Each enum constant maps to one switch. A checked-state change made here notifies
        // listeners just as a tap would.
        switch (whichOption) {
            case AUTOMATIC_RECONNECT:
                swAutomaticReconnect.setChecked(state);
                break;
            case SMART_ENERGY_SAVING:
                swSmartEnergySaving.setChecked(state);
                break;
        }
    }

    @Override
    public void disableAutomaticReconnect() {
        // Disables only the reconnect switch and leaves smart energy saving as it is;
        // enableSettings turns it back on.
        swAutomaticReconnect.setEnabled(false);
    }
}
