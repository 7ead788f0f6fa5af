/*
 * Drives the app's start path under Robolectric: the application's onCreate restoring stored
 * account data and starting the lock service, the splash choosing between intro and home, the
 * intro's skip leading to the permission pages, and those pages asking for location and then
 * battery optimization before ending at sign-up. Each test begins from the state freshStart
 * builds, a new preferences singleton bound to the test's application. Each reads the next started
 * activity through next, which first idles the main looper.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.account.SignInSignUpActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.intro.IntroActivity;
import de.talrolor.haveltec.ilockit.screens.permissions.PermissionActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Robolectric's application for the current test, cast to StartApplication so the test fails
     * at once if the manifest names another application class.
     */
    private StartApplication app;

    @Before
    public void freshStart() throws Exception {
        // The singleton's static instance outlives a single test, so it is cleared through
        // reflection before initializeInstance; otherwise values saved in one test, or an instance
        // tied to an earlier application, could leak into the next.
        Field instance = SharedPreferencesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = (StartApplication) RuntimeEnvironment.getApplication();
        SharedPreferencesManager.initializeInstance(app);
    }

    @Test
    public void startRestoresTheStoredUserAndCookieAndStartsTheLockService() {
        // Values are stored before onCreate runs again so the restore path can read them;
        // Robolectric has already run onCreate once while building the application.
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance();
        preferences.save("USER_ID", 7L);
        preferences.save("USER_MAIL", "rider@example.org");
        preferences.save("COOKIE", "session=abc; Path=/");
        preferences.save("IS_LABEL_MIGRATION_DONE", true);
        // Drops the service start from that first onCreate, so getNextStartedService below returns
        // the one from this call.
        shadowOf(app).clearStartedServices();

        app.onCreate();

        assertEquals("rider@example.org", StartApplication.getUser_2().getEmail());
        assertEquals("session=abc; Path=/", StartApplication.getCookie());
        // onCreate writes the app version into the preferences, and the lock it creates starts
        // with battery level -1.
        assertEquals("3.0.0", preferences.load("APP_VERSION", ""));
        assertEquals(-1, StartApplication.getLock().getBatteryLevel());
        assertEquals(LEService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void splashShowsTheIntroOnTheFirstRunAndHomeLater() {
        // With fresh preferences the welcome flag is unset, so the splash goes to the intro.
        assertEquals(IntroActivity.class.getName(), next(Robolectric.buildActivity(SplashActivity.class).setup().get()).getComponent().getClassName());

        SharedPreferencesManager.getInstance().save("SHOW_WELCOME_INTRO", false);
        // The launch extra has to be handed on to home, together with the flag that opens the ad
        // dialog.
        Intent launch = new Intent().putExtra("dialogMessage", "news");
        Intent home = next(Robolectric.buildActivity(SplashActivity.class, launch).setup().get());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", false));
        assertEquals("news", home.getStringExtra("dialogMessage"));
    }

    @Test
    public void skippingTheIntroLeadsToThePermissionsAndIsNotShownAgain() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().visible().get();
        // Skipping opens the permission pages and stores SHOW_WELCOME_INTRO as false, which is
        // what sends the splash straight home in the test above.
        intro.findViewById(R.id.activity_intro_welcome_skip_btn).performClick();

        assertEquals(PermissionActivity.class.getName(), next(intro).getComponent().getClassName());
        assertFalse(SharedPreferencesManager.getInstance().load("SHOW_WELCOME_INTRO", true));
    }

    @Test
    public void permissionPagesAskForLocationThenBatteryAndEndAtSignUp() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().visible().get();
        // The first page's agree button asks for fine location; Robolectric records the request
        // instead of showing the system dialog.
        shownAgreeButton(activity).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Granted on the application shadow before the result arrives, so any later check of the
        // permission sees it granted; 0 in the results array below is
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Robolectric also records the request as a started activity with this action; taking it
        // here keeps it out of the later next calls.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(activity).getAction());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});

        shownAgreeButton(activity).performClick();
        Intent battery = next(activity);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The app is marked as ignoring battery optimization before the result comes back, so the
        // page's result handling finds it exempt and moves on to sign-up.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(activity).receiveResult(battery, Activity.RESULT_OK, null);

        Intent signUp = next(activity);
        assertEquals(SignInSignUpActivity.class.getName(), signUp.getComponent().getClassName());
        assertTrue(signUp.getBooleanExtra("SHOW_SIGN_UP", false));
    }

    private static Intent next(Activity activity) {
        // Idles first so starts posted by clicks or callbacks have run; returns null when nothing
        // was started, which makes the callers' getComponent throw.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The agree button of the page on screen: the pager marks that page's fragment as visible to the user. */
    private static View shownAgreeButton(PermissionActivity activity) {
        // Idling lets the pager attach its page fragments before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                return page.requireView().findViewById(R.id.fragment_permission_agree_btn);
            }
        }
        // No page is marked visible; the caller's performClick then throws a NullPointerException.
        return null;
    }
}
