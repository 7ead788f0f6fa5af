/*
 * Runs once at launch with no layout of its own. It removes old notification channels on Android O
 * and later. It then subscribes to Firebase topics chosen from the device language, the app's
 * install age, the stored lock's firmware version and the battery optimisation check. Last, it
 * opens the intro or the home screen from a stored flag, passing on any launch extras, and
 * finishes so it leaves the back stack.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Check;
import de.talrolor.haveltec.ilockit.helper.FirebaseHelper;
import de.talrolor.haveltec.ilockit.helper.NotificationManagerHelper;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.intro.IntroActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.Locale;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

/**
 * Implementation of the View and ViewController for the Splash screen
 * Removing old notification channels for FCM notifications
 * Subscribe to FCM channels
 *
 * @see HomeActivity
 * @see IntroActivity
 *
 */



public class SplashActivity extends AppCompatActivity {
    private static final String LOG_TAG = SplashActivity.class.getName();
    private SharedPreferencesManager sharedPreferencesManager;
    private LockDatabase lockDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // A failure is only printed; startup continues without removing the channels.
                NotificationManagerHelper.removeOldChannels(this);
            } catch (NotificationManagerHelper.RemoveOldChannelsException e) {
                e.printStackTrace();
            }
        }
        fcmSetUp();
        showNextActivity();
    }

    private void fcmSetUp() {
        ZoneId zoneId = ZoneId.of("Europe/Paris");
        // Only a German device language selects the "de" topics; every other language uses the
        // "en" ones. The same test repeats for each topic group below.
        if(Locale.getDefault().getLanguage().equals("de")) {
            FirebaseHelper.subscribeToTopic("de_android");
        } else {
            FirebaseHelper.subscribeToTopic("en_android");
        }
        // Marketing
        long firstInstallTime = 0;
        try {
            firstInstallTime = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ZonedDateTime firstInstalledAt = LocalDateTime.ofInstant(Instant.ofEpochMilli(firstInstallTime), zoneId).atZone(zoneId);
        // isAfter compares instants, so the fixed zone does not change the result. Installed on
        // day 0 and opened on day 15, this is after day 14, so the device subscribes; opened on
        // day 10, it does not.
        if (ZonedDateTime.now().isAfter(firstInstalledAt.plusWeeks(2))) {
            if (Locale.getDefault().getLanguage().equals("de")) {
                FirebaseHelper.subscribeToTopic("de_marketing");
            } else {
                FirebaseHelper.subscribeToTopic("en_marketing");
            }
        }

        //Firmware Version
        if ( StartApplication.getLock().getFirmwareVersion() <= 22) {
            if (Locale.getDefault().getLanguage().equals("de")) {
                FirebaseHelper.subscribeToTopic("de_outdated_fw");
            } else {
                FirebaseHelper.subscribeToTopic("en_outdated_fw");
            }
        }

        //check battery optimizing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Subscribes when Check.checkBatteryOptimization returns false; on Android versions
            // before M no battery topic is subscribed.
            if (!Check.checkBatteryOptimization()) {
                if (Locale.getDefault().getLanguage().equals("de")) {
                    FirebaseHelper.subscribeToTopic("de_battery_optimizing_on");
                } else {
                    FirebaseHelper.subscribeToTopic("en_battery_optimizing_on");
                }
            }
        }
    }

    private void showNextActivity() {
        boolean showWelcomeIntro = true;
        // Defaults to true, so a device with no stored value sees the intro.
        showWelcomeIntro = sharedPreferencesManager.load("SHOW_WELCOME_INTRO", showWelcomeIntro);

        if (showWelcomeIntro) {
            startActivity(new Intent(this, IntroActivity.class));
            finish();
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            // Extras from the launching intent are copied to HomeActivity, and a flag is added
            // that tells it to open the Firebase ad dialog. A launch with no extras gets neither.
            if (getIntent().getExtras() != null){
                intent.putExtras(getIntent().getExtras());
                intent.putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true);
            }

            startActivity(intent);
            finish();
        }
    }

    private void goToHomeActivity() {
        // Clears the intro flag first, so later launches take the home branch of showNextActivity.
        sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);

        Intent intent = new Intent(this, HomeActivity.class);
        if (getIntent().getExtras() != null){
            intent.putExtras(getIntent().getExtras());
            intent.putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true);
        }

        startActivity(intent);
        finish();
    }
}
