package de.talrolor.haveltec.ilockit.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLockstate;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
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
 * Logbook, map, help, support, about, licences, send logs and the rating and ad dialogs of home.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Lock lock;

    @Before
    public void setUp() throws Exception {
        reset();
        SharedPreferencesManager.initializeInstance(app);
        Lock fresh = Lock.initWithDefaults();
        fresh.setName("0012345");
        fresh.setMacAddress("DA:7A:10:C4:00:10");
        fresh.setLockId("7");
        fresh.setPersCode("032110");
        fresh.setILockITPlus(true);
        fresh.setFirmwareVersion(30);
        lock = new DbAddLock(new DbAddLock.DatabaseListener() {
            public void onCompleted(Lock stored) { }
            public void onCancelled() { }
        }).execute(fresh).get(5, TimeUnit.SECONDS);
        StartApplication.setLock(lock);
    }

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void logbookShowsRecordedEventsOpensTheMapLogsAndClears() throws Exception {
        record();
        LogbookActivity activity = Robolectric.buildActivity(LogbookActivity.class).setup().get();
        idle();
        RecyclerView rv = activity.findViewById(R.id.activity_logbook_rv);
        List<View> rows = rows(rv);
        assertEquals(4, rows.size());
        assertTrue(texts(rows.get(0)).startsWith("Alarm"));
        rows.get(3).findViewById(R.id.history_list_item_map_iv).performClick();
        idle();
        assertEquals(Arrays.asList(new LatLng(52.5, 13.4)), markers((MapDialogFragment) dialog(activity, "TAG_MAP")));

        activity.findViewById(R.id.activity_logbook_log_on_off_iv).performClick();
        waitFor(() -> !db(() -> LockDatabase.getInstance(app).lockDao().getLockById(lock.getId())).isLogginOn());

        activity.findViewById(R.id.activity_logbook_clear_iv).performClick();
        idle();
        dialog(activity, "TAG_CLEAR_HISTORY").getDialog().findViewById(R.id.dialog_fragment_alert_positive_btn).performClick();
        assertEquals(0, rv.getAdapter().getItemCount());
        waitFor(() -> db(() -> LockDatabase.getInstance(app).lockstateDao().getLockstatesById(lock.getId())).isEmpty());
    }

    @Test
    public void mapOfHomeMarksTheLastPosition() throws Exception {
        SharedPreferencesManager.getInstance().saveGPS(52.52, 13.41);
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_home_map);
        idle();
        assertEquals(Arrays.asList(new LatLng(52.52, 13.41)), markers((MapDialogFragment) dialog(home, "TAG_DIALOG_MAP")));
    }

    @Test
    public void helpLoadsTheGivenOrTheLanguagesPage() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("https://help.example/hc/en-150", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        help = Robolectric.buildActivity(HelpActivity.class, new Intent().putExtra("LINK_ID", "https://help.example/hc/de/x")).setup().get();
        assertEquals("https://help.example/hc/de/x", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void ratingDialogAtItsTimeThenLaterThenFeedbackMail() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3);
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        dialog(home, "TAG_RATING").getDialog().findViewById(R.id.dialog_fragment_rating_later_btn).performClick();
        assertTrue(SharedPreferencesManager.getInstance().load("LAST_RATING_CHECK", 0L) > 0);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("TAG_RATING"));

        SharedPreferencesManager.getInstance().save("LAST_RATING_CHECK", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        View rating = dialog(home, "TAG_RATING").getDialog().getWindow().getDecorView();
        rating.findViewById(R.id.dialog_fragment_rating_thumps_down_iv).performClick();
        rating.findViewById(R.id.dialog_fragment_rating_go_to_support_btn).performClick();
        Activity support = Robolectric.buildActivity(SupportActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        support.findViewById(R.id.activity_mail_support_submit_btn).performClick();
        assertEquals(support.getString(R.string.error_maiL_msg_empty), ((TextView) support.findViewById(R.id.activity_mail_support_message_et)).getError().toString());
        ((TextView) support.findViewById(R.id.activity_mail_support_message_et)).setText("Works well");
        support.findViewById(R.id.activity_mail_support_submit_btn).performClick();
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(support.getString(R.string.feedback_i_lock_it_app), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Schloss ID: 0012345\nFirmware-Version: 30"));
        assertTrue(SharedPreferencesManager.getInstance().load("HAS_RATED", false));
    }

    @Test
    public void adDialogFromTheStartExtras() {
        Intent start = new Intent(app, HomeActivity.class).putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true)
                .putExtra("buttonText", "To the shop").putExtra("buttonUrl", "https://shop.example/").putExtra("dialogMessage", "New locks");
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
        idle();
        View ad = dialog(home, "TAG_FIREBASE_AD").getDialog().getWindow().getDecorView();
        assertEquals("New locks\nTo the shop\nClose\n", texts(ad));
        ad.findViewById(R.id.dialog_fragment_firebase_advertisment_btn).performClick();
        assertEquals(Uri.parse("https://shop.example/"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void aboutShowsVersionsAndLicencesTheirDetail() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(texts(about.getWindow().getDecorView()).contains("Version: 3.0.0\nFirmware version: I LOCK IT+ 30\nSerial number: 0012345\n"));
        about.findViewById(R.id.activity_about_license_credits_btn).performClick();
        Activity licences = Robolectric.buildActivity(LicenseActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        shadowOf((android.widget.ListView) licences.findViewById(R.id.activity_license_lv)).performItemClick(3);
        Activity detail = Robolectric.buildActivity(LicenseDetailActivity.class, shadowOf(licences).getNextStartedActivity()).setup().get();
        assertTrue(texts(detail.getWindow().getDecorView()).contains("Picasso\n\nApache License 2.0"));
    }

    @Test
    public void sendLogsAttachesTheZippedLogsThroughTheFileProvider() throws Exception {
        File logs = new File(app.getFilesDir(), "logs");
        logs.mkdirs();
        Files.writeString(new File(logs, "log_1.txt").toPath(), "connect");
        Activity send = Robolectric.buildActivity(SendLogsActivity.class).setup().get();
        ((TextView) send.findViewById(R.id.activity_send_logs_message_et)).setText("Lock lost");
        send.findViewById(R.id.activity_send_logs_submit_btn).performClick();
        Intent mail = shadowOf(send).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://de.talrolor.haveltec.ilockit.provider/logs/log_report.zip", zip.toString());
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(logs, zip.getLastPathSegment())))) {
            assertEquals("log_1.txt", in.getNextEntry().getName());
        }
    }

    //--- rules

    @Test
    public void logbookFiltersHideAndBringBackTheirKind() throws Exception {
        record();
        LogbookActivity activity = Robolectric.buildActivity(LogbookActivity.class).setup().get();
        idle();
        RecyclerView rv = activity.findViewById(R.id.activity_logbook_rv);
        activity.findViewById(R.id.activity_logbook_filter_alarm_iv).performClick();
        activity.findViewById(R.id.activity_logbook_filter_lock_errors_iv).performClick();
        assertEquals(2, rv.getAdapter().getItemCount());
        activity.findViewById(R.id.activity_logbook_filter_lock_states_iv).performClick();
        assertEquals(0, rv.getAdapter().getItemCount());
        activity.findViewById(R.id.activity_logbook_filter_lock_errors_iv).performClick();
        assertEquals("Blocked while locking", texts(rows(rv).get(0)).split("\n")[0]);
        activity.findViewById(R.id.activity_logbook_filter_alarm_iv).performClick();
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void ratingIsDueTwoDaysAfterInstallAndTwoWeeksAfterLater() {
        TimeCheck check = new TimeCheck();
        long now = System.currentTimeMillis();
        assertFalse(check.isMoreThan2DaysAfterInstallDate(now - TimeUnit.DAYS.toMillis(2) + 60000));
        assertTrue(check.isMoreThan2DaysAfterInstallDate(now - TimeUnit.DAYS.toMillis(2)));
        assertFalse(check.isMoreThan2DaysAfterInstallDate(0));
        assertFalse(check.isMoreThan2WeeksAfterLatestRating(now - TimeUnit.DAYS.toMillis(14) + 60000));
        assertTrue(check.isMoreThan2WeeksAfterLatestRating(now - TimeUnit.DAYS.toMillis(14)));
        assertFalse(check.isMoreThan2WeeksAfterLatestRating(0));
    }

    //--- helpers

    /** What the app records: a closing with its position (LocationService), an opening, a blocked closing, an alarm. */
    private void record() throws Exception {
        ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC).minusHours(1);
        Lock.Lockstate closed = new Lock.Lockstate(lock.getId(), 1, t);
        closed.setLatitude(52.5);
        closed.setLongitude(13.4);
        new DbAddLockstate().execute(closed).get();
        new DbAddLockstate().execute(new Lock.Lockstate(lock.getId(), 0, t.plusMinutes(1))).get();
        new DbAddLockstate().execute(new Lock.Lockstate(lock.getId(), 1, t.plusMinutes(2), 0x52)).get();
        new DbAddAlarm().execute(new Lock.Alarm(lock.getId(), t.plusMinutes(3))).get();
    }

    /**
     * Google Maps cannot draw here (no Play services): MapView keeps the callback. The test hands
     * onMapReady a map whose delegate records the markers; the factories get plain delegates.
     */
    static List<LatLng> markers(MapDialogFragment fragment) {
        List<LatLng> markers = new ArrayList<>();
        ClassLoader loader = OtherScreensTest.class.getClassLoader();
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(loader,
                new Class<?>[]{ICameraUpdateFactoryDelegate.class}, (p, m, a) -> ObjectWrapper.wrap(a[0])));
        BitmapDescriptorFactory.zza((zzi) Proxy.newProxyInstance(loader, new Class<?>[]{zzi.class}, (p, m, a) -> ObjectWrapper.wrap(m)));
        fragment.onMapReady(new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(loader, new Class<?>[]{IGoogleMapDelegate.class},
                (p, m, a) -> {
                    if (m.getName().equals("addMarker")) {
                        markers.add(((MarkerOptions) a[0]).getPosition());
                    }
                    return null;
                })));
        return markers;
    }

    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }

    /** Each row of the list as the adapter binds it. */
    static List<View> rows(RecyclerView rv) {
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    public static <T> T db(Callable<T> query) throws Exception {
        return Executors.newSingleThreadExecutor().submit(query).get(5, TimeUnit.SECONDS);
    }

    public interface Check {
        boolean done() throws Exception;
    }

    public static void waitFor(Check check) throws Exception {
        for (int i = 0; !check.done(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Robolectric keeps static fields between tests: the database and the preferences start fresh. */
    static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{LockDatabase.class, SharedPreferencesManager.class}) {
            Field field = type.getDeclaredField(type == LockDatabase.class ? "sInstance" : "instance");
            field.setAccessible(true);
            if (field.get(null) instanceof LockDatabase) {
                ((LockDatabase) field.get(null)).close();
            }
            field.set(null, null);
        }
    }
}
