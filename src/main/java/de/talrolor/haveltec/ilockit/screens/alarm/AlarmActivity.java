/*
 * Runs a full-screen alarm that wakes the device and shows above the lock screen. It plays a
 * bundled sound or vibrates, depending on the current ringer mode. The user stops it by pressing
 * the alarm button, which sends a stop write to the lock over Bluetooth LE, stops the sound, opens
 * HomeActivity and finishes. The media player is created in onCreate and released in onDestroy.
 */
package de.talrolor.haveltec.ilockit.screens.alarm;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

/**
 * Owns a MediaPlayer for its whole life; ring is set to null once released so a second release
 * cannot happen.
 */
public class AlarmActivity extends AppCompatActivity {
    private MediaPlayer ring;
    private AudioManager audioManager;
    private View mContentView;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = AlarmActivity.this.getWindow();
        // These window flags let the alarm appear over the keyguard, switch the screen on and keep
        // it on while the activity is visible.
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_alarm);
        mContentView = findViewById(R.id.fullscreen_content);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // MediaPlayer.create returns an already prepared player, so start() can be called directly
        // without prepare().
        ring = MediaPlayer.create(AlarmActivity.this, R.raw.annoying_alarm_clock);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try {
            // In silent mode neither branch runs, so the alarm is only visual. Any exception here,
            // for example from a null player, is printed and the screen is still shown.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    ring.start();
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    // A single vibration lasting 5000 ms; it does not repeat.
                    vibrator.vibrate(5000);
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The listener does nothing, so taps on the content area do not trigger any other action.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ignore click on content view
            }
        });

        //setup button
        findViewById(R.id.alarm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //stop alarm
                LEDevice device = LEDeviceImpl.getInstance();
                // The write format depends on the lock type. For no-bond locks, the decoded auth
                // id plus byte 18 is passed to the manager with RESPONSE_DEVICE_SETTINGS and
                // payload 10, and the result goes to the auth service's input/output
                // characteristic. Bonded locks get the single byte 3 on the ALARM characteristic.
                if (StartApplication.getLock().isNoBond()) {
                    NoBondManager manager = NoBondManagerImpl.getInstance();
                    byte[] request = Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18});
                    byte[] response = manager.response(request, Commands.RESPONSE_DEVICE_SETTINGS, new byte[] {(byte) 10});
                    device.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, response);
                } else {
                    device.write(Constants.SERVICE, Constants.ALARM, new byte[]{3});
                }

                // Only stops playback here; the player's resources are freed in onDestroy.
                ring.stop();

                // Despite the variable's name, this opens HomeActivity, and finish() removes the
                // alarm from the back stack.
                Intent startAlarmActivity = new Intent(AlarmActivity.this, HomeActivity.class);
                startActivity(startAlarmActivity);

                finish();
            }
        });

        mContentView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // release() frees the player's native resources. Nulling the field keeps a repeated
        // onDestroy path from touching a released player.
        if (ring != null) {
            ring.release();
            ring = null;
        }
        super.onDestroy();
    }
}
