/*
 * Builds the key fob settings screen from the activity_settings_key_fob layout and turns each
 * switch, spinner and button action into a call on every registered Listener. A controller drives
 * the view back through the interface setters: it fills the interval spinner, pushes switch
 * states, enables or disables the controls and shows or hides row groups for the classic and plus
 * key fob sections. Because the widget listeners are attached in the constructor, before any
 * setter runs, values pushed programmatically that change a switch or spinner are also reported
 * back to the listeners, so listeners must tolerate these echoes.
 */
package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SettingsKeyFobViewMvcImpl extends BaseObservableViewMvc<SettingsKeyFobViewMvc.Listener> implements SettingsKeyFobViewMvc {

    /**
     * Labels and titles of the classic and plus sections; they only change visibility or text and
     * never report events.
     */
    private TextView tvAutomaticReconnect;
    private TextView tvAutomaticReconnectInterval;
    private TextView tvKeyFobClassicTitle;
    private TextView tvAutomaticReconnectOpening;
    private TextView tvAutomaticReconnectClosing;
    private TextView tvKeyFobPlusTitle;
    private TextView tvKeyFobPlusSerialNum;
    private TextView tvKeyFobPlusFirmwareVersion;

    /**
     * Input controls whose user changes are forwarded to listeners and whose enabled state is
     * toggled by enableSettings and disableSettings.
     */
    private Spinner spAutomaticReconnectInterval;
    private Switch swAutomaticReconnect;
    private Switch swAutomaticReconnectOpening;
    private Switch swAutomaticReconnectClosing;

    /**
     * Info buttons stay enabled in both enableSettings and disableSettings, so help stays
     * reachable while settings are locked; the separators are shown and hidden together with the
     * rows they divide.
     */
    private ImageButton ibInfoAutomaticReconnect;
    private ImageButton ibInfoAutomaticReconnectIntervall;
    private ImageView ivSeperator1;
    private ImageView ivSeperator2;
    private ImageView ivSeperator4;

    private Button btnPairNewKeyFob;
    private Button btnFirmwareUpdate;

    /**
     * Progress indicator that this view can only hide.
     */
    private ContentLoadingProgressBar progressBar;

    /**
     * The parent is used only for layout parameters; the caller attaches the returned root view
     * itself.
     */
    public SettingsKeyFobViewMvcImpl(LayoutInflater inflater, ViewGroup parent){
        // The root view must be set first, because every findViewById below searches inside it.
        setRootView(inflater.inflate(R.layout.activity_settings_key_fob, parent, false));

        //FindViewById
        tvAutomaticReconnect = findViewById(R.id.activity_settings_key_fob_automode_tv);
        tvAutomaticReconnectInterval = findViewById(R.id.activity_settings_key_fob_reconncet_interval_tv);
        tvAutomaticReconnectOpening = findViewById(R.id.activity_settings_key_fob_auto_open_tv);
        tvAutomaticReconnectClosing = findViewById(R.id.activity_settings_key_fob_auto_close_tv);
        tvKeyFobClassicTitle = findViewById(R.id.activity_settings_key_fob_classic_tv);
        tvKeyFobPlusFirmwareVersion = findViewById(R.id.activity_settings_key_fob_plus_firmware_tv);
        tvKeyFobPlusSerialNum = findViewById(R.id.activity_settings_key_fob_plus_serial_num_tv);
        tvKeyFobPlusTitle = findViewById(R.id.activity_settings_key_fob_plus_tv);

        spAutomaticReconnectInterval = findViewById(R.id.activity_settings_key_fob_reconnect_interval_sp);
        swAutomaticReconnect = findViewById(R.id.activity_settings_key_fob_sw);
        swAutomaticReconnectOpening = findViewById(R.id.activity_settings_key_fob_open_sw);
        swAutomaticReconnectClosing = findViewById(R.id.activity_settings_key_fob_close_sw);

        ibInfoAutomaticReconnect = findViewById(R.id.activity_settings_key_fob_help_auto_mode_ib);
        ibInfoAutomaticReconnectIntervall = findViewById(R.id.activity_settings_key_fob_help_reconnect_interval_ib);
        ivSeperator1 = findViewById(R.id.settingsSeparator1);
        ivSeperator2 = findViewById(R.id.activity_settings_sounds_seperator_2);
        ivSeperator4 = findViewById(R.id.settingsSeparator4);

        btnPairNewKeyFob = findViewById(R.id.activity_settings_key_fob_teach_btn);
        btnFirmwareUpdate = findViewById(R.id.activity_settings_key_fob_fw_update_btn);

        progressBar = findViewById(R.id.progressBar);

        //Register listeners
        spAutomaticReconnectInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is forwarded, not a duration: picking "30 min" sends 2, and
                // the mapping to minutes is left to the listener.
                for(Listener l : getListeners()){
                    l.onAutomaticReconnectIntervallChanged(position);
                }
            }

            // A cleared selection is not reported, so listeners keep the last index they received.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        swAutomaticReconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This fires for user taps and also when setKeyFobClassicOptions changes the
                // checked state, since CompoundButton notifies on every real state change.
                for(Listener l : getListeners()){
                    l.onAutomaticReconnectClicked(isChecked);
                }
            }
        });

        swAutomaticReconnectOpening.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Opening and closing switches report separately, so each listener receives one
                // boolean per switch.
                for(Listener l : getListeners()){
                    l.onAutomaticOpeningClicked(isChecked);
                }
            }
        });

        swAutomaticReconnectClosing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener l : getListeners()){
                    l.onAutomaticClosingClicked(isChecked);
                }
            }
        });

        // Buttons pass no data; the listener decides what pairing or updating means.
        btnPairNewKeyFob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener l : getListeners()){
                    l.onPairNewKeyFobClicked();
                }
            }
        });

        btnFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener l : getListeners()){
                    l.onFirmwareUpdateClicked();
                }
            }
        });

        //Info butotns
        ibInfoAutomaticReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener l : getListeners()){
                    l.onInfoAutomaticReconnectClicked();
                }
            }
        });

        ibInfoAutomaticReconnectIntervall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener l : getListeners()){
                    l.onInfoAutomaticReconnectIntervallClicked();
                }
            }
        });
    }

    /**
     * Builds a fresh adapter on each call, which replaces the items and resets the current
     * selection, so call it before relying on the spinner's position.
     */
    @Override
    public void setAutomaticReconnectSpinnerAdapter(int reconnectIntervall) {
        // Spinner for reconnect Times
        String[] items = new String[]{
                "10 min", "20 min", "30 min", "1 h"
        };

        // Item order defines the index contract used by onItemSelected and by the
        // reconnectIntervall argument: 0 is 10 min and 3 is 1 h.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spAutomaticReconnectInterval.setAdapter(adapter);

        // Only indexes 0 to 3 select an item; any other value makes no explicit selection. A
        // selection made here reaches listeners through onItemSelected, like a user choice.
        switch (reconnectIntervall){
            case 0:
                spAutomaticReconnectInterval.setSelection(0);
                break;
            case 1:
                spAutomaticReconnectInterval.setSelection(1);
                break;
            case 2:
                spAutomaticReconnectInterval.setSelection(2);
                break;
            case 3:
                spAutomaticReconnectInterval.setSelection(3);
                break;
        }
    }

    /**
     * Each option maps to exactly one switch; setting a value equal to the current state triggers
     * no callback, while a real change notifies listeners.
     */
    @Override
    public void setKeyFobClassicOptions(KeyFobClassicOptions options, boolean enabled) {

        switch (options){
            case AUTOMATIC_CLOSING:
                swAutomaticReconnectClosing.setChecked(enabled);
                break;
            case AUTOMATIC_OPENING:
                swAutomaticReconnectOpening.setChecked(enabled);
                break;
            case AUTOMATIC_RECONNECT:
                swAutomaticReconnect.setChecked(enabled);
                break;
        }


    }

    /**
     * Unlocks the interval spinner, all three switches and both action buttons, mirroring
     * disableSettings control for control.
     */
    @Override
    public void enableSettings() {

        spAutomaticReconnectInterval.setEnabled(true);
        swAutomaticReconnect.setEnabled(true);
        btnPairNewKeyFob.setEnabled(true);
        swAutomaticReconnectClosing.setEnabled(true);
        swAutomaticReconnectOpening.setEnabled(true);
        btnFirmwareUpdate.setEnabled(true);

    }

    /**
     * Locks the same six controls that enableSettings unlocks, leaving visibility untouched.
     */
    @Override
    public void disableSettings() {

        spAutomaticReconnectInterval.setEnabled(false);
        swAutomaticReconnect.setEnabled(false);
        btnPairNewKeyFob.setEnabled(false);
        swAutomaticReconnectClosing.setEnabled(false);
        swAutomaticReconnectOpening.setEnabled(false);
        btnFirmwareUpdate.setEnabled(false);
    }

    /**
     * Removes the whole classic section, including the master switch, its label, title and info
     * button; GONE frees the space so the remaining rows move up.
     */
    @Override
    public void hide() {
        tvKeyFobClassicTitle.setVisibility(View.GONE);
        spAutomaticReconnectInterval.setVisibility(View.GONE);
        swAutomaticReconnect.setVisibility(View.GONE);
        tvAutomaticReconnectInterval.setVisibility(View.GONE);
        tvAutomaticReconnect.setVisibility(View.GONE);
        ibInfoAutomaticReconnect.setVisibility(View.GONE);
        ivSeperator1.setVisibility(View.GONE);
        ivSeperator2.setVisibility(View.GONE);

        tvAutomaticReconnectClosing.setVisibility(View.GONE);
        tvAutomaticReconnectOpening.setVisibility(View.GONE);
        swAutomaticReconnectClosing.setVisibility(View.GONE);
        swAutomaticReconnectOpening.setVisibility(View.GONE);
        ibInfoAutomaticReconnectIntervall.setVisibility(View.GONE);


    }

    /**
     * Hides only the rows that depend on automatic reconnect, leaving the master switch, its label
     * and its info button visible so the user can switch it back on.
     */
    @Override
    public void hideAutomticReconnect() {
        tvAutomaticReconnectInterval.setVisibility(View.GONE);
        tvAutomaticReconnectClosing.setVisibility(View.GONE);
        tvAutomaticReconnectOpening.setVisibility(View.GONE);
        swAutomaticReconnectClosing.setVisibility(View.GONE);
        swAutomaticReconnectOpening.setVisibility(View.GONE);
        spAutomaticReconnectInterval.setVisibility(View.GONE);
        ibInfoAutomaticReconnectIntervall.setVisibility(View.GONE);
        ivSeperator1.setVisibility(View.GONE);
        ivSeperator2.setVisibility(View.GONE);
    }

    /**
     * Restores exactly the rows hideAutomticReconnect removes; it does not bring back the title,
     * master switch, label or info button hidden by hide().
     */
    @Override
    public void showAutomaticReconnect() {
        tvAutomaticReconnectInterval.setVisibility(View.VISIBLE);
        spAutomaticReconnectInterval.setVisibility(View.VISIBLE);
        tvAutomaticReconnectClosing.setVisibility(View.VISIBLE);
        tvAutomaticReconnectOpening.setVisibility(View.VISIBLE);
        swAutomaticReconnectClosing.setVisibility(View.VISIBLE);
        swAutomaticReconnectOpening.setVisibility(View.VISIBLE);
        ibInfoAutomaticReconnectIntervall.setVisibility(View.VISIBLE);
        ivSeperator1.setVisibility(View.VISIBLE);
        ivSeperator2.setVisibility(View.VISIBLE);
    }

    /**
     * Reveals the plus section rows and fills them in; this method only makes views visible, so
     * the section stays shown once called.
     */
    @Override
    public void showKeyFobPlusSettings(int serialNumber, int firmwareVersion) {
        btnFirmwareUpdate.setVisibility(View.VISIBLE);
        ivSeperator4.setVisibility(View.VISIBLE);
        tvKeyFobPlusTitle.setVisibility(View.VISIBLE);
        tvKeyFobPlusSerialNum.setVisibility(View.VISIBLE);
        tvKeyFobPlusFirmwareVersion.setVisibility(View.VISIBLE);
        // The numbers are turned into plain decimal text before formatting, e.g. firmwareVersion
        // 12 is inserted as "12" into the resource string's placeholder.
        tvKeyFobPlusFirmwareVersion.setText(getContext().getString(R.string.settings_key_fob_plus_firmware_version, firmwareVersion+""));
        tvKeyFobPlusSerialNum.setText(getContext().getString(R.string.settings_key_fob_plus_serial_num, serialNumber+""));

    }

    /**
     * ContentLoadingProgressBar may delay hiding briefly so a bar that was just shown does not
     * flicker on and off.
     */
    @Override
    public void hideProgress() {
        progressBar.hide();
    }
}
