/*
 * Drives the app's secondary screens under Robolectric against one stored Plus lock that is set as
 * the app's current lock. Before each test the database and preferences singletons are cleared,
 * and they are cleared again after it. Tests build activities with start, press views with tap,
 * and read results through dialog, rows and texts, which flatten views into lines of text. Work
 * that can post to the main thread is followed by idling the main looper, and waitFor polls for
 * results written on other threads. Maps cannot render, so markers hands the map dialog a
 * recording GoogleMap to see which positions it marks.
 */
package de.talrolor.haveltec.ilockit.screens;

import static org.junit.Assert.assertEquals;
import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.db;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.PicassoProvider;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.TimeCheck;
import de.talrolor.haveltec.ilockit.screens.about.AboutActivity;
import de.talrolor.haveltec.ilockit.screens.about.license.LicenseActivity;
import de.talrolor.haveltec.ilockit.screens.about.license.licensedetails.LicenseDetailActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.help.HelpActivity;
import de.talrolor.haveltec.ilockit.screens.help.support.SupportActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.logbook.LogbookActivity;
import de.talrolor.haveltec.ilockit.screens.map.MapDialogFragment;
import de.talrolor.haveltec.ilockit.screens.send_logs.SendLogsActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddAlarm;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLockstate;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

