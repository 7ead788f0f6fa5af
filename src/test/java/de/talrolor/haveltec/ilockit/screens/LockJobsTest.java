/*
 * Runs whole user jobs through the real activities under Robolectric. Each test starts a local
 * BackendServer and points server.url at it, puts locks in range through LockSetUpDriver.start,
 * taps views by id and waits for screen, database and lock state. The helpers at the end carry the
 * shared steps: openSetUp and setUp walk the set-up pager, forget clears the database while the
 * lock keeps the phone, and store writes locks straight into the database. row and clickable find
 * drawer entries by their text. Each tap idles the main looper so the work the click posted has
 * run before the next step.
 */
package de.talrolor.haveltec.ilockit.screens;

import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.storedLocks;
import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.db;
import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.cyritro.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.network.UseCaseDevices;
import de.talrolor.haveltec.ilockit.screens.about.AboutActivity;
import de.talrolor.haveltec.ilockit.screens.account.SignInSignUpActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.help.HelpActivity;
import de.talrolor.haveltec.ilockit.screens.help.support.SupportActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.logbook.LogbookActivity;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.NBReauthenticationActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.screens.settings.sharing.SettingsSharingActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;
import standin.lock.BondedLock;
import standin.lock.NoBondLock;
import standin.lock.StandInLocks;

