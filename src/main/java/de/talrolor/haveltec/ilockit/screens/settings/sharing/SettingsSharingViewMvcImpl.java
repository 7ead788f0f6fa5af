/*
 * Builds the sharing settings screen, sends each button tap to every registered listener, and lets
 * the caller set the screen's state through the interface methods. A sharing code is shown on six
 * image views by tinting each one according to its digit. toggleSharingOptions switches between
 * two layouts: with sharing off, only the create button shows and all six views are reset to the
 * primary color; with sharing on, the share, change and deactivate buttons show instead. One
 * progress dialog is created in the constructor and reused by showProgress and hideProgress.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sharing;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SettingsSharingViewMvcImpl extends BaseObservableViewMvc<SettingsSharingViewMvc.Listener>
        implements SettingsSharingViewMvc {

    /**
     * Created once and never replaced, so each showProgress call reuses the same dialog and
     * changes only its message.
     */
    private ProgressDialog progressDialog;

    private Button btnCreateCode;
    private Button btnShareCode;
    private Button btnDeactivateCode;
    private Button btnChangeCode;
    private Button btnTeachNewDevice;
    private ImageButton helpSharing;
    /**
     * codeIv1 to codeIv6 hold positions 0 to 5 of the sharing code string, in that order, and are
     * tinted by setSharingCode and toggleSharingOptions.
     */
    private ImageView codeIv1;
    private ImageView codeIv2;
    private ImageView codeIv3;
    private ImageView codeIv4;
    private ImageView codeIv5;
    private ImageView codeIv6;

    public SettingsSharingViewMvcImpl(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the container's layout parameters are applied but the inflated
        // view is not added to the container here.
        setRootView(inflater.inflate(R.layout.activity_settings_sharing, container , false));

        progressDialog = new ProgressDialog(getContext());
        // Because the dialog cannot be cancelled, the back key does not close it and only
        // hideProgress dismisses it.
        progressDialog.setCancelable(false);

        //Buttons
        btnCreateCode = findViewById(R.id.activity_settings_sharing_create_code_btn);
        btnShareCode = findViewById(R.id.activity_settings_sharing_share_btn);
        btnDeactivateCode = findViewById(R.id.activity_settings_sharing_disable_code_btn);
        btnChangeCode = findViewById(R.id.activity_settings_sharing_change_code_btn);
        btnTeachNewDevice = findViewById(R.id.settings_sharing_activity_pair_new_device_btn);
        helpSharing = findViewById(R.id.activity_settings_sharing_info_sharing_ib);

        //ImageViews
        codeIv1 = findViewById(R.id.settings_activity_code_iv_1);
        codeIv2 = findViewById(R.id.settings_activity_code_iv_2);
        codeIv3 = findViewById(R.id.settings_activity_code_iv_3);
        codeIv4 = findViewById(R.id.settings_activity_code_iv_4);
        codeIv5 = findViewById(R.id.settings_activity_code_iv_5);
        codeIv6 = findViewById(R.id.settings_activity_code_iv_6);

        // Each click handler reads getListeners() at click time, so listeners registered after
        // construction still receive the event.
        btnCreateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()){
                    listener.onCreateCodeClicked();
                }
            }
        });

        btnShareCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()){
                    listener.onShareCodeClicked();
                }
            }
        });

        btnChangeCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()){
                    listener.onChangeCodeClicked();
                }
            }
        });

        btnDeactivateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()){
                    listener.onDisableCodeClicked();
                }
            }
        });

        btnTeachNewDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()){
                    listener.onPairNewDeviceClicked();
                }
            }
        });

        // The help button is not among the buttons that disableSettings turns off, so it stays
        // tappable while the settings are disabled.
        helpSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()){
                    listener.onInfoSharingCodeClicked();
                }
            }
        });
    }

    @Override
    public void showProgress(String message) {
        // If the dialog is already showing, a second call only swaps the message text.
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // The isShowing check makes the call do nothing when no progress was shown or it was
        // already hidden, so repeated calls are harmless.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public void disableSettings() {
        // Only these four buttons are affected; the share button and the help button keep whatever
        // enabled state they had.
        btnChangeCode.setEnabled(false);
        btnDeactivateCode.setEnabled(false);
        btnCreateCode.setEnabled(false);
        btnTeachNewDevice.setEnabled(false);
    }

    @Override
    public void enableSettings() {
        btnChangeCode.setEnabled(true);
        btnDeactivateCode.setEnabled(true);
        btnCreateCode.setEnabled(true);
        btnTeachNewDevice.setEnabled(true);
    }

    @Override
    public void setSharingCode(String sharingCode) {
        // Each character tints the view at the same position: '0' gives green, '1' blue and '2'
        // red. For example, "021" tints codeIv1 green, codeIv2 red and codeIv3 blue, while codeIv4
        // to codeIv6 keep their previous tint. A character other than 0, 1 or 2, or any position
        // past index 5, leaves its view unchanged, and an empty string changes nothing. A null
        // argument throws at length().
        for (int i=0; i<sharingCode.length(); i++) {
            if (sharingCode.charAt(i) == '0') {
                if (i == 0) {
                    codeIv1.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 1) {
                    codeIv2.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 2) {
                    codeIv3.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 3) {
                    codeIv4.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 4) {
                    codeIv5.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 5) {
                    codeIv6.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
                }
            } else if (sharingCode.charAt(i) == '1') {
                if (i == 0) {
                    codeIv1.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 1) {
                    codeIv2.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 2) {
                    codeIv3.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 3) {
                    codeIv4.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 4) {
                    codeIv5.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 5) {
                    codeIv6.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue), PorterDuff.Mode.SRC_IN);
                }
            } else if (sharingCode.charAt(i) == '2') {
                if (i == 0) {
                    codeIv1.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 1) {
                    codeIv2.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 2) {
                    codeIv3.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 3) {
                    codeIv4.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 4) {
                    codeIv5.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 5) {
                    codeIv6.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    @Override
    public void toggleSharingOptions(boolean sharingStatus) {
        // In the sharing-on branch the six views are not recolored, so their tint comes from the
        // latest setSharingCode call or from the last reset.
        if (sharingStatus) {
            btnCreateCode.setVisibility(View.GONE);
            btnShareCode.setVisibility(View.VISIBLE);
            btnChangeCode.setVisibility(View.VISIBLE);
            btnDeactivateCode.setVisibility(View.VISIBLE);
        } else {
            btnCreateCode.setVisibility(View.VISIBLE);
            btnShareCode.setVisibility(View.GONE);
            btnChangeCode.setVisibility(View.GONE);
            btnDeactivateCode.setVisibility(View.GONE);
            // Resetting all six views to colorPrimary clears the digit colors of an earlier code,
            // because setSharingCode only ever overwrites the positions it is given.
            codeIv1.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            codeIv2.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            codeIv3.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            codeIv4.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            codeIv5.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            codeIv6.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void setBtnParNewDeviceVisibility(int visibility) {
        // The value is passed straight to setVisibility, so callers pass View.VISIBLE,
        // View.INVISIBLE or View.GONE. toggleSharingOptions does not touch this button, so its
        // visibility is controlled here alone.
        btnTeachNewDevice.setVisibility(visibility);
    }
}
