package de.talrolor.haveltec.ilockit.screens;

import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.cyritro.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.screens.about.AboutActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.help.HelpActivity;
import de.talrolor.haveltec.ilockit.screens.help.support.SupportActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.logbook.LogbookActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.lock.BondedLock;
import standin.lock.NoBondLock;
import standin.lock.StandInLocks;

/**
 * Home with a stand-in lock (connect, lock and unlock, state, battery, do not disturb, the licence
 * warning) and the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void homeReconnectsLocksAndUnlocksTheNoBondLockAndShowsItsState() throws Exception {
        NoBondLock lock = new NoBondLock(StandInLocks.NO_BOND_MAC);
        lock.setBatteryLevel(30);
        LockSetUpDriver.start(lock).setUp();
        // the service the set-up started
        Robolectric.buildService(LEService.class).create();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();

        // out of range until the app gives up reconnecting, then back
        StandInLocks.remove(lock);
        waitFor(() -> home.findViewById(R.id.home_activity_reconnect_btn).isShown()
                && !StartApplication.getDevice().is(BleDeviceState.RECONNECTING_SHORT_TERM));
        StandInLocks.putInRange(lock);
        tap(home, R.id.home_activity_reconnect_btn);
        waitFor(() -> control(home, R.string.home_activity_close_lock));
        assertEquals(R.drawable.icons_home_screen_batterie_40, shadowOf(((ImageView) home.findViewById(R.id.home_activity_battery_iv)).getDrawable()).getCreatedFromResId());

        LottieAnimationView animation = home.findViewById(R.id.activity_home_lock_state_iv);
        waitFor(() -> animation.getComposition() != null);
        tap(home, R.id.home_activity_lock_controll_btn);
        waitFor(() -> lock.isClosed() && control(home, R.string.home_activity_open_lock));
        // the animation rests at 0.5 for the closed lock and at 0 for the open one
        assertEquals(0.5f, animation.getProgress(), 0.01f);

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
        SharedPreferencesManager.getInstance().save("LAST_SELECTED_DEVICE", StandInLocks.NO_BOND_MAC);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        waitFor(() -> row(home, app.getString(R.string.logbook)) != null);

        Class<?>[] screens = {SettingsMenuActivity.class, LogbookActivity.class, HelpActivity.class, SupportActivity.class, AboutActivity.class};
        int[] items = {R.string.settings, R.string.logbook, R.string.help, R.string.email_support, R.string.info};
        for (int i = 0; i < items.length; i++) {
            row(home, app.getString(items[i])).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        row(home, "I LOCK IT").performClick();
        waitFor(() -> StandInLocks.BONDED_MAC.equals(StartApplication.getLock().getMacAddress())
                && ((TextView) home.findViewById(R.id.home_activity_lock_name_tv)).getText().toString().equals("I LOCK IT"));
        assertEquals(StandInLocks.BONDED_MAC, SharedPreferencesManager.getInstance().load("LAST_SELECTED_DEVICE", ""));

        row(home, "Add a lock").performClick();
        assertEquals(SetUpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        row(home, app.getString(R.string.exit)).performClick();
        assertTrue(home.isFinishing());
    }

    //--- helpers

    private static void store(String name, String mac, boolean gps, String expiry) throws Exception {
        Lock lock = Lock.initWithDefaults();
        lock.setName(name);
        lock.setMacAddress(mac);
        lock.setNoBond(gps);
        lock.setGPS(gps);
        lock.setILockITPlus(true);
        lock.setExpireDate(expiry);
        new DbAddLock(new DbAddLock.DatabaseListener() {
            public void onCompleted(Lock stored) { }
            public void onCancelled() { }
        }).execute(lock).get(5, TimeUnit.SECONDS);
        SharedPreferencesManager.getInstance().save("FIST_START", false);
    }

    /** The lock button is shown with this text. */
    private static boolean control(Activity home, int text) {
        TextView button = home.findViewById(R.id.home_activity_lock_controll_btn);
        return button.isShown() && button.getText().toString().equals(home.getString(text));
    }

    /** The clickable part of the drawer row showing this text, as the adapter binds it. */
    private static View row(Activity activity, String text) {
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
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