/**
 * The lock jobs through the screens with stand-in locks in range: set-up (no-bond, bonded, GPS, the
 * error pages), no-bond reauthentication, pairing a new device, home, the drawer, then the rules of
 * the set-up.
 */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {

    /**
     * View ids of the three colour buttons on the code page.
     */
    private static final int GREEN = R.id.fragment_create_color_code_green_iv, BLUE = R.id.fragment_create_color_code_blue_iv,
            RED = R.id.fragment_create_color_code_red_iv;

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the server take a free port, published through server.url for the app's
        // network calls.
        server = BackendServer.start(0);
        System.setProperty("server.url", server.url());
    }

    @After
    public void stopBackend() {
        // Cleared before the stop so nothing later resolves the stopped server.
        System.clearProperty("server.url");
        server.stop();
    }

    @Test
    public void noBondLockIsPairedAndStoredWithKeyCodeAndSettings() throws Exception {
        NoBondLock lock = new NoBondLock(StandInLocks.NO_BOND_MAC);
        LockSetUpDriver.start(lock);
        SetUpActivity setUp = setUp();

        Lock stored = storedLocks().get(0);
        // The six colour taps of setUp come back as this code.
        assertEquals("012012", stored.getPersCode());
        assertTrue(Arrays.equals(lock.longTermKeyOf(1), stored.getLongTermKey()));
        assertEquals(2, (int) db(() -> LockDatabase.getInstance(app).settingsDao().getAllSettings().get(0).getAutomaticSettings().getDistanceClose()));
        tap(setUp, R.id.fragment_success_intro_to_home_btn);
        // started reads the next activity the set-up screen launched.
        assertEquals(HomeActivity.class.getName(), started(setUp));
    }

    @Test
    public void bondedLockIsBondedReadAndStoredWithItsKeyFob() throws Exception {
        BondedLock lock = new BondedLock(StandInLocks.BONDED_MAC, BondedLock.Firmware.PLUS);
        // The key fob is taught before the set-up, so the set-up can read it from the lock and
        // store it.
        lock.teachKeyFob(new byte[]{0x39, 0x30, 0, 21});
        LockSetUpDriver.start(lock);
        setUp();

        Lock stored = storedLocks().get(0);
        assertTrue(lock.isBonded());
        assertEquals("012012", stored.getPersCode());
        // The key fob row carries the same id as the stored lock.
        assertEquals(stored.getId(), (int) db(() -> LockDatabase.getInstance(app).keyFobDao().getAllKeyFobs().get(0).getId()));
    }

    @Test
    public void gpsLockOfASignedInUserIsLinkedOnTheBackend() throws Exception {
        // The true flag makes this a GPS lock; signing in before the set-up lets the set-up link
        // it on the backend.
        LockSetUpDriver.start(new NoBondLock(StandInLocks.GPS_MAC, true));
        signIn();
        setUp();

        Lock stored = storedLocks().get(0);
        JSONObject linked = linkedLocks().getJSONObject(0);
        assertTrue(stored.isGPS());
        assertEquals(linked.getString("id"), stored.getLockId());
        assertEquals(linked.getString("expiryDate"), stored.getExpireDate());
        // The backend keeps the key as Base64 without line breaks, so the key is compared in that
        // form.
        assertEquals(Base64.encodeToString(stored.getLongTermKey(), Base64.NO_WRAP), linked.getString("ltk"));
    }

    @Test
    public void noLockFoundAndLocationErrorsWithTheSearchHelp() throws Exception {
        // No lock is put in range, so the search ends in the not-found state.
        LockSetUpDriver.start();
        SetUpActivity setUp = openSetUp();
        waitFor(() -> state(setUp).equals(s(R.string.intro_connect_not_found_error)));
        assertEquals(s(R.string.dialog_fragment_help_search_error_text_header), help(setUp));

        // With location switched off, the restarted search stops at the location message.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        tap(setUp, R.id.fragment_connect_intro_restart_scan_btn);
        assertEquals(s(R.string.intro_connect_no_location_permission), state(setUp));
    }

    @Test
    public void bondingErrorWithItsHelpWhenThePairedLockWasNotPutIntoPairingMode() throws Exception {
        NoBondLock lock = new NoBondLock(StandInLocks.NO_BOND_MAC);
        // The phone pairs once, then the app forgets the lock while the lock still knows the
        // phone, and the search runs again without the lock being put into pairing mode.
        LockSetUpDriver.start(lock).setUp();
        forget(lock);
        SetUpActivity setUp = openSetUp();
        waitFor(() -> state(setUp).equals(s(R.string.intro_connect_bonding_error)));
        assertEquals(s(R.string.dialog_fragment_help_bonding_error_text_header), help(setUp));
    }

    @Test
    public void oldAppIsSentToTheStoreForANoBondLock() throws Exception {
        // appVersion is a static field, so reflection with a null target sets it for the whole app
        // before the set-up reads it.
        Field version = StartApplication.class.getDeclaredField("appVersion");
        version.setAccessible(true);
        version.set(null, "2.9.0");
        LockSetUpDriver.start(new NoBondLock(StandInLocks.NO_BOND_MAC));
        SetUpActivity setUp = openSetUp();
        waitFor(() -> setUp.findViewById(R.id.fragment_connect_intro_go_to_play_store_btn).isShown());
        tap(setUp, R.id.fragment_connect_intro_go_to_play_store_btn);
        // The store link carries the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void gpsLockWithoutSignInLeadsToTheSignIn() throws Exception {
        LockSetUpDriver.start(new NoBondLock(StandInLocks.GPS_MAC, true));
        SetUpActivity setUp = openSetUp();
        // The error page is recognised by its fragment tag.
        waitFor(() -> setUp.getSupportFragmentManager().findFragmentByTag("NOT_SIGN_IN_OR_NO_INTERNET_CONNECTION") != null);
        tap(setUp, R.id.fragment_intro_error_not_sign_in_or_no_internet_connection_sign_in_sign_up_btn);
        assertEquals(SignInSignUpActivity.class.getName(), started(setUp));
    }

    @Test
    public void refusedKeyLeadsThroughReauthenticationToANewKeyStoredAndOnTheBackend() throws Exception {
        NoBondLock lock = new NoBondLock(StandInLocks.GPS_MAC, true);
        LockSetUpDriver.start(lock);
        signIn();
        setUp();
        // days later the app starts afresh, and the lock no longer takes the stored key
        Lock stored = storedLocks().get(0);
        // The stored key is overwritten and saved through DbUpdateLock; settle waits for that task
        // before the app restarts.
        stored.setLongTermKey(new byte[32]);
        new DbUpdateLock().execute(stored);
        settle();
        // The restart: the device is dropped, a default lock is set, a new driver is started, then
        // the LE service and a fresh home screen, which is expected to launch
        // NBReauthenticationActivity.
        StartApplication.getDevice().disconnect();
        StartApplication.setLock(Lock.initWithDefaults());
        LockSetUpDriver restarted = LockSetUpDriver.start(lock);
        Robolectric.buildService(LEService.class).create();
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent[] next = new Intent[1];
        // Each poll takes the next started activity, so activities launched before the
        // reauthentication screen are consumed and skipped.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(NBReauthenticationActivity.class.getName()));

        // Built from the captured intent so the screen gets the extras home gave it.
        Activity reauth = Robolectric.buildActivity(NBReauthenticationActivity.class, next[0]).setup().get();
        tap(reauth, R.id.fragment_nb_reauthentication_options_smartphone_set_btn);
        tap(reauth, R.id.fragment_nb_reauthentication_instruction_steps_btn);
        // The lock's button is pressed between the instruction page and the yes answer, in the
        // order the screens ask for it.
        lock.pressButton();
        tap(reauth, R.id.fragment_nb_reauthentication_taster_yes_btn);
        waitFor(() -> reauth.findViewById(R.id.fragment_nb_reauthentication_success_btn).isShown());
        tap(reauth, R.id.fragment_nb_reauthentication_success_btn);
        tap(reauth, R.id.fragment_nb_reauthentication_success_to_home_btn);
        assertEquals(HomeActivity.class.getName(), started(reauth));
        byte[] key = lock.longTermKeyOf(LockSetUpDriver.authId());
        // The new key the lock derived must already be on the backend's linked lock.
        assertEquals(Base64.encodeToString(key, Base64.NO_WRAP), linkedLocks().getJSONObject(0).getString("ltk"));

        // the next connection authenticates with the new key, which is then stored
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Dropping the connection makes the app reconnect, which authenticates with the new key
        // and then stores it.
        lock.dropConnection();
        waitFor(() -> Arrays.equals(key, db(() -> LockDatabase.getInstance(app).lockDao().getAllLocks().get(0)).getLongTermKey()));
        // The driver started for the restart must have recorded no error through the whole job.
        assertTrue(restarted.errors.isEmpty());
    }

    @Test
    public void pairNewDeviceAndTheLocksTeachButtonLetAnotherPhonePair() throws Exception {
        NoBondLock lock = new NoBondLock(StandInLocks.NO_BOND_MAC);
        LockSetUpDriver.start(lock).setUp();
        FragmentActivity sharing = Robolectric.buildActivity(SettingsSharingActivity.class).setup().get();
        tap(sharing, R.id.settings_sharing_activity_pair_new_device_btn);
        // The teach dialog is found by its fragment tag.
        Dialog pair = ((DialogFragment) sharing.getSupportFragmentManager().findFragmentByTag("TAG_TEACH_NEW_DEVICE")).getDialog();
        pair.findViewById(R.id.dialog_fragment_teach_new_device_btn).performClick();
        // The teaching step is over once the lock has dropped the connection.
        waitFor(() -> !lock.isConnected());
        assertEquals(s(R.string.teach_device_success_text),
                ((TextView) pair.findViewById(R.id.dialog_fragment_teach_new_device_tv)).getText().toString());
        pair.findViewById(R.id.dialog_fragment_teach_new_device_ok_btn).performClick();
        // The OK button starts an activity with DONT_RECONNECT_AUTO_ID set to true.
        assertTrue(shadowOf(sharing).getNextStartedActivity().getBooleanExtra("DONT_RECONNECT_AUTO_ID", false));
        // The other phone's pairing is played by forgetting the lock and running the set-up again.
        forget(lock).setUp();

        // the lock's button while a phone is connected
        lock.pressButton();
        waitFor(() -> !lock.isConnected());
        forget(lock).setUp();
    }

    @Test
    public void homeReconnectsLocksAndUnlocksTheNoBondLockAndShowsItsState() throws Exception {
        NoBondLock lock = new NoBondLock(StandInLocks.NO_BOND_MAC);
        // Level 30 is expected to show the 40 battery icon checked below.
        lock.setBatteryLevel(30);
        LockSetUpDriver.start(lock).setUp();
        // the service the set-up started
        Robolectric.buildService(LEService.class).create();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();

        // out of range until the app gives up reconnecting, then back
        StandInLocks.remove(lock);
        // The wait also needs the short-term reconnect to be over before the lock comes back and
        // the reconnect button is tapped.
        waitFor(() -> home.findViewById(R.id.home_activity_reconnect_btn).isShown()
                && !StartApplication.getDevice().is(BleDeviceState.RECONNECTING_SHORT_TERM));
        StandInLocks.putInRange(lock);
        tap(home, R.id.home_activity_reconnect_btn);
        waitFor(() -> control(home, R.string.home_activity_close_lock));
        assertEquals(R.drawable.icons_home_screen_batterie_40, shadowOf(((ImageView) home.findViewById(R.id.home_activity_battery_iv)).getDrawable()).getCreatedFromResId());

        LottieAnimationView animation = home.findViewById(R.id.activity_home_lock_state_iv);
        // The animation's composition loads asynchronously, and the progress checks below need it.
        waitFor(() -> animation.getComposition() != null);
        tap(home, R.id.home_activity_lock_controll_btn);
        waitFor(() -> lock.isClosed() && control(home, R.string.home_activity_open_lock));
        // the animation rests at 0.5 for the closed lock and at 0 for the open one
        assertEquals(0.5f, animation.getProgress(), 0.01f);

        // The lock stops in neither state, which makes home offer the undefined-state open button.
        lock.stopHalfway();
        waitFor(() -> home.findViewById(R.id.home_activity_undefined_lock_state_open_btn).isShown());
        tap(home, R.id.home_activity_undefined_lock_state_open_btn);
        waitFor(() -> !lock.isClosed() && control(home, R.string.home_activity_close_lock));
        assertEquals(0f, animation.getProgress(), 0.01f);
    }

    @Test
    public void homeLocksTheBondedLockAndTurnsDoNotDisturbOnAndOff() throws Exception {
        BondedLock lock = new BondedLock(StandInLocks.BONDED_MAC, BondedLock.Firmware.PLUS);
        LockSetUpDriver.start(lock).setUp();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> control(home, R.string.home_activity_close_lock));

        tap(home, R.id.home_activity_lock_controll_btn);
        waitFor(() -> lock.isClosed() && control(home, R.string.home_activity_open_lock));

        shadowOf(home).clickMenuItem(R.id.menu_home_do_not_disturb);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> lock.valueOf(Constants.TON)[0] == 3);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("TAG_DO_NOT_DISTURB_MODE")).dismiss();
        shadowOf(home).clickMenuItem(R.id.menu_home_do_not_disturb);
        waitFor(() -> lock.valueOf(Constants.TON)[0] == 0 && !StartApplication.getLock().isDoNotDisturbModeActivated());
    }

    @Test
    public void homeWarnsThatTheTrackingLicenceOfAGpsLockExpired() throws Exception {
        LockSetUpDriver.start();
        // A GPS lock stored with an expiry in the past, so home shows the licence warning.
        store("400000001", StandInLocks.GPS_MAC, true, "2020-01-01T00:00:00.000Z");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.findViewById(R.id.home_activity_tracking_license_warning_tv).isShown());
        tap(home, R.id.home_activity_tracking_license_warning_link_tv);
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerOpensEachScreenSwitchesBetweenTwoLocksAndAddsALock() throws Exception {
        LockSetUpDriver.start();
        store("300000001", StandInLocks.NO_BOND_MAC, false, null);
        store("I LOCK IT", StandInLocks.BONDED_MAC, false, null);
        // Two locks are stored straight into the database; LAST_SELECTED_DEVICE decides which one
        // home opens.
        SharedPreferencesManager.getInstance().save("LAST_SELECTED_DEVICE", StandInLocks.NO_BOND_MAC);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The drawer is ready once its logbook row can be bound.
        waitFor(() -> row(home, s(R.string.logbook)) != null);

        // screens and items are parallel arrays: the row showing items[i] must start screens[i].
        Class<?>[] screens = {SettingsMenuActivity.class, LogbookActivity.class, HelpActivity.class, SupportActivity.class, AboutActivity.class};
        int[] items = {R.string.settings, R.string.logbook, R.string.help, R.string.email_support, R.string.info};
        for (int i = 0; i < items.length; i++) {
            row(home, app.getString(items[i])).performClick();
            assertEquals(screens[i].getName(), started(home));
        }

        row(home, "I LOCK IT").performClick();
        waitFor(() -> StandInLocks.BONDED_MAC.equals(StartApplication.getLock().getMacAddress())
                && ((TextView) home.findViewById(R.id.home_activity_lock_name_tv)).getText().toString().equals("I LOCK IT"));
        // Switching locks also saves the choice as LAST_SELECTED_DEVICE.
        assertEquals(StandInLocks.BONDED_MAC, SharedPreferencesManager.getInstance().load("LAST_SELECTED_DEVICE", ""));

        // This row is matched by its plain text, not by a string resource.
        row(home, "Add a lock").performClick();
        assertEquals(SetUpActivity.class.getName(), started(home));

        row(home, s(R.string.exit)).performClick();
        // Exit finishes home instead of starting another screen.
        assertTrue(home.isFinishing());
    }

    //--- rules of the set-up

    @Test
    public void classicLockIsStoredWithoutAColourCode() throws Exception {
        LockSetUpDriver.start(new BondedLock(StandInLocks.BONDED_MAC, BondedLock.Firmware.CLASSIC));
        SetUpActivity setUp = openSetUp();
        // Page 4 is the success page; the classic lock reaches it without any colour taps.
        waitFor(() -> page(setUp) == 4);
        Lock stored = storedLocks().get(0);
        assertFalse(stored.isNoBond() || stored.isILockITPlus());
        // A classic lock is stored with NO_HW_2 in place of a colour code.
        assertEquals("NO_HW_2", stored.getPersCode());
    }

    @Test
    public void lockWithItsCodeAlreadySetSkipsTheColourCode() throws Exception {
        NoBondLock lock = new NoBondLock(StandInLocks.NO_BOND_MAC);
        LockSetUpDriver.start(lock).setUp();
        forget(lock);
        lock.pressButton();
        SetUpActivity setUp = openSetUp();
        waitFor(() -> page(setUp) == 4);
        // The code stored is the one the lock already holds, since no colour was tapped in this
        // set-up.
        assertEquals("032110", storedLocks().get(0).getPersCode());
    }

    @Test
    public void lockThatDropsThreeTimesWhilePairingIsLeftForTheNextLockFound() throws Exception {
        NoBondLock dropping = new NoBondLock(StandInLocks.NO_BOND_MAC);
        dropping.setDropsDuringPairing(true);
        // At -40 the dropping lock has the stronger signal of the two, so it is tried first, and
        // the set-up ends with the bonded lock.
        dropping.setRssi(-40);
        LockSetUpDriver.start(dropping, new BondedLock(StandInLocks.BONDED_MAC, BondedLock.Firmware.PLUS));
        setUp();
        assertEquals(StandInLocks.BONDED_MAC, storedLocks().get(0).getMacAddress());
        assertFalse(dropping.isConnected());
    }

    //--- helpers

    private void signIn() throws Exception {
        // Registered on the server so the sign-in screen's request succeeds.
        server.addUser("rider@example.org", "secret-pass1");
        Activity account = Robolectric.buildActivity(SignInSignUpActivity.class).setup().get();
        ((TextView) account.findViewById(R.id.fragment_sign_in_textInputEditText_email)).setText("rider@example.org");
        ((TextView) account.findViewById(R.id.fragment_sign_in_textInputEditText_password)).setText("secret-pass1");
        tap(account, R.id.fragment_sign_in_btn);
        // The token the sign-in screen saves shows that the sign-in finished.
        waitFor(() -> !SharedPreferencesManager.getInstance().load("TOKEN", "").isEmpty());
    }

    /** The set-up screens up to the search for the lock. */
    private static SetUpActivity openSetUp() {
        SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class).setup().get();
        // The forward button of the first page, then yes on the button question, lead to the
        // search page.
        tap(setUp, R.id.fragment_first_intro_forward_btn);
        tap(setUp, R.id.fragment_intro_taster_yes_btn);
        return setUp;
    }

    /** Search and connect, then the colour code green blue red green blue red, up to the success page. */
    private static SetUpActivity setUp() throws Exception {
        SetUpActivity setUp = openSetUp();
        // The search page's forward button is awaited before it is tapped.
        waitFor(() -> setUp.findViewById(R.id.fragment_connect_intro_forward_btn).isShown());
        tap(setUp, R.id.fragment_connect_intro_forward_btn);
        for (int colour : new int[]{GREEN, BLUE, RED, GREEN, BLUE, RED}) {
            tap(setUp, colour);
        }
        // Transferring the code ends on the success page, index 4 of the pager.
        tap(setUp, R.id.fragment_create_color_code_transfer_code_btn);
        waitFor(() -> page(setUp) == 4);
        return setUp;
    }

    /** The app forgets the lock, which still knows the phone and stays in range. */
    private LockSetUpDriver forget(NoBondLock lock) throws Exception {
        // settle lets pending database tasks finish before the tables are cleared.
        settle();
        // Guards the case where the app holds no device.
        if (StartApplication.getDevice() != null) {
            StartApplication.getDevice().disconnect();
        }
        db(() -> {
            LockDatabase.getInstance(app).clearAllTables();
            return null;
        });
        // A new driver for the same lock, which the caller can set up again.
        return LockSetUpDriver.start(lock);
    }

    /** The user's locks on the backend. */
    private static JSONArray linkedLocks() throws Exception {
        JSONArray[] devices = new JSONArray[1];
        UseCaseDevices useCase = new UseCaseDevices();
        // A dynamic proxy implements every Listener method; only onDevicesFetched keeps its list
        // and all the others return null, so an error leaves the wait to run out.
        useCase.registerListener((UseCaseDevices.Listener) Proxy.newProxyInstance(UseCaseDevices.Listener.class.getClassLoader(),
                new Class<?>[]{UseCaseDevices.Listener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDevicesFetched")) {
                        devices[0] = (JSONArray) args[0];
                    }
                    return null;
                }));
        useCase.getDevices();
        waitFor(() -> devices[0] != null);
        return devices[0];
    }

    /**
     * The status text of the search page.
     */
    private static String state(Activity setUp) {
        return ((TextView) setUp.findViewById(R.id.fragment_connect_intro_tv)).getText().toString();
    }

    /** The header of the help dialog the help button opens. */
    private static String help(FragmentActivity setUp) {
        // The dialog is dismissed after the header is read so later taps reach the activity.
        tap(setUp, R.id.activity_intro_set_up_help_btn);
        DialogFragment help = (DialogFragment) setUp.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_HELP");
        String header = ((TextView) help.getDialog().findViewById(R.id.dialog_fragment_help_text_header_tv)).getText().toString();
        help.dismiss();
        return header;
    }

    private static int page(Activity pager) {
        // The pager's current index is the set-up page number.
        return ((ViewPager) pager.findViewById(R.id.nonSwipeableViewPager)).getCurrentItem();
    }

    private static String started(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // Polls the activity's queue of started activities and takes the first one, so an earlier
        // intent that was never read is returned instead.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    /** Lets the app's queued database tasks finish. */
    private static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A no-op queued on AsyncTask's serial executor runs only after every task queued before
        // it, so its countdown marks them done; the assertion fails after 5 s.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void tap(Activity activity, int id) {
        // Idling the main looper afterwards runs the work the click posted before the caller's
        // next step.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void store(String name, String mac, boolean gps, String expiry) throws Exception {
        Lock lock = Lock.initWithDefaults();
        lock.setName(name);
        lock.setMacAddress(mac);
        // The gps flag sets both noBond and GPS, and every lock stored here is marked as Plus.
        lock.setNoBond(gps);
        lock.setGPS(gps);
        lock.setILockITPlus(true);
        lock.setExpireDate(expiry);
        new DbAddLock(new DbAddLock.DatabaseListener() {
            public void onCompleted(Lock stored) { }
            public void onCancelled() { }
        }).execute(lock).get(5, TimeUnit.SECONDS);
        // FIST_START is saved as false after the insert.
        SharedPreferencesManager.getInstance().save("FIST_START", false);
    }

    /** The lock button is shown with this text. */
    private static boolean control(Activity home, int text) {
        // The button has to be shown and carry exactly the given text.
        TextView button = home.findViewById(R.id.home_activity_lock_controll_btn);
        return button.isShown() && button.getText().toString().equals(home.getString(text));
    }

    /** The clickable part of the drawer row showing this text, as the adapter binds it. */
    private static View row(Activity activity, String text) {
        // Each item is bound into a fresh view holder, since the list may not have laid out its
        // rows; null if no row shows the text or the adapter is missing.
        RecyclerView list = activity.findViewById(R.id.navigation_drawer_list_rv);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View found = clickable(holder.itemView, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View clickable(View view, String text) {
        // Depth-first search for a TextView showing exactly this text; from it the loop walks up
        // the parents to the first view with a click listener, which may be the TextView itself.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Only ViewGroups have children, so a leaf without the text ends the search in its branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Resolves a string resource through the application context.
     */
    private String s(int text) {
        return app.getString(text);
    }
}