/**
 * Logbook, map, help, support, about, licences, send logs and the rating and ad dialogs of home,
 * for a stored Plus lock.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The db(...) calls in this class go to the statically imported LockSetUpDriver helper, not to
     * this field; both share the name because methods and fields live apart.
     */
    private LockDatabase db;
    private Lock lock;

    @Before
    public void storeALock() throws Exception {
        // Clearing first makes initializeInstance and getInstance build new objects instead of
        // handing back the previous test's.
        reset();
        SharedPreferencesManager.initializeInstance(app);
        db = LockDatabase.getInstance(app);
        Lock fresh = Lock.initWithDefaults();
        fresh.setName("0012345");
        fresh.setILockITPlus(true);
        fresh.setFirmwareVersion(30);
        // addLock returns the new row id as a long, cast to int for getLockById; reading the lock
        // back gives the stored copy with its assigned id, which the later queries use.
        lock = db(() -> db.lockDao().getLockById((int) db.lockDao().addLock(fresh)));
        // The About and support texts later expect this name, 0012345, and firmware 30.
        StartApplication.setLock(lock);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing again keeps this test's singletons from reaching whatever runs next in the same
        // process.
        reset();
    }

    @Test
    public void logbookShowsRecordedEventsOpensTheMapLogsAndClears() throws Exception {
        record();
        LogbookActivity logbook = start(LogbookActivity.class, null);
        RecyclerView rv = logbook.findViewById(R.id.activity_logbook_rv);
        List<View> rows = rows(rv);
        // Four records from record(); the alarm, stamped last, is row 0, so the list shows the
        // newest first.
        assertEquals(4, rows.size());
        assertTrue(texts(rows.get(0)).startsWith("Alarm"));
        // Row 3 is the oldest record, the closing that carries a position, so its map must show
        // exactly one marker at 52.5, 13.4.
        tap(rows.get(3), R.id.history_list_item_map_iv);
        assertEquals(Collections.singletonList(new LatLng(52.5, 13.4)), markers(logbook, "TAG_MAP"));

        tap(logbook.getWindow().getDecorView(), R.id.activity_logbook_log_on_off_iv);
        // The logging switch is stored off the main thread, so this polls until the stored lock
        // reports logging off.
        waitFor(() -> !db(() -> db.lockDao().getLockById(lock.getId()).isLogginOn()));
        tap(logbook.getWindow().getDecorView(), R.id.activity_logbook_clear_iv);
        tap(dialog(logbook, "TAG_CLEAR_HISTORY").getView(), R.id.dialog_fragment_alert_positive_btn);
        // The adapter is empty right after the confirmation, while the database deletion is
        // awaited separately below.
        assertEquals(0, rv.getAdapter().getItemCount());
        waitFor(() -> db(() -> db.lockstateDao().getLockstatesById(lock.getId()).isEmpty()));
    }

    @Test
    public void mapOfHomeMarksTheLastPosition() {
        // The position is saved before home starts so that its map dialog can read it.
        SharedPreferencesManager.getInstance().saveGPS(52.52, 13.41);
        HomeActivity home = start(HomeActivity.class, null);
        shadowOf(home).clickMenuItem(R.id.menu_home_map);
        idle();
        assertEquals(Collections.singletonList(new LatLng(52.52, 13.41)), markers(home, "TAG_DIALOG_MAP"));
    }

    @Test
    public void ratingDialogAtItsTimeLeadsToTheFeedbackMail() {
        // Three days before now is past the two-day threshold checked below, so home shows the
        // rating dialog when it starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3);
        HomeActivity home = start(HomeActivity.class, null);
        tap(dialog(home, "TAG_RATING").getView(), R.id.dialog_fragment_rating_thumps_down_iv);
        tap(dialog(home, "TAG_RATING").getView(), R.id.dialog_fragment_rating_go_to_support_btn);
        assertTrue(SharedPreferencesManager.getInstance().load("HAS_RATED", false));
        // The intent home started is fed to SupportActivity so that its extras carry over.
        SupportActivity support = start(SupportActivity.class, shadowOf(home).getNextStartedActivity());
        TextView message = support.findViewById(R.id.activity_mail_support_message_et);
        tap(message.getRootView(), R.id.activity_mail_support_submit_btn);
        // A submit with an empty message puts this error on the field; only the second submit
        // below leads to the mail.
        assertEquals(support.getString(R.string.error_maiL_msg_empty), message.getError().toString());
        message.setText("Works well");
        tap(message.getRootView(), R.id.activity_mail_support_submit_btn);
        // The started intent carries the mail intent inside EXTRA_INTENT, so the subject and body
        // are read from that inner intent.
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(support.getString(R.string.feedback_i_lock_it_app), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body lists the lock's name and firmware as set in storeALock.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Schloss ID: 0012345\nFirmware-Version: 30"));
    }

    @Test
    public void adDialogFromTheStartExtras() throws Exception {
        HomeActivity home = start(HomeActivity.class, new Intent().putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true)
                .putExtra("buttonText", "To the shop").putExtra("buttonUrl", "https://shop.example/").putExtra("dialogMessage", "New locks"));
        // texts gives the message, the button text and the close button, one a line in view order.
        assertEquals("New locks\nTo the shop\nClose\n", texts(dialog(home, "TAG_FIREBASE_AD").getView()));
        tap(dialog(home, "TAG_FIREBASE_AD").getView(), R.id.dialog_fragment_firebase_advertisment_btn);
        // The view intent for the button URL is read from the application's list of started
        // activities.
        assertEquals(Uri.parse("https://shop.example/"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void adImageThatDoesNotLoadLeavesTheErrorText() throws Exception {
        // the system creates the manifest's providers at the process start; Picasso takes its context from its own
        ProviderInfo picasso = app.getPackageManager().resolveContentProvider(app.getPackageName() + ".com.squareup.picasso", 0);
        assertNotNull("Picasso's provider in the manifest", picasso);
        // Creating the provider with the resolved ProviderInfo gives Picasso its context before
        // the dialog asks it to load the image.
        Robolectric.buildContentProvider(PicassoProvider.class).create(picasso);
        HomeActivity home = start(HomeActivity.class, new Intent().putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true)
                .putExtra("imageUrl", "http://127.0.0.1:1/ad.png").putExtra("buttonText", "To the shop").putExtra("buttonUrl", "https://shop.example/"));
        View ad = dialog(home, "TAG_FIREBASE_AD").getView();
        // The load fails asynchronously, so this polls until the error text becomes visible.
        waitFor(() -> ad.findViewById(R.id.dialog_fragment_firebase_advertisment_error_tv).getVisibility() == View.VISIBLE);
        // Only the error text and Close remain among the visible texts.
        assertEquals(app.getString(R.string.ad_image_error) + "\nClose\n", texts(ad));
    }

    @Test
    public void helpAboutLicencesAndSendLogs() throws Exception {
        HelpActivity help = start(HelpActivity.class, null);
        // The WebView shadow records the last URL the help screen loaded.
        assertEquals("https://help.example/hc/en-150", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());

        AboutActivity about = start(AboutActivity.class, null);
        assertTrue(texts(about.getWindow().getDecorView()).contains("Version: 3.0.0\nFirmware version: I LOCK IT+ 30\nSerial number: 0012345\n"));
        tap(about.getWindow().getDecorView(), R.id.activity_about_license_credits_btn);
        LicenseActivity licences = start(LicenseActivity.class, shadowOf(about).getNextStartedActivity());
        // Clicking list position 3 must open the detail screen for Picasso.
        shadowOf((ListView) licences.findViewById(R.id.activity_license_lv)).performItemClick(3);
        Activity detail = start(LicenseDetailActivity.class, shadowOf(licences).getNextStartedActivity());
        assertTrue(texts(detail.getWindow().getDecorView()).contains("Picasso\n\nApache License 2.0"));

        File logs = new File(app.getFilesDir(), "logs");
        logs.mkdirs();
        // The logs folder and one file must exist before the send screen starts, so the report has
        // something to pack.
        Files.writeString(new File(logs, "log_1.txt").toPath(), "connect");
        SendLogsActivity send = start(SendLogsActivity.class, null);
        ((TextView) send.findViewById(R.id.activity_send_logs_message_et)).setText("Lock lost");
        tap(send.getWindow().getDecorView(), R.id.activity_send_logs_submit_btn);
        // The mail is started for a result, and the mail intent is wrapped in EXTRA_INTENT.
        Intent mail = shadowOf(send).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://de.talrolor.haveltec.ilockit.provider/logs/log_report.zip", zip.toString());
        // The content URI's last segment, log_report.zip, names the zip inside the same logs
        // folder, and its first entry must be the written file.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(logs, zip.getLastPathSegment())))) {
            assertEquals("log_1.txt", in.getNextEntry().getName());
        }
    }

    //--- rules

    @Test
    public void logbookFiltersHideAndBringBackTheirKind() throws Exception {
        record();
        View screen = start(LogbookActivity.class, null).getWindow().getDecorView();
        RecyclerView rv = screen.findViewById(R.id.activity_logbook_rv);
        tap(screen, R.id.activity_logbook_filter_alarm_iv);
        tap(screen, R.id.activity_logbook_filter_lock_errors_iv);
        // With alarms and lock errors hidden, two of the four recorded rows remain.
        assertEquals(2, rv.getAdapter().getItemCount());
        // an alarm that comes in while alarms are hidden stays hidden; the database sends it from
        // its own thread
        new DbAddAlarm().execute(new Lock.Alarm(lock.getId(), ZonedDateTime.now(ZoneOffset.UTC))).get();
        // The sleep gives the database's own thread time to deliver the change before the main
        // looper runs it.
        Thread.sleep(500);
        idle();
        assertEquals(2, rv.getAdapter().getItemCount());
        tap(screen, R.id.activity_logbook_filter_lock_states_iv);
        tap(screen, R.id.activity_logbook_filter_lock_errors_iv);
        // With lock states hidden and lock errors shown again, the first row's first line must
        // read "Blocked while locking".
        assertEquals("Blocked while locking", texts(rows(rv).get(0)).split("\n")[0]);
        tap(screen, R.id.activity_logbook_filter_alarm_iv);
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void ratingIsDueTwoDaysAfterInstallAndTwoWeeksAfterLater() {
        TimeCheck check = new TimeCheck();
        long now = System.currentTimeMillis();
        // One minute short of two days is not due, exactly two days is due, and an install time of
        // 0 must count as not due.
        assertFalse(check.isMoreThan2DaysAfterInstallDate(now - TimeUnit.DAYS.toMillis(2) + 60000));
        assertTrue(check.isMoreThan2DaysAfterInstallDate(now - TimeUnit.DAYS.toMillis(2)));
        assertFalse(check.isMoreThan2DaysAfterInstallDate(0));
        // The same three cases for the fourteen days after the latest rating.
        assertFalse(check.isMoreThan2WeeksAfterLatestRating(now - TimeUnit.DAYS.toMillis(14) + 60000));
        assertTrue(check.isMoreThan2WeeksAfterLatestRating(now - TimeUnit.DAYS.toMillis(14)));
        assertFalse(check.isMoreThan2WeeksAfterLatestRating(0));
    }

    //--- helpers

    /** As the app records: a closing with its position (LocationService), an opening, a blocked closing, an alarm. */
    private void record() throws Exception {
        // One hour back, with each following record a minute later, keeps their order fixed; each
        // .get() waits for its database task to finish.
        ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC).minusHours(1);
        Lock.Lockstate closed = new Lock.Lockstate(lock.getId(), 1, t);
        closed.setLatitude(52.5);
        closed.setLongitude(13.4);
        new DbAddLockstate().execute(closed).get();
        new DbAddLockstate().execute(new Lock.Lockstate(lock.getId(), 0, t.plusMinutes(1))).get();
        // Only this record takes a fourth argument; the filter test expects a "Blocked while
        // locking" row among these four.
        new DbAddLockstate().execute(new Lock.Lockstate(lock.getId(), 1, t.plusMinutes(2), 0x52)).get();
        new DbAddAlarm().execute(new Lock.Alarm(lock.getId(), t.plusMinutes(3))).get();
    }

    /**
     * Google Maps cannot draw here (no Play services), so MapView never calls back: onMapReady gets
     * a map whose delegate records the markers (the factories' delegates are set as Maps would).
     */
    private static List<LatLng> markers(FragmentActivity activity, String tag) {
        // dialog fails the test unless the tagged map dialog is showing.
        MapDialogFragment map = (MapDialogFragment) dialog(activity, tag);
        List<LatLng> markers = new ArrayList<>();
        // The camera factory's delegate returns its first argument wrapped, so the camera updates
        // the fragment builds get a non-null object.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, m, a) -> ObjectWrapper.wrap(a[0])));
        // The bitmap factory's delegate returns the invoked Method wrapped, likewise giving
        // descriptors a non-null object.
        BitmapDescriptorFactory.zza(proxy(zzi.class, (p, m, a) -> ObjectWrapper.wrap(m)));
        map.onMapReady(
                new GoogleMap(proxy(IGoogleMapDelegate.class, (p, m, a) -> {
                    // Only addMarker calls are recorded; every call to the map delegate returns
                    // null.
                    if (m.getName().equals("addMarker")) {
                        markers.add(((MarkerOptions) a[0]).getPosition());
                    }
                    return null;
                })));
        return markers;
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // A dynamic proxy that implements only this interface, created with its class loader;
        // every call goes to the handler with the proxy, the Method and the arguments.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible; idle then runs work
        // posted on the way.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void tap(View root, int id) {
        // findViewById returns null when the id is not under root, and performClick then throws,
        // failing the test.
        root.findViewById(id).performClick();
        idle();
    }

    /** The shown dialog with this tag. */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message; the fragment must be found and its dialog showing.
        assertTrue(tag, dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }

    /** Each row of the list as the adapter binds it. */
    private static List<View> rows(RecyclerView rv) {
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position, so the rows don't depend on
            // which ones the RecyclerView has laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The shown texts, one a line. */
    public static String texts(View view) {
        // A TextView adds its text and a newline, so a visible button reading Close gives
        // "Close\n"; groups then add their children's texts in order.
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        // A view that is invisible or gone gives "", along with all of its children.
        return view.getVisibility() == View.VISIBLE ? all.toString() : "";
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds, each advancing the main looper 10 ms and sleeping 10 ms of real time
        // so other threads can work, before "timed out" fails the test.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static void idle() {
        // Runs every main-looper task that falls due within the next two seconds of the looper
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Robolectric keeps static fields between tests: the database and the preferences start fresh. */
    private static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{LockDatabase.class, SharedPreferencesManager.class}) {
            // The two classes keep their singleton under different field names.
            Field field = type.getDeclaredField(type == LockDatabase.class ? "sInstance" : "instance");
            field.setAccessible(true);
            // Nulling the static field makes the next getInstance or initializeInstance build a
            // new object.
            field.set(null, null);
        }
    }
}
