/*
 * Builds the sound settings screen and turns user input into calls on every registered Listener.
 * Each sound switch reports its new checked state, and each info button and the do-not-disturb
 * button sends a notification with no arguments. The controller drives the screen back through the
 * setters. They tick switches, enable or disable them, show the do-not-disturb banner and remove
 * whole rows. Switches and rows have no state of their own here: whichever setter ran last decides
 * what the user sees.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sounds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

/**
 * Listener storage and getListeners come from BaseObservableViewMvc. This class only fires events
 * and applies what the controller tells it.
 */
public class SettingsSoundsViewMvcImpl extends BaseObservableViewMvc<SettingsSoundsViewMvc.Listener>
        implements SettingsSoundsViewMvc {

    private Button btnDeactivateDoNotDisturbMode;
    /**
     * Banner that is visible only while do-not-disturb mode is on. Its button sends
     * onDeactivateDoNotDisturbModeClicked.
     */
    private LinearLayout llDoNotDisturbMode;
    private Switch swOpeningSound;
    private Switch swWarningSound;
    private Switch swClosingSound;
    private ImageButton ibInfoWarningSound;
    private ImageButton ibInfoOpeningSound;
    private ImageButton ibInfoClosingSound;
    /**
     * Separator of the warning row, removed together with that row in hideWarningAndClosingSound.
     */
    private ImageView ivSeperatorWarning;
    private TextView tvWarningSound;
    private TextView tvClosingSound;
    private TextView tvOpeningSound;
    /**
     * Separator of the opening row, removed together with that row in hideOpeningSound.
     */
    private ImageView ivSeperatorOpening;





    public SettingsSoundsViewMvcImpl(LayoutInflater inflater, ViewGroup container){
        // attachToRoot is false, so the inflated view is not added to container here. The caller
        // decides where the root view goes.
        setRootView(inflater.inflate(R.layout.activity_settings_sounds,container,false));

        //Initialisieren der UI Elemente
        llDoNotDisturbMode = findViewById(R.id.do_not_disturb_mode_layout);
        btnDeactivateDoNotDisturbMode = findViewById(R.id.layout_do_not_disturb_mode_btn);

        swClosingSound = findViewById(R.id.activity_settings_sounds_closing_sw);
        swOpeningSound = findViewById(R.id.activity_settings_sounds_opening_sw);
        swWarningSound = findViewById(R.id.activity_settings_sounds_warning_sw);
        ibInfoOpeningSound = findViewById(R.id.activity_settings_sounds_info_opening_ib);
        ibInfoClosingSound = findViewById(R.id.activity_settings_sounds_info_closing_ib);
        ibInfoWarningSound = findViewById(R.id.activity_settings_sounds_info_warning_ib);
        tvWarningSound = findViewById(R.id.activity_settings_sounds_warning_tv);
        ivSeperatorWarning = findViewById(R.id.activity_settings_sounds_seperator_2);
        tvClosingSound = findViewById(R.id.activity_settings_sounds_closing_tv);
        tvOpeningSound = findViewById(R.id.activity_settings_sounds_opening_tv);
        ivSeperatorOpening = findViewById(R.id.activity_settings_sounds_seperator_3);


        //Klick-behandlung der Schieberegler
        swWarningSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change goes to every listener registered at the moment of the event. With
                // none registered the toggle still changes visually but nobody is told.
                for(Listener listener : getListeners()){
                    listener.onWarningSoundClicked(isChecked);
                }
            }
        });

        swClosingSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()){
                    listener.onClosingSoundClicked(isChecked);
                }
            }
        });

        swOpeningSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()){
                    listener.onOpeningSoundClicked(isChecked);
                }
            }
        });

        //Klick-behandlung der Info-Buttons
        ibInfoWarningSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoWarningSoundClicked();
                }
            }
        });

        ibInfoOpeningSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoOpeningSoundClicked();
                }
            }
        });

        ibInfoClosingSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoClosingSoundClicked();
                }
            }
        });

        //Klick-Behandlung des Beenden des ungestörtenmodus Buttons
        btnDeactivateDoNotDisturbMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onDeactivateDoNotDisturbModeClicked();
                }
            }
        });

    }

        /*
        Funktion aktualisiert den UI, je nach dem ob der ungestörte Modus an oder aus ist
     */
    @Override
    public void setDoNotDisturbMode(boolean isEnabled) {
        //deaktiviere/aktiviere die Lautsprecher-Element
        swWarningSound.setEnabled(!isEnabled);
        swClosingSound.setEnabled(!isEnabled);
        swOpeningSound.setEnabled(!isEnabled);

        //setze das Layout je nach dem ob der ungestörte-Modus an oder aus ist
        int visibility = View.GONE;
        // For example, true disables all three switches and shows the banner. False enables them
        // and sets the banner to GONE, so it takes no space. This overrides any earlier
        // disableSettings or enableSettings.
        if(isEnabled){
            visibility = View.VISIBLE;
        }
        llDoNotDisturbMode.setVisibility(visibility);
    }

    /*
        Funktion aktualisert je nach isChecked, ein bestimmter Sound-Schieberegler
     */
    @Override
    public void setSoundOptions(SoundOptions soundOptions, boolean isChecked) {
        // CompoundButton.setChecked fires the switch's OnCheckedChangeListener when the state
        // actually changes. Setting a switch here therefore also reaches the listeners, just like
        // a user toggle. Setting the state the switch already has fires nothing.
        switch (soundOptions){
            case OPENING:
                swOpeningSound.setChecked(isChecked);
                break;

            case CLOSING:
                swClosingSound.setChecked(isChecked);
                break;

            case WARNING:
                swWarningSound.setChecked(isChecked);
                break;

        }
    }

    @Override
    public void disableSettings() {
        // Only the three switches are disabled. The info buttons stay clickable and no visibility
        // changes.
        swWarningSound.setEnabled(false);
        swClosingSound.setEnabled(false);
        swOpeningSound.setEnabled(false);

    }

    @Override
    public void enableSettings() {
        // Re-enables the switches without checking do-not-disturb mode, because this view keeps no
        // record of it.
        swWarningSound.setEnabled(true);
        swOpeningSound.setEnabled(true);
        swClosingSound.setEnabled(true);

    }

    @Override
    public void hideWarningAndClosingSound() {
        // The warning row loses its label, separator, info button and switch. The closing row
        // loses its label, info button and switch. No method here makes them visible again.
        tvWarningSound.setVisibility(View.GONE);
        ivSeperatorWarning.setVisibility(View.GONE);
        ibInfoWarningSound.setVisibility(View.GONE);
        swWarningSound.setVisibility(View.GONE);
        tvClosingSound.setVisibility(View.GONE);
        ibInfoClosingSound.setVisibility(View.GONE);
        swClosingSound.setVisibility(View.GONE);
    }

    @Override
    public void hideOpeningSound() {
        // Removes the whole opening row, and like the other hide method it cannot be undone from
        // this class.
        swOpeningSound.setVisibility(View.GONE);
        tvOpeningSound.setVisibility(View.GONE);
        ivSeperatorOpening.setVisibility(View.GONE);
        ibInfoOpeningSound.setVisibility(View.GONE);
    }


}
