/*
 * Builds the Android view for one lock's settings screen. The constructor inflates the layout,
 * looks up every label, button and code indicator, and wires each button to notify all registered
 * listeners. A controller registers a Listener through the inherited observable base and then
 * drives the screen through the interface methods: it sets the name, firmware and personal code
 * texts, colors the six code indicators, shows or hides a blocking progress dialog, and enables or
 * disables action buttons. For first-generation hardware, hideLayoutForHW1 removes the personal
 * code section.
 */
package de.talrolor.haveltec.ilockit.screens.settings.account;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

/**
 * Listener registration and getListeners come from BaseObservableViewMvc; this class only decides
 * which listener method each button triggers.
 */
public class SettingsMyILockItViewMvcImpl extends BaseObservableViewMvc<SettingsMyILockItViewMvc.Listener> implements SettingsMyILockItViewMvc {

    /**
     * Created once in the constructor and reused by every showProgress call; it is not cancelable,
     * so it stays up until hideProgress dismisses it.
     */
    private ProgressDialog progressDialog;
    
    private TextView tvLockName;
    private TextView tvFirmwareVersion;
    private TextView tvPersonalCode;
    
    private Button btnChangeLockName;
    private Button btnChangePersonalCode;
    private Button btnFirmwareUpdate;
    private Button btnFactoryReset;
    private Button btnRemoveLock;

    /**
     * Six indicators, one per position of the personal code; setCode picks them by index, so
     * ivCode1 shows the first character.
     */
    private ImageView ivCode1;
    private ImageView ivCode2;
    private ImageView ivCode3;
    private ImageView ivCode4;
    private ImageView ivCode5;
    private ImageView ivCode6;

    public SettingsMyILockItViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false, so the inflated layout is not added to parent here; parent only
        // supplies layout parameters for the root.
        setRootView(inflater.inflate(R.layout.activity_settings_my_i_lock_it, parent, false));

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);

        tvLockName = findViewById(R.id.activity_settings_my_i_lock_it_name_tv);
        tvFirmwareVersion = findViewById(R.id.activity_settings_my_i_lock_it_firmware_version_tv);
        tvPersonalCode = findViewById(R.id.activity_settings_my_i_lock_it_personal_code_tv);

        btnChangeLockName = findViewById(R.id.activity_settings_my_i_lock_it_change_name_btn);
        btnChangePersonalCode = findViewById(R.id.activity_settings_my_i_lock_it_change_personal_code_btn);
        btnFirmwareUpdate = findViewById(R.id.activity_settings_my_i_lock_it_firmware_update_btn);
        btnFactoryReset = findViewById(R.id.activity_settings_my_i_lock_it_reset_btn);
        btnRemoveLock = findViewById(R.id.activity_settings_my_i_lock_it_remove_lock_btn);

        ivCode1 = findViewById(R.id.activity_settings_my_i_lock_it_code_1_iv);
        ivCode2 = findViewById(R.id.activity_settings_my_i_lock_it_code_2_iv);
        ivCode3 = findViewById(R.id.activity_settings_my_i_lock_it_code_3_iv);
        ivCode4 = findViewById(R.id.activity_settings_my_i_lock_it_code_4_iv);
        ivCode5 = findViewById(R.id.activity_settings_my_i_lock_it_code_5_iv);
        ivCode6 = findViewById(R.id.activity_settings_my_i_lock_it_code_6_iv);


        // Each click handler notifies every currently registered listener in turn; with no
        // listeners registered, a tap does nothing.
        btnChangePersonalCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onChangePersonalCodeClicked();
                }
            }
        });

        btnChangeLockName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onChangeLockNameClicked();
                }
            }
        });

        btnFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onFirmwareUpdateClicked();
                }
            }
        });

        btnFactoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onFactoryResetClicked();
                }
            }
        });

        btnRemoveLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onRemoveLockClicked();
                }
            }
        });
    }

    @Override
    public void setPersonalCode(String code) {
        // Only changes indicator colors; the label in tvPersonalCode is set separately through
        // setPersonalCodeText.
        setCode(code);
    }

    @Override
    public void showProgress(String text) {
        // Replaces the message on the shared dialog, so calling showProgress again while it is
        // shown just updates the text.
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // The isShowing check makes hideProgress do nothing when no dialog is up, so it can be
        // called repeatedly.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void disableSettings() {
        btnChangePersonalCode.setEnabled(false);
        btnFirmwareUpdate.setEnabled(false);
        btnFactoryReset.setEnabled(false);
    }

    @Override
    public void enableSettings() {
        btnChangePersonalCode.setEnabled(true);
        btnFirmwareUpdate.setEnabled(true);
        btnFactoryReset.setEnabled(true);
        btnRemoveLock.setEnabled(true);
    }

    @Override
    public void setLockName(String lockName) {
        tvLockName.setText(lockName);
    }

    @Override
    public void setFirmwareVersion(String firmwareVersion){
        tvFirmwareVersion.setText(firmwareVersion);
    }

    @Override
    public void setPersonalCodeText(String text) {
        tvPersonalCode.setText(text);
    }

    @Override
    public void hideLayoutForHW1() {
        // Hides the label, the change button and all six indicators together; nothing in this
        // class makes them visible again, so the section stays hidden for this view instance.
        tvPersonalCode.setVisibility(View.GONE);
        btnChangePersonalCode.setVisibility(View.GONE);
        ivCode1.setVisibility(View.GONE);
        ivCode2.setVisibility(View.GONE);
        ivCode3.setVisibility(View.GONE);
        ivCode4.setVisibility(View.GONE);
        ivCode5.setVisibility(View.GONE);
        ivCode6.setVisibility(View.GONE);
    }


    // Each digit of the code ('0'-'3') selects the color of the indicator at its position.
    private void setCode(String code) {

        // Loops over every character, but only indices 0 to 5 map to an indicator; later
        // characters and characters other than '0' to '3' change nothing. Positions past the end
        // of a short code keep their previous color. A null code throws NullPointerException at
        // length(). Example: "0312" gives ivCode1 green, ivCode2 ice blue, ivCode3 blue and
        // ivCode4 red, while ivCode5 and ivCode6 keep whatever they showed before.
        for (int i = 0; i < code.length(); i++) {
            if (code.charAt(i) == '0') {
                if (i == 0) {
                    // In every branch the character picks the drawable and i picks the indicator;
                    // the drawable is loaded anew from the context's resources on each call.
                    ivCode1.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if (i == 1) {
                    ivCode2.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if (i == 2) {
                    ivCode3.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if (i == 3) {
                    ivCode4.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if (i == 4) {
                    ivCode5.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if (i == 5) {
                    ivCode6.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_green));
                }
            } else if (code.charAt(i) == '1') {
                if (i == 0) {
                    ivCode1.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if (i == 1) {
                    ivCode2.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if (i == 2) {
                    ivCode3.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if (i == 3) {
                    ivCode4.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if (i == 4) {
                    ivCode5.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if (i == 5) {
                    ivCode6.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                }
            } else if (code.charAt(i) == '2') {
                if (i == 0) {
                    ivCode1.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if (i == 1) {
                    ivCode2.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if (i == 2) {
                    ivCode3.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if (i == 3) {
                    ivCode4.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if (i == 4) {
                    ivCode5.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if (i == 5) {
                    ivCode6.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_red));
                }
            } else if (code.charAt(i) == '3') {
                if (i == 0) {
                    ivCode1.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 1) {
                    ivCode2.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 2) {
                    ivCode3.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 3) {
                    ivCode4.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 4) {
                    ivCode5.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 5) {
                    ivCode6.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                }
            }
        }

    }

}
