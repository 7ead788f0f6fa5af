/*
 * Runs each settings screen against a lock set up through LockSetUpDriver and checks that a change
 * reaches the lock's config, the database and the screen shown after a restart. It then checks the
 * firmware and encoding rules the screens follow. start stores the driver whose statuses the tap
 * and slide helpers clear and then wait on, so a lock is started before any of them. open keeps
 * the last activity controller for restart, which destroys that screen, reinitializes
 * StartApplication, loads the lock, settings and key fob from the database and opens the screen
 * again. The GPS test also runs a backend server and talks to it through http using the app's
 * cookie.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.storedLocks;
import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.waitFor;
import static de.talrolor.haveltec.ilockit.R.id.*;
import static de.talrolor.haveltec.ilockit.constants.Constants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.screens.settings.alarm.SettingsAlarmActivity;
import de.talrolor.haveltec.ilockit.screens.settings.automode.SettingsAutomodeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.batteryoptimization.SettingsBatteryOptimizationActivity;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFobSettings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.SettingsKeyFobActivity;
import de.talrolor.haveltec.ilockit.screens.settings.misc.SettingsMiscActivity;
import de.talrolor.haveltec.ilockit.screens.settings.sharing.SettingsSharingActivity;
import de.talrolor.haveltec.ilockit.screens.settings.sounds.SettingsSoundsActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;
import standin.lock.BondedLock;
import standin.lock.NoBondLock;
import standin.lock.StandInLocks;

/**
 * Each settings screen as a user runs it on a set-up lock (the value reaches the lock, the
 * database, and shows again after the app starts anew), then the rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Set by start and shared by the helpers; tap and slide read its statuses, so a lock must be
     * started before either is used.
     */
    static LockSetUpDriver driver;
    /**
     * Controller of the screen opened most recently; restart tears it down, so restart needs an
     * earlier open.
     */
    private static ActivityController<?> last;
    final NoBondLock noBond = new NoBondLock(StandInLocks.NO_BOND_MAC);
    /**
     * Both bonded locks use the same address and differ only in firmware; each test starts at most
     * one of them.
     */
    final BondedLock bonded = new BondedLock(StandInLocks.BONDED_MAC, BondedLock.Firmware.PLUS);
    final BondedLock classic = new BondedLock(StandInLocks.BONDED_MAC, BondedLock.Firmware.CLASSIC_V2);

    @Test
    public void menuOffersTheSetUpWithoutALockAndScreensAreDisabledWhileTheLockIsAway() throws Exception {
        // No lock is set up, so the menu shows its empty text and a button that leads to the
        // set-up screen.
        LockSetUpDriver.start();
        Activity a = open(SettingsMenuActivity.class);
        assertEquals(View.VISIBLE, visibility(a, activity_settings_empty_text));
        click(a, activity_settings_empty_btn);
        assertEquals(SetUpActivity.class.getName(), started(a));

        start(noBond);
        a = open(SettingsMenuActivity.class);
        // The icon is pressed and released through dispatched touch events rather than
        // performClick, so the view's own touch handling decides which screen starts.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            a.findViewById(activity_settings_security_iv).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        assertEquals(SettingsAlarmActivity.class.getName(), started(a));

        Activity alarm = open(SettingsAlarmActivity.class);
        // Taking the lock away disables the alarm switch; idle then runs the delayed work that
        // shows the snackbar.
        StandInLocks.remove(noBond);
        waitFor(() -> !alarm.findViewById(activity_settings_alarm_sw).isEnabled());
        idle();
        TextView message = alarm.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(a.getString(R.string.snackbar_settings_not_connected_text), message.getText().toString());
    }

    @Test
    public void alarmReachesTheNoBondLockSurvivesARestartAndDoNotDisturbIsTurnedOff() throws Exception {
        start(noBond);
        Activity a = open(SettingsAlarmActivity.class);
        tap(a, activity_settings_alarm_sw);
        tap(a, activity_settings_alarm_pre_sw);
        slide(a, activity_settings_alarm_sensibility_sb, 2, null);
        // Byte 1 reads 1 once the alarm is on. Byte 6 holds the alarm config: slider step 2 is
        // sensitivity 3, giving 2^3 = 8, plus 32 for the pre-alarm, which is the rule
        // alarmConfigIsTwoToTheSensitivityPlusSilentOrPreAlarm checks.
        assertArrayEquals(new byte[]{1, 8 + 32}, new byte[]{noBond.config()[1], noBond.config()[6]});

        a = restart(SettingsAlarmActivity.class);
        assertTrue(checked(a, activity_settings_alarm_sw) && checked(a, activity_settings_alarm_pre_sw));
        assertFalse(checked(a, activity_settings_alarm_silent_sw));
        assertEquals(2, progress(a, activity_settings_alarm_sensibility_sb));

        // Do-not-disturb is turned on from the manager, outside the screen; the lock's byte 18
        // shows it.
        NoBondManagerImpl.getInstance().activateDoNotDisturbMode();
        waitFor(() -> noBond.config()[18] == 1);
        // Cleared so the error status waited for below comes from this click and not from an
        // earlier write.
        driver.statuses.clear();
        click(a, activity_settings_alarm_sw);
        waitFor(() -> driver.statuses.contains(NoBondStatus.ERROR_DND_IS_ACTIVE));
        assertEquals(View.VISIBLE, visibility(a, do_not_disturb_mode_layout));
        // The layout's button writes byte 18 back to 0 and hides the layout again.
        tap(a, layout_do_not_disturb_mode_btn);
        assertEquals(0, noBond.config()[18]);
        assertEquals(View.GONE, visibility(a, do_not_disturb_mode_layout));
    }

    @Test
    public void automodeReachesTheBondedLockAndSurvivesARestart() throws Exception {
        start(bonded);
        FragmentActivity a = open(SettingsAutomodeActivity.class);
        AutomaticSettings auto = StartApplication.getSettings().getAutomaticSettings();
        tap(a, activity_settings_automode_open_sw, auto::isAutoOpen);
        // Automatic closing needs a confirmation dialog, so it is a click plus accept rather than
        // a tap.
        click(a, activity_settings_automode_close_sw);
        accept(a, "TAG_ACTIVATE_AUTOMATIC_CLOSE_MODE");
        waitFor(auto::isAutoClose);
        tap(a, activity_settings_automode_open_sw, () -> !auto.isAutoOpen());
        slide(a, activity_settings_automode_open_distance_sb, 4, () -> auto.getDistanceOpen() == 4);
        slide(a, activity_settings_automode_close_distance_sb, 1, () -> auto.getDistanceClose() == 1);
        // The lock's bytes are not the seek bar steps: with only closing on, AUTO_OPEN_CLOSE is 1,
        // open step 4 reaches the lock as 3, and close step 1 stays 1.
        assertArrayEquals(new byte[]{1, 3, 1}, new byte[]{bonded.valueOf(AUTO_OPEN_CLOSE)[0],
                bonded.valueOf(DISTANCE_OPEN)[0], bonded.valueOf(DISTANCE_CLOSE)[0]});

        a = restart(SettingsAutomodeActivity.class);
        assertFalse(checked(a, activity_settings_automode_open_sw));
        assertTrue(checked(a, activity_settings_automode_close_sw));
        assertEquals(4, progress(a, activity_settings_automode_open_distance_sb));
        assertEquals(1, progress(a, activity_settings_automode_close_distance_sb));
    }

    @Test
    public void automaticReconnectRestartsTheServiceAndSurvivesRestart() throws Exception {
        start(noBond);
        Activity a = open(SettingsBatteryOptimizationActivity.class);
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // Turning smart energy saving off saves the preference, asks for activity recognition and
        // restarts the lock service.
        click(a, activity_settings_battery_optimization_smart_energy_saving_sw);
        assertFalse(prefs.load("BATTERY_OPTIMIZATION", true));
        assertEquals("android.permission.ACTIVITY_RECOGNITION", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(LEService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        click(a, activity_settings_battery_optimization_automatic_reconnect_sw);
        assertFalse(prefs.load("AUTOMATIC_RECONNECT", true));

        a = restart(SettingsBatteryOptimizationActivity.class);
        assertFalse(checked(a, activity_settings_battery_optimization_automatic_reconnect_sw));
        // With automatic reconnect off, the energy saving switch is hidden after the restart.
        assertEquals(View.GONE, visibility(a, activity_settings_battery_optimization_smart_energy_saving_sw));
    }

    @Test
    public void keyFobModesReachTheLockAndANewFobIsPaired() throws Exception {
        // The fob is taught before the lock is set up, so the key fob screen finds a paired fob
        // and shows its serial.
        bonded.teachKeyFob(new byte[]{0x34, 0x12, 0x05, 7});
        start(bonded);
        FragmentActivity a = open(SettingsKeyFobActivity.class);
        TextView serial = a.findViewById(activity_settings_key_fob_plus_serial_num_tv);
        waitFor(() -> serial.getText().toString().contains("332340"));
        KeyFobSettings fob = StartApplication.getKeyFob().getKeyFobSettings();
        tap(a, activity_settings_key_fob_sw, fob::isKeyFobAutomode);
        tap(a, activity_settings_key_fob_close_sw, fob::isKeyFobAutoClose);
        ((Spinner) a.findViewById(activity_settings_key_fob_reconnect_interval_sp)).setSelection(2);
        waitFor(() -> fob.getKeyFobReconnectInterval() == 2);
        assertArrayEquals(new byte[]{11, 2}, new byte[]{bonded.valueOf(KEY_FOB_AUTO_MODE)[0], bonded.valueOf(KEY_FOB_RECONNECT_INTERVAL)[0]});

        a = restart(SettingsKeyFobActivity.class);
        assertTrue(checked(a, activity_settings_key_fob_close_sw) && !checked(a, activity_settings_key_fob_open_sw));
        assertEquals(2, ((Spinner) a.findViewById(activity_settings_key_fob_reconnect_interval_sp)).getSelectedItemPosition());
        click(a, activity_settings_key_fob_teach_btn);
        Dialog pair = dialog(a, "TAG_TEACH_NEW_DEVICE");
        pair.findViewById(dialog_fragment_teach_new_device_btn).performClick();
        // Pressing teach drops the connection to the lock; ok then starts the next screen with
        // DONT_RECONNECT_AUTO_ID set.
        waitFor(() -> !bonded.isConnected());
        pair.findViewById(dialog_fragment_teach_new_device_ok_btn).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("DONT_RECONNECT_AUTO_ID", false));
    }

    @Test
    public void miscResetsBluetoothAndKeepsLogsOnlyInDebugMode() throws Exception {
        start(noBond);
        FragmentActivity a = open(SettingsMiscActivity.class);
        click(a, activity_settings_misc_debug_mode_sw);
        assertTrue(SharedPreferencesManager.getInstance().load("DEBUG_MODE", false));
        assertEquals(LEService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, visibility(a, activity_settings_misc_send_logs_btn));
        File log = new File(a.getFilesDir(), "logs/app.log");
        // Both steps must succeed, so the logs folder must not exist yet; this file is what
        // turning debug mode off has to delete.
        assertTrue(log.getParentFile().mkdirs() && log.createNewFile());
        click(a, activity_settings_misc_debug_mode_sw);
        assertFalse(log.exists());
        assertEquals(View.GONE, visibility(a, activity_settings_misc_send_logs_btn));

        click(a, activity_settings_misc_configure_notifications_btn);
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        click(a, activity_settings_misc_ble_reset_btn);
        // Bluetooth reset needs confirmation; afterwards the screen finishes and home is started.
        accept(a, "TAG_BLE_RESET");
        waitFor(a::isFinishing);
        assertEquals(HomeActivity.class.getName(), started(a));
    }

    @Test
    public void shareCodeIsCreatedSharedAndDisabledOnTheLock() throws Exception {
        start(noBond);
        tap(open(SettingsSharingActivity.class), activity_settings_sharing_create_code_btn);
        // Bytes 15 to 17 of the lock's config hold the code, and the database keeps them as two
        // digits each, so bytes 4, 7, 9 would become "040709".
        byte[] code = Arrays.copyOfRange(noBond.config(), 15, 18);
        assertEquals(String.format("%02d%02d%02d", code[0], code[1], code[2]), storedLocks().get(0).getShareCode());

        Activity a = restart(SettingsSharingActivity.class);
        click(a, activity_settings_sharing_share_btn);
        // The share button starts a chooser; the text intent it wraps sits in EXTRA_INTENT and
        // carries a map link.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://maps.google.com/maps?saddr="));
        tap(a, activity_settings_sharing_disable_code_btn);
        // Disabling writes 0x63, which is 99, the same value the classic lock keeps in
        // firmware12LacksSensitivityOpeningSoundSharingAndKeyFob when creating a code is refused;
        // the database then stores the string NULL.
        assertEquals(0x63, noBond.config()[15]);
        assertEquals("NULL", storedLocks().get(0).getShareCode());
    }

    @Test
    public void soundsReachTheBondedLockAndSurviveARestart() throws Exception {
        start(bonded);
        Activity a = open(SettingsSoundsActivity.class);
        SoundSettings sounds = StartApplication.getSettings().getSoundSettings();
        tap(a, activity_settings_sounds_warning_sw, () -> !sounds.isWarningSound());
        tap(a, activity_settings_sounds_opening_sw, sounds::isUnlockingSound);
        // Both changes reach the bonded lock through its TON value.
        assertEquals(5, bonded.valueOf(TON)[0]);

        a = restart(SettingsSoundsActivity.class);
        assertFalse(checked(a, activity_settings_sounds_warning_sw));
        assertTrue(checked(a, activity_settings_sounds_closing_sw) && checked(a, activity_settings_sounds_opening_sw));
    }

    @Test
    public void myLockIsRenamedGetsANewCodeAndIsRemoved() throws Exception {
        start(noBond);
        FragmentActivity a = open(SettingsMyILockItActivity.class);
        rename(a, "Blue bike");
        click(a, activity_settings_my_i_lock_it_change_personal_code_btn);
        Dialog d = dialog(a, "TAG_COLOR_PICKER");
        // Six color taps make up the code; the transfer button writes the three bytes 12 to 14
        // checked below, which the restart reads back as the six digits 001223.
        for (int id : new int[]{dialog_fragment_color_picker_green_iv, dialog_fragment_color_picker_green_iv,
                dialog_fragment_color_picker_blue_iv, dialog_fragment_color_picker_red_iv,
                dialog_fragment_color_picker_red_iv, dialog_fragment_color_picker_ice_blue_iv}) {
            d.findViewById(id).performClick();
        }
        tap(d.findViewById(dialog_fragment_color_picker_transfer_code_btn));
        assertArrayEquals(new byte[]{0, 12, 23}, Arrays.copyOfRange(noBond.config(), 12, 15));

        a = restart(SettingsMyILockItActivity.class);
        assertTrue(((TextView) a.findViewById(activity_settings_my_i_lock_it_name_tv)).getText().toString().endsWith("Blue bike"));
        assertEquals("001223", StartApplication.getLock().getPersCode());
        // Read before removal, because afterwards the lock must hold no long-term key for this id.
        int authId = LockSetUpDriver.authId();
        removeLock(a);
        assertNull(noBond.longTermKeyOf(authId));
        assertTrue(storedLocks().isEmpty());
    }

    @Test
    public void factoryResetWipesTheBondedLockAndTheApp() throws Exception {
        start(bonded);
        // The lock is closed first, so the reset can be seen to leave it neither closed nor
        // bonded.
        bonded.close();
        FragmentActivity a = open(SettingsMyILockItActivity.class);
        click(a, activity_settings_my_i_lock_it_reset_btn);
        accept(a, "TAG_FACTORY_RESET");
        waitFor(a::isFinishing);
        assertFalse(bonded.isClosed() || bonded.isBonded());
        assertTrue(storedLocks().isEmpty());
        assertEquals(HomeActivity.class.getName(), started(a));
    }

    @Test
    public void gpsLockSyncsTheAlarmAndIsUnlinkedWhenRemoved() throws Exception {
        // This backend server runs for this test only; the server.url property is set to its
        // address and cleared in finally so later tests do not see it.
        BackendServer server = BackendServer.start(0);
        System.setProperty("server.url", server.url());
        try {
            // signed in, the lock linked at the backend and marked as the GPS set-up leaves it
            start(noBond);
            server.addUser("rider@example.org", "secret");
            // Signing in stores the session cookie through http's Set-Cookie handling, and later
            // calls send it back.
            http(server, "POST", "/api/session", "email=rider%40example.org&password=secret");
            // The backend id from linking is given to the lock along with the GPS flag, so
            // switching the alarm on is synced to that device.
            String id = new JSONObject(http(server, "POST", "/api/permissions/ilockit", "{\"uniqueId\":\"4711\"}")).getString("id");
            StartApplication.getLock().setLockId(id);
            StartApplication.getLock().setGPS(true);
            tap(open(SettingsAlarmActivity.class), activity_settings_alarm_sw);
            // Polled until the device carries alarmArmed, because the switch reaches the backend
            // asynchronously.
            waitFor(() -> http(server, "GET", "/api/devices", null).contains("alarmArmed"));
            JSONObject device = new JSONArray(http(server, "GET", "/api/devices", null)).getJSONObject(0);
            assertTrue(device.getBoolean("alarmArmed"));
            assertEquals(4, device.getInt("alarmMode"));
            // Removing the lock unlinks it at the backend, which leaves the device list empty.
            removeLock(open(SettingsMyILockItActivity.class));
            assertEquals("[]", http(server, "GET", "/api/devices", null));
        } finally {
            System.clearProperty("server.url");
            server.stop();
        }
    }

    //--- rules

    @Test
    public void firmware12LacksSensitivityOpeningSoundSharingAndKeyFob() throws Exception {
        // CLASSIC_V2 firmware: the alarm, sound, key fob and sharing screens hide what it lacks,
        // and creating a share code only shows a toast while SHARE_CODE stays at 99.
        start(classic);
        Activity a = open(SettingsAlarmActivity.class);
        click(a, activity_settings_alarm_sw);
        assertEquals(View.GONE, visibility(a, activity_settings_alarm_sensibility_sb));
        a = open(SettingsSoundsActivity.class);
        assertEquals(View.GONE, visibility(a, activity_settings_sounds_opening_sw));
        a = open(SettingsKeyFobActivity.class);
        assertEquals(View.GONE, visibility(a, activity_settings_key_fob_sw));
        a = open(SettingsSharingActivity.class);
        assertEquals(View.GONE, visibility(a, settings_sharing_activity_pair_new_device_btn));
        click(a, activity_settings_sharing_create_code_btn);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(text);
        assertEquals(a.getString(R.string.firmware_need_download), toast.getText().toString());
        assertEquals(99, classic.valueOf(SHARE_CODE)[0]);
    }

    @Test
    public void firmware12HasOneOpenDistanceStepLess() throws Exception {
        start(classic);
        Activity a = open(SettingsAutomodeActivity.class);
        SeekBar bar = a.findViewById(activity_settings_automode_open_distance_sb);
        // the lock's distance 3 is step 4 of 0..5, shown one lower
        assertArrayEquals(new int[]{4, 3}, new int[]{bar.getMax(), bar.getProgress()});
        AutomaticSettings auto = StartApplication.getSettings().getAutomaticSettings();
        // Step 0 on this firmware is distance 1, which reaches the lock as 5 and shows as step 0
        // again after the restart.
        slide(a, activity_settings_automode_open_distance_sb, 0, () -> auto.getDistanceOpen() == 1);
        assertEquals(5, classic.valueOf(DISTANCE_OPEN)[0]);
        assertEquals(0, progress(restart(SettingsAutomodeActivity.class), activity_settings_automode_open_distance_sb));
    }

    @Test
    public void alarmConfigIsTwoToTheSensitivityPlusSilentOrPreAlarm() throws Exception {
        start(bonded);
        Activity a = open(SettingsAlarmActivity.class);
        AlarmSettings alarm = StartApplication.getSettings().getAlarmSettings();
        tap(a, activity_settings_alarm_sw, alarm::isAlarm);
        // Step 0 is sensitivity 1, and 2^1 = 2.
        slide(a, activity_settings_alarm_sensibility_sb, 0, () -> alarm.getAlarmSensibility() == 1);
        assertEquals(2, bonded.valueOf(ALARM_CONFIG)[0]);
        slide(a, activity_settings_alarm_sensibility_sb, 3, () -> alarm.getAlarmSensibility() == 4);
        tap(a, activity_settings_alarm_silent_sw, alarm::isSilentAlarm);
        // Step 3 is sensitivity 4, giving 2^4 = 16, plus 1 for the silent alarm.
        assertEquals(16 + 1, bonded.valueOf(ALARM_CONFIG)[0]);
        tap(a, activity_settings_alarm_pre_sw, alarm::isPreAlarm);
        // The pre-alarm adds 32 and turns the silent alarm off, so the byte becomes 16 + 32 = 48
        // and the silent switch unchecks.
        waitFor(() -> bonded.valueOf(ALARM_CONFIG)[0] == 16 + 32);
        assertFalse(alarm.isSilentAlarm() || checked(a, activity_settings_alarm_silent_sw));
    }

    /**
     * Types the name and accepts without waiting for the write; the result is checked only after a
     * later restart.
     */
    private static void rename(FragmentActivity a, String name) {
        click(a, activity_settings_my_i_lock_it_change_name_btn);
        Dialog d = dialog(a, "TAG_CHANGE_LOCK_NAME");
        ((EditText) d.findViewById(dialog_fragment_change_lock_name_et)).setText(name);
        d.findViewById(dialog_fragment_change_lock_name_accpet_btn).performClick();
    }

    /**
     * Confirms removal in the AlertDialog, then waits for the screen to finish and checks that
     * home was started; used both with and without the backend.
     */
    private static void removeLock(Activity a) throws Exception {
        click(a, activity_settings_my_i_lock_it_remove_lock_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertEquals(HomeActivity.class.getName(), started(a));
    }

    /** The host's part (sign in, link, look): plain calls to the backend with the app's cookie. */
    private static String http(BackendServer server, String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setRequestMethod(method);
            // Sends the app's current cookie, so the backend sees the session set by the sign-in
            // call.
            c.setRequestProperty("Cookie", StartApplication.getCookie());
            if (body != null) {
                c.setDoOutput(true);
                // The body is written before any response header is read, because reading a header
                // sends the request.
                c.getOutputStream().write(body.getBytes());
            }
            if (c.getHeaderField("Set-Cookie") != null) {
                // Only the name=value part is kept, so "session=abc; Path=/" becomes
                // "session=abc".
                StartApplication.setCookie(c.getHeaderField("Set-Cookie").split(";")[0]);
            }
            // getInputStream throws on an error status, and that surfaces here as an
            // IllegalStateException.
            return new String(c.getInputStream().readAllBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * setup drives the screen through create, start and resume; the controller is kept so restart
     * can tear it down.
     */
    static <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        last = controller;
        return controller.get();
    }

    static void start(standin.lock.Peripheral lock) throws Exception {
        // Sets up the given lock and stores the returned driver for the helpers.
        driver = LockSetUpDriver.start(lock).setUp();
    }

    static String started(Activity a) {
        // Takes the next started activity off Robolectric's queue, so two calls read two separate
        // starts; it throws if nothing was started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static boolean checked(Activity a, int id) {
        // The cast throws if the id names a view that is not a switch or other compound button.
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    static int progress(Activity a, int id) {
        return ((SeekBar) a.findViewById(id)).getProgress();
    }

    static void tap(Activity a, int id) throws Exception {
        tap(a.findViewById(id));
    }

    static void tap(View view) throws Exception {
        // Cleared first so a WRITE_SUCCESS from an earlier write cannot end the wait; that status
        // is the no-bond lock's answer, so this form fits the no-bond tests.
        driver.statuses.clear();
        view.performClick();
        waitFor(() -> driver.statuses.contains(NoBondStatus.WRITE_SUCCESS));
    }

    /**
     * Used where a write is checked through the app's state: the caller passes the condition that
     * shows the change arrived.
     */
    static void tap(Activity a, int id, BooleanSupplier done) throws Exception {
        a.findViewById(id).performClick();
        waitFor(done);
    }

    /** Lets go of a seek bar at this step; null waits for the no-bond lock's answer. */
    static void slide(Activity a, int id, int progress, BooleanSupplier done) throws Exception {
        SeekBar bar = a.findViewById(id);
        driver.statuses.clear();
        bar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly,
        // as if a finger let go.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(done != null ? done : () -> driver.statuses.contains(NoBondStatus.WRITE_SUCCESS));
    }

    static void idle() {
        // Advances the main looper's clock by two seconds, running delayed posts such as snackbars
        // and dialog transactions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static Dialog dialog(FragmentActivity a, String tag) {
        idle();
        // A fragment must exist under this tag or this line throws; when the dialog is not
        // showing, the assertion message names the tag.
        Dialog dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        assertTrue(tag, dialog.isShowing());
        return dialog;
    }

    static void accept(FragmentActivity a, String tag) {
        // The positive button shares one id across the app's alert dialog fragments, so only the
        // tag differs.
        dialog(a, tag).findViewById(dialog_fragment_alert_positive_btn).performClick();
    }

    /** The app starts anew: the selected lock, its settings and key fob come from the database. */
    static <T extends Activity> T restart(Class<T> screen) throws Exception {
        // The last screen is torn down before the app state is reset.
        last.pause().stop().destroy();
        Thread.sleep(300);
        StartApplication.initDefault();
        // A one-element array, because the callback lambda can only capture effectively final
        // variables yet has to signal that loading finished.
        boolean[] loaded = new boolean[1];
        new DbGetAllForALock((lock, settings, keyFob) -> {
            // The loaded lock, settings and key fob go to the manager before the screen is opened.
            LEManagerImpl.getInstance().setDevice(lock, settings, keyFob);
            loaded[0] = true;
        }).execute();
        waitFor(() -> loaded[0]);
        return open(screen);
    }
}
