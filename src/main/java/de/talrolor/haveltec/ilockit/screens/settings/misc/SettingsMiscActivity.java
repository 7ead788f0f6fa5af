/*
 * Settings screen for miscellaneous actions on the current lock: a confirmed Bluetooth stack
 * reset, a shortcut to the system notification settings, and a debug-mode switch that decides
 * whether the log-sending screen can be reached. The "DEBUG_MODE" preference is the shared state
 * here. It is read at creation to set both the switch and the send-logs button, and each switch
 * change writes it, updates the button and restarts the Bluetooth service. The reset runs only
 * after the confirmation dialog reports its positive button through positiveClick.
 */
package de.talrolor.haveltec.ilockit.screens.settings.misc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.cyritro.sweetblue.ResetListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.send_logs.SendLogsActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.io.File;

public class SettingsMiscActivity extends BaseActivity implements AlertDialogFragment.AlertDialogListener {

    private static final String LOG_TAG = SettingsMiscActivity.class.getCanonicalName();

    private SharedPreferencesManager sharedPreferencesManager;
    private LEManager leManager;
    /**
     * Built once in onCreate and made non-cancelable, so the user cannot dismiss it while the
     * stack reset started in positiveClick is running.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_misc);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // The toolbar subtitle uses the lock's nickname and falls back to its name only when the
        // nickname is null.
        String lockName = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.settings_others), lockName);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        leManager = LEManagerImpl.getInstance();

        Button btnSendResetBle = findViewById(R.id.activity_settings_misc_ble_reset_btn);
        btnSendResetBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is reset here; the dialog only asks for confirmation, and its positive
                // button comes back to this activity through positiveClick.
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(getString(R.string.ble_reset), getString(R.string.ble_reset_dialog_txt), getString(R.string.execute), getString(R.string.cancel), null, "BLE_RESET", null);
                ShowDialogHelper.showDialog(alertDialogFragment, SettingsMiscActivity.this, "TAG_BLE_RESET");
            }
        });

        Button btnConfigureNotifications = findViewById(R.id.activity_settings_misc_configure_notifications_btn);
        // The app-notification settings action used below exists from API 26 onward, so the button
        // is made visible only there; the click listener is attached regardless.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            btnConfigureNotifications.setVisibility(View.VISIBLE);
        }

        btnConfigureNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            }
        });

        final Button btnStartSendLogActivity = findViewById(R.id.activity_settings_misc_send_logs_btn);
        // The button is shown only when debug mode was already on at creation; the switch listener
        // below changes its visibility afterwards.
        if (sharedPreferencesManager.load("DEBUG_MODE", false)) {
            btnStartSendLogActivity.setVisibility(View.VISIBLE);
        }
        btnStartSendLogActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsMiscActivity.this, SendLogsActivity.class));
            }
        });

        Switch debugModeSw = findViewById(R.id.activity_settings_misc_debug_mode_sw);
        debugModeSw.setChecked(sharedPreferencesManager.load("DEBUG_MODE", false));
        debugModeSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The preference is saved before the service is stopped and started again, so any
                // read of it after the restart sees the new value.
                sharedPreferencesManager.save("DEBUG_MODE", b);
                if (!b) {
                    // Turning debug mode off deletes the stored log files and hides the button
                    // that would send them.
                    clearLogDir();
                    btnStartSendLogActivity.setVisibility(View.GONE);
                } else {
                    btnStartSendLogActivity.setVisibility(View.VISIBLE);
                }

                //restart service
                stopService(new Intent(SettingsMiscActivity.this, LEService.class));
                startService(new Intent(SettingsMiscActivity.this, LEService.class));
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back navigation explicitly opens the settings menu and finishes this screen instead of
        // relying on the back stack alone.
        startActivity(new Intent(this, SettingsMenuActivity.class));
        finish();
    }

    /**
     * The tag argument is ignored, so a positive click from any dialog this activity listens to
     * starts the reset.
     */
    @Override
    public void positiveClick(String s) {
        progressDialog.setMessage(getString(R.string.ble_reseted));
        progressDialog.show();
        // Whatever event the reset listener reports, the screen moves to the home activity and
        // finishes.
        leManager.resetBleStack(new ResetListener() {
            @Override
            public void onEvent(ResetEvent e) {
                startActivity(new Intent(SettingsMiscActivity.this, HomeActivity.class));
                finish();
            }
        });
    }

    @Override
    public void negativeClick(String s) {

    }

    @Override
    public void onComplete(String s, Bundle bundle) {

    }

    /**
     * Deletes the files directly inside the "logs" folder under the app's internal files
     * directory; nothing happens when that folder does not exist, and subfolders are not walked.
     */
    private void clearLogDir() {
        try {
            File dir = new File(getFilesDir() + "/logs");
            if (dir.isDirectory()) {
                // list() returns null if the folder cannot be read; the length access in the loop
                // then throws, and the catch below logs it instead of crashing.
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "clearLogDir: dir contains no files");
        }
    }
}
