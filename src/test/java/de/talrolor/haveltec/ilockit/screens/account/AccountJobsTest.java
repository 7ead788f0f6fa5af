/*
 * Robolectric tests for the sign-in and sign-up screen and the drawer's sign out, against a local
 * backend server started for each test. setUp nulls the static instances of the preferences and
 * database singletons, so every test starts with empty storage on the current application, then
 * starts the server and sets server.url; tearDown undoes both. Volley delivers its answers on the
 * main looper, so await and answered step that looper in simulated time while sleeping a little in
 * real time, until the screen reacts or the request has finished. Results are checked in views,
 * toasts, preferences, the lock and cache databases, and by direct HTTP calls to the server
 * through http.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import static org.junit.Assert.assertArrayEquals;
import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.VolleyRequestQueue;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.CacheDatabase;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;

/** The account jobs on the sign-in screen and the drawer, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The account every test signs up or in with.
     */
    private static final String MAIL = "rider@example.org", PASS = "secret123";
    /**
     * The lock key the server holds for the linked lock; a sign-in must bring exactly these bytes
     * into the lock database.
     */
    private static final byte[] LTK = "0123456789abcdef".getBytes();
    /**
     * The sign-up fields in form order (name, mail, password, confirmation); signUp and fill pair
     * texts and errors by this index.
     */
    private static final int[] SIGN_UP_FIELDS = {R.id.fragment_sign_up_user_name_textInputEditText, R.id.fragment_sign_up_email_textInputEditText,
            R.id.fragment_sign_up_password_textInputEditText, R.id.fragment_sign_up_confirm_password_textInputEditText};

    private BackendServer server;
    private Application app;
    private SharedPreferencesManager prefs;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static fields between tests: the singletons start again on this app.
        for (Class<?> type : new Class<?>[]{SharedPreferencesManager.class, LockDatabase.class, CacheDatabase.class}) {
            // The databases keep their instance in sInstance and the preferences in instance;
            // nulled, each is built again on this test's application.
            Field field = type.getDeclaredField(type.getSimpleName().endsWith("Database") ? "sInstance" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        SharedPreferencesManager.initializeInstance(app);
        prefs = SharedPreferencesManager.getInstance();
        server = BackendServer.start(0);
        System.setProperty("server.url", server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("server.url");
        server.stop();
    }

    @Test
    public void signUpCreatesTheAccountOnTheServer() throws Exception {
        Activity a = open(true);
        tap(a, R.id.fragment_sign_up_agb_privacy_cb);
        signUp(a, "Rider", MAIL, PASS, PASS);
        View success = a.findViewById(R.id.fragment_sign_up_success_txt);
        // A successful sign-up shows the success text; the server then knows the account yet
        // refuses it a session with 403.
        await(() -> success.getVisibility() == View.VISIBLE);
        assertEquals(403, session().getResponseCode());

        // the same mail again, and the screen is left before the refusal comes: it shows nothing
        ActivityController<SignInSignUpActivity> left = Robolectric.buildActivity(SignInSignUpActivity.class,
                new Intent(app, SignInSignUpActivity.class).putExtra("SHOW_SIGN_UP", true)).setup();
        tap(left.get(), R.id.fragment_sign_up_agb_privacy_cb);
        // Counted before the request, so any toast from the refused sign-up would raise the count.
        int toasts = ShadowToast.shownToastCount();
        // The screen is destroyed before Volley answers; answered still waits for the request to
        // finish, so the check below runs after the answer.
        answered(() -> {
            fill(left.get(), "Rider", MAIL, PASS, PASS);
            left.get().findViewById(R.id.fragment_sign_up_btn).performClick();
            left.get().onBackPressed();
            left.pause().stop().destroy();
        });
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void signUpShowsTheMessageOfEachRule() throws Exception {
        Activity a = open(true);
        // signUp returns each field's error in form order; with all fields empty the name error
        // comes first, and each following line fills one more field to reach the next rule.
        assertEquals("Please enter your name.", signUp(a, "", "", "", "")[0]);
        assertEquals("Please enter your e-mail address.", signUp(a, "Rider", "", "", "")[1]);
        assertEquals("Please enter a password.", signUp(a, "Rider", "rider@", "", "")[2]);
        assertEquals("Please enter a password.", signUp(a, "Rider", "rider@", "short1", "")[3]);
        assertEquals("This e-mail address is not valid.", signUp(a, "Rider", "rider@", "short1", "short1")[1]);
        assertEquals("The password is not valid.", signUp(a, "Rider", MAIL, "short1", "short1")[2]);
        assertEquals("The passwords do not match.", signUp(a, "Rider", MAIL, PASS, "secret124")[3]);
        signUp(a, "Rider", MAIL, PASS, PASS);
        // Valid fields but an unchecked terms box give a toast, not a field error.
        assertEquals("Please accept the terms of use and the privacy policy.", toast());
        tap(a, R.id.fragment_sign_up_agb_privacy_cb);
        // With no active network the app refuses to send; the 404 shows the server never got the
        // account.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        signUp(a, "Rider", MAIL, PASS, PASS);
        assertEquals("No network connection.", toast());
        assertEquals(404, http("GET", "/api/users/password?email=" + MAIL, null, null).getResponseCode());
    }

    @Test
    public void signInKeepsTheAccountFetchesItsGpsLocksAndGoesHome() throws Exception {
        String deviceId = signedIn();
        JSONObject account = new JSONObject(body(session()));
        // Signing in stores the session token, user id and mail from the server's account, with
        // DEV_USER false.
        assertEquals(account.getString("token"), prefs.load("TOKEN", ""));
        assertEquals(account.getLong("id"), prefs.load("USER_ID", 0L));
        assertEquals(MAIL, prefs.load("USER_MAIL", null));
        assertEquals(false, prefs.load("DEV_USER", true));
        assertEquals(MAIL, StartApplication.getUser_2().getEmail());
        // The cookie stored at sign-in is accepted by the server.
        assertEquals(200, http("GET", "/api/devices", prefs.load("COOKIE", null), null).getResponseCode());
        Lock lock = gpsLocks().get(0);
        assertEquals(deviceId, lock.getLockId());
        assertArrayEquals(LTK, lock.getLongTermKey());
        // a later sign-in refreshes the stored lock from the server
        lock.setLongTermKey(new byte[16]);
        db(() -> { LockDatabase.getInstance(app).lockDao().updateLock(lock); return null; });
        assertHome(signIn(open(false), MAIL, PASS));
        await(() -> Arrays.equals(LTK, gpsLocks().get(0).getLongTermKey()));
    }

    @Test
    public void signInErrorsShowTheServerText() throws Exception {
        server.addUser(MAIL, PASS);
        newAccount("new@example.org");
        Activity a = open(false);
        // A refused sign-in opens no screen, so signIn returns null and the server's text shows as
        // a toast.
        assertNull(signIn(a, MAIL, "wrong-pass1"));
        assertEquals("Wrong e-mail address or password.", toast());
        assertNull(signIn(a, "new@example.org", PASS));
        assertEquals("Please activate your account first.", toast());
        // No failed sign-in stores a token.
        assertEquals("", prefs.load("TOKEN", ""));
    }

    @Test
    public void forgotPasswordChecksTheMailAndAsksTheServer() throws Exception {
        server.addUser(MAIL, PASS);
        Activity a = open(false);
        // An unknown mail gets the app's general error text, a known one the confirmation.
        assertEquals("Something went wrong.", dialogAnswer(a, true, "nobody@example.org"));
        assertEquals("We sent you a mail to reset your password.", dialogAnswer(a, true, MAIL));
        closeBeforeTheAnswer(a, true);
    }

    @Test
    public void validationMailActivatesTheAccount() throws Exception {
        newAccount(MAIL);
        Activity a = open(false);
        // Closing before the answer comes first, so the second request runs on the same screen
        // afterwards.
        closeBeforeTheAnswer(a, false);
        assertEquals("The activation mail was sent.", dialogAnswer(a, false, MAIL));
        assertHome(signIn(a, MAIL, PASS));
    }

    @Test
    public void signOutUploadsCachedPositionsAndForgetsTheAccount() throws Exception {
        String deviceId = signedIn();
        // A cached position for the linked lock, waiting for upload.
        db(() -> CacheDatabase.getInstance(app).cacheDao().insert(new Cache(deviceId, 52.5, 13.4, "2024-03-15T10:30:00")));
        Intent next = signOutFromDrawer();
        // The home screen starts in a new task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("", prefs.load("TOKEN", ""));
        assertNull(prefs.load("COOKIE", null));
        assertEquals(0L, prefs.load("USER_ID", 0L));
        // Signing out empties the cache, and the server now holds the position; it is read with a
        // fresh session's cookie.
        assertTrue(db(() -> CacheDatabase.getInstance(app).cacheDao().getCache()).isEmpty());
        String positions = body(http("GET", "/api/positions?deviceId=" + deviceId, session().getHeaderField("Set-Cookie"), null));
        assertEquals(52.5, new JSONArray(positions).getJSONObject(0).getDouble("latitude"), 1e-9);
    }

    @Test
    public void expiredSessionIsRefreshedAndTheSignOutRetried() throws Exception {
        signedIn();
        // The stored cookie no longer matches a session; signOutFromDrawer still has to reach the
        // home screen and drop the GPS locks.
        StartApplication.setCookie("session=expired");
        signOutFromDrawer();
    }

    private Activity open(boolean signUp) {
        Intent intent = new Intent(app, SignInSignUpActivity.class).putExtra("SHOW_SIGN_UP", signUp);
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(SignInSignUpActivity.class, intent).setup().get();
    }

    private Intent signIn(Activity a, String mail, String password) throws Exception {
        type(a, R.id.fragment_sign_in_textInputEditText_email, mail);
        type(a, R.id.fragment_sign_in_textInputEditText_password, password);
        int toasts = ShadowToast.shownToastCount();
        tap(a, R.id.fragment_sign_in_btn);
        Intent[] next = new Intent[1];
        // Returns once a screen is started or a new toast appears; with only a toast next stays
        // null.
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null || ShadowToast.shownToastCount() > toasts);
        return next[0];
    }

    // An active account with a linked GPS lock, signed in on the screen; returns the lock's server id.
    private String signedIn() throws Exception {
        server.addUser(MAIL, PASS);
        // The device to link, its key as Base64 without line breaks.
        String device = "{\"deviceName\":\"Lock 1\",\"uniqueId\":\"A1B2C3\",\"authId\":\"01\",\"mac\":\"AA:BB:CC:DD:EE:FF\",\"ltk\":\""
                + Base64.encodeToString(LTK, Base64.NO_WRAP) + "\",\"colorCode\":\"012301\"}";
        // Links the device to the account with a fresh session's cookie; the server's id for it is
        // what the method returns.
        String id = new JSONObject(body(http("POST", "/api/permissions/ilockit", session().getHeaderField("Set-Cookie"), device))).getString("id");
        Activity a = open(false);
        assertHome(signIn(a, MAIL, PASS));
        // The sign-in screen finishes once it has started the home screen.
        assertTrue(a.isFinishing());
        // The GPS locks are fetched after sign-in, so the test waits for the one linked lock.
        await(() -> gpsLocks().size() == 1);
        return id;
    }

    // Account button, then "Sign out" in its menu; returns the home screen it leads to, signed out.
    private Intent signOutFromDrawer() throws Exception {
        Activity a = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        tap(a, R.id.navigation_drawer_account);
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertHome(next[0]);
        // Signing out also removes the GPS locks from the lock database.
        assertTrue(gpsLocks().isEmpty());
        return next[0];
    }

    // Opens the dialog from its link, checks the mail rule, sends the mail and returns the toast.
    private String dialogAnswer(Activity a, boolean forgot, String mail) throws Exception {
        tap(a, forgot ? R.id.fragment_sign_in_forgot_password : R.id.fragment_sign_in_request_validation_mail_tv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView et = dialog.findViewById(forgot ? R.id.dialog_fragment_forgot_password_email_et : R.id.dialog_fragment_request_validation_mail_email_et);
        View button = dialog.findViewById(forgot ? R.id.dialog_fragment_forgot_password_reset_btn : R.id.dialog_fragment_request_validation_mail_btn);
        // A mail without a domain is refused in the field, before any request.
        et.setText("rider@");
        button.performClick();
        assertEquals("This e-mail address is not valid.", et.getError());
        et.setText(mail);
        int toasts = ShadowToast.shownToastCount();
        button.performClick();
        // The request has been answered once the dialog is closed and a new toast is shown.
        await(() -> ShadowToast.shownToastCount() > toasts && !dialog.isShowing());
        return toast();
    }

    // Sends the mail and closes the dialog with back before the answer comes, then waits for the answer.
    private void closeBeforeTheAnswer(Activity a, boolean forgot) throws Exception {
        tap(a, forgot ? R.id.fragment_sign_in_forgot_password : R.id.fragment_sign_in_request_validation_mail_tv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView et = dialog.findViewById(forgot ? R.id.dialog_fragment_forgot_password_email_et : R.id.dialog_fragment_request_validation_mail_email_et);
        et.setText(MAIL);
        answered(() -> {
            dialog.findViewById(forgot ? R.id.dialog_fragment_forgot_password_reset_btn : R.id.dialog_fragment_request_validation_mail_btn).performClick();
            dialog.onBackPressed();
        });
        assertFalse(dialog.isShowing());
    }

    // Takes the user's steps that send one request, then runs Volley until that request has had its answer.
    private void answered(Runnable steps) throws InterruptedException {
        boolean[] done = new boolean[1];
        RequestQueue queue = VolleyRequestQueue.getInstance(app).getRequestQueue();
        // The flag is set by any finished request, so steps must send exactly one.
        RequestQueue.RequestFinishedListener<Object> listener = request -> done[0] = true;
        queue.addRequestFinishedListener(listener);
        steps.run();
        await(() -> done[0]);
        // Removed afterwards, so later requests do not keep a listener on the shared queue.
        queue.removeRequestFinishedListener(listener);
    }

    // Fills the form (name, mail, password twice), taps sign up and returns each field's error.
    private static String[] signUp(Activity a, String... texts) {
        String[] errors = new String[SIGN_UP_FIELDS.length];
        fill(a, texts);
        tap(a, R.id.fragment_sign_up_btn);
        // String.valueOf turns a field without an error into "null".
        for (int i = 0; i < SIGN_UP_FIELDS.length; i++) errors[i] = String.valueOf(((TextView) a.findViewById(SIGN_UP_FIELDS[i])).getError());
        return errors;
    }

    // Types name, mail and the password twice into the sign-up form.
    private static void fill(Activity a, String... texts) {
        for (int i = 0; i < SIGN_UP_FIELDS.length; i++) type(a, SIGN_UP_FIELDS[i], texts[i]);
    }

    private void newAccount(String mail) throws Exception {
        // Reading the response code sends the request and waits for it; the account is created but
        // not activated.
        http("POST", "/api/users", null, "{\"email\":\"" + mail + "\",\"password\":\"" + PASS + "\"}").getResponseCode();
    }

    private HttpURLConnection session() throws Exception {
        // Form-encoded credentials; each call opens its own session.
        return http("POST", "/api/session", null, "email=" + MAIL + "&password=" + PASS);
    }

    private List<Lock> gpsLocks() {
        return db(() -> LockDatabase.getInstance(app).lockDao().getAllGPSLocks());
    }

    private static void assertHome(Intent next) {
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    // Volley answers on the main looper: run it until the screen has reacted (10 s at most).
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 100 ms looper time and 10 ms real sleep, about 10 s in real time,
        // since Volley's network thread needs real time to answer.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("no answer", i < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private HttpURLConnection http(String method, String path, String cookie, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        // Without a cookie the request is sent anonymously.
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            // Output has to be enabled before the stream is opened; the request is only sent when
            // its response is read.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes());
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        // Reads the whole body; HttpURLConnection throws here for an error status instead of
        // returning its text.
        return new String(c.getInputStream().readAllBytes());
    }
}
