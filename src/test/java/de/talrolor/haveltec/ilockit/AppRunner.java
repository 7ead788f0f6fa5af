package de.talrolor.haveltec.ilockit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.talrolor.haveltec.ilockit.screens.common.SplashActivity;
import standin.backend.BackendServer;
import standin.lock.Peripheral;
import standin.lock.StandInLocks;

/**
 * Starts the app as the host would: backend stand-in on loopback, stand-in locks in range,
 * Bluetooth on, the manifest's content providers, the app's raw sounds known to the media player
 * and the permissions the user grants, then the launcher activity. It does Android's part for the
 * app's screens (a back stack: the left screen is paused and stopped, a finished one destroyed and
 * the one below brought back) and services (created at their first start, each start handed to
 * onStartCommand, destroyed on stopService or stopSelf). It prints each screen's texts, each service
 * start and each notification, and saves a PNG of each screen under target/screenshots/.
 * Optional -Dstart.clicks=step1,step2 are a user's and the world's steps, in order: a view (by
 * resource id, else by shown text, e.g. a tab or menu entry; also in a shown dialog or popup, or in
 * the closed drawer, which is opened first) that a user taps, id=text to type into it, back (closes
 * a shown dialog or popup first), lock:method (a public method of each stand-in lock in range, e.g.
 * lock:pressButton, lock:triggerAlarm, lock:move, lock:dropConnection), gps:latitude:longitude (three
 * GPS fixes 5 s apart), wait:seconds and message:key=value&key=value (a tap on a message's
 * notification, which opens the launcher activity with the message's data). Toasts are printed.
 * Run: mvn test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppRunner {

    private static final File dir = new File("target/screenshots");
    private static Application app;
    private static int screen;
    /** The app's screens, the shown one first. */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** The app's running services and the last start id each got, by class name. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, Integer> startIds = new HashMap<>();
    private static final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the app reads the resulting URL from the
        // server.url property.
        BackendServer server = BackendServer.start(0);
        System.setProperty("server.url", server.url());
        // A value given on the command line is kept.
        if (System.getProperty("standin.locks") == null) {
            System.setProperty("standin.locks", "nobond");
        }
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName(); // Robolectric leaves it empty; WorkManager runs work only in the main process
        // Providers are created before the first activity, as at process start, so their onCreate
        // setup runs first.
        createProviders(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Without registered media info the media player rejects this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.annoying_alarm_clock),
                new ShadowMediaPlayer.MediaInfo());
        dir.mkdirs();

        app.startActivity(launcher());
        follow();
        // An empty property splits to one empty step, which is skipped. follow runs only after
        // steps that report something happened.
        for (String step : System.getProperty("start.clicks", "").split(",")) {
            if (!step.isEmpty() && step(step)) {
                follow();
            }
        }
        server.stop();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Creates each content provider of the manifest, as the system does when the app's process starts. */
    private static void createProviders(Application app) throws Exception {
        int flags = PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA;
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), flags).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** A user's or the world's step; false where its view is not on the screen. */
    private static boolean step(String step) throws Exception {
        // gps:52.5:13.4 splits to gps, 52.5 and 13.4. message rebuilds its data from the substring
        // because values may contain ':'.
        String[] words = step.split(":");
        Activity activity = screens.isEmpty() ? null : screens.peek().get();
        System.out.println("  " + step);
        switch (words[0]) {
            case "back":
                back(activity);
                break;
            case "wait":
                // Seconds to tenths: wait:2 passes 20 tenths, which is 2 s.
                pass(Integer.parseInt(words[1]) * 10);
                break;
            case "gps":
                // Wall-clock time and SystemClock elapsed time, which idleFor advances, make each
                // of the three fixes look current.
                for (int i = 0; i < 3; i++) {
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(words[1]));
                    fix.setLongitude(Double.parseDouble(words[2]));
                    fix.setAccuracy(5);
                    fix.setTime(System.currentTimeMillis());
                    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                    pass(50);
                }
                break;
            case "message":
                // the tap on a message's notification: the launcher screen with the message's data
                Intent launch = launcher();
                // message:a=1&b=x=y gives extras a=1 and b=x=y. Each pair needs an '='.
                for (String extra : step.substring(words[0].length() + 1).split("&")) {
                    String[] pair = extra.split("=", 2);
                    launch.putExtra(pair[0], pair[1]);
                }
                app.startActivity(launch);
                // Returns before idle and the screenshot; follow takes the started launcher.
                return true;
            case "lock":
                for (Peripheral lock : StandInLocks.inRange()) {
                    // The method must be public and take no arguments. With no lock in range,
                    // nothing happens.
                    lock.getClass().getMethod(words[1]).invoke(lock);
                }
                break;
            default:
                String[] typed = step.split("=", 2);
                View view = activity == null ? null : find(activity, typed[0]);
                if (view == null) {
                    System.out.println("  (not on this screen)");
                    return false;
                } else if (view instanceof TextView && typed.length > 1) {
                    ((TextView) view).setText(typed[1]);
                    // Typing alone gives no idle, screenshot or follow.
                    return false;
                }
                tap(view);
        }
        idle();
        // Only taken when the same screen is still shown. A newly started screen gets its own
        // picture from launch.
        if (!screens.isEmpty() && screens.peek().get() == activity && !activity.isFinishing()) {
            show(activity, "-" + step.replace(':', '_'));
        }
        return true;
    }

    private static void back(Activity activity) {
        List<View> tops = activity == null ? Collections.emptyList() : overlays(activity);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A popup goes first, then a dialog, then the screen; only windows that belong to this
        // screen count.
        if (popup != null && tops.contains(popup.getContentView().getRootView())) {
            popup.dismiss();
        } else if (dialog != null && tops.contains(dialog.getWindow().getDecorView())) {
            dialog.onBackPressed();
        } else if (activity != null) {
            activity.onBackPressed();
        }
    }

    /** Does the host's part until the app rests: answers, started and finished screens. */
    private static void follow() throws Exception {
        // At most 40 rounds, so screens that keep starting each other cannot loop forever.
        for (int round = 0; round < 40 && answer(); round++) {
            idle();
        }
    }

    private static ShadowActivity.PermissionsRequest answered;

    /**
     * One part of the host's: answers a permission request or a system screen as a user who
     * allows it, shows a started screen or closes a finished one. False when there is none.
     */
    private static boolean answer() throws Exception {
        Activity activity = screens.isEmpty() ? null : screens.peek().get();
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        // The same request object is returned until a new one is made, so it is remembered to
        // answer it once.
        if (request != null && request != answered) {
            answered = request;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // All zeros means PERMISSION_GRANTED for every permission.
            int[] granted = new int[request.requestedPermissions.length];
            System.out.println("  allow " + String.join(", ", request.requestedPermissions));
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            return true;
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        ResolveInfo ours = intent == null ? null : app.getPackageManager().resolveActivity(intent, 0);
        // An intent that resolves to no activity, or to another package's activity, is handled as
        // a system screen.
        if (ours != null && ours.activityInfo.packageName.equals(app.getPackageName())) {
            launch(intent, ours.activityInfo);
            return true;
        } else if (intent != null) {
            System.out.println("  system screen " + intent.getAction() + " " + intent.getData());
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())) {
                shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
            }
            try {
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
            } catch (RuntimeException notForResult) {
                // started without a result
            }
            return true;
        }
        // Closes one finished screen per call; follow calls again for the next.
        for (ActivityController<? extends Activity> finished : screens) {
            if (finished.get().isFinishing()) {
                close(finished);
                return true;
            }
        }
        return false;
    }

    /** Starts a screen over the shown one, or hands a single-top screen its new intent. */
    private static void launch(Intent intent, ActivityInfo info) throws Exception {
        // The shown screen, or null at the first launch.
        ActivityController<? extends Activity> below = screens.peek();
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // The top screen is reused only for the same class and without CLEAR_TASK.
        if (below != null && singleTop && !clearTask && below.get().getClass().getName().equals(info.name)) {
            below.pause().newIntent(intent).resume();
            idle();
            show(below.get(), "");
            return;
        }
        if (below != null) {
            below.pause();
        }
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        // The new screen is resumed before the one below it is stopped, in Android's order.
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(type, intent).setup().visible();
        // Iterates over a copy because screens are removed inside the loop.
        for (ActivityController<? extends Activity> left : new ArrayList<>(screens)) {
            if (left == below) {
                left.stop();
            }
            // CLEAR_TASK destroys every earlier screen; otherwise only those already finishing are
            // destroyed.
            if (clearTask || left.get().isFinishing()) {
                screens.remove(left);
                left.destroy();
            }
        }
        screens.push(shown);
        idle();
        show(shown.get(), "");
    }

    /** Destroys a finished screen; the one below a shown one comes back. */
    private static void close(ActivityController<? extends Activity> finished) throws Exception {
        // Android's order on return: pause the finished screen, restart and resume the one below,
        // then stop and destroy the finished one.
        boolean shown = finished == screens.peek();
        screens.remove(finished);
        if (shown) {
            finished.pause();
            if (!screens.isEmpty()) {
                screens.peek().restart().resume();
            }
            finished.stop();
        }
        finished.destroy();
        idle();
        if (shown && !screens.isEmpty()) {
            show(screens.peek().get(), "");
        }
    }

    // 3 s of app time
    private static void idle() {
        // 30 tenths is 3 s.
        pass(30);
    }

    /**
     * Lets tenths of a second of app time pass, doing the system's part each tenth: the app's
     * services and its notifications. The short sleeps let answers from the backend stand-in arrive.
     */
    private static void pass(int tenths) {
        for (int i = 0; i < tenths; i++) {
            // Each tenth advances the main looper by 100 ms, so delayed posts run at their due
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runServices();
            for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                if (notified.add(posted.getNotification())) {
                    Bundle extras = posted.getNotification().extras;
                    System.out.println("  notification " + posted.getId() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            try {
                // 20 ms of real time per tenth, so idle() takes at least 0.6 s.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops, creates and starts the app's services as the app asked. */
    private static void runServices() {
        Intent intent;
        // Stops are applied before the starts queued in the same tenth.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (intent.getComponent() != null) {
                destroy(intent.getComponent().getClassName());
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
            // An intent that resolves to no declared service is dropped.
            if (resolved == null) {
                continue;
            }
            String name = resolved.serviceInfo.name;
            try {
                if (!services.containsKey(name)) {
                    // A service is created only at its first start; later starts go to
                    // onStartCommand of the same instance.
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            System.out.println("  start " + name.substring(name.lastIndexOf('.') + 1) + (intent.getAction() == null ? "" : " " + intent.getAction()));
            // Start ids count 1, 2, 3… per service and restart at 1 after the service is
            // destroyed.
            services.get(name).withIntent(intent).startCommand(0, startIds.merge(name, 1, Integer::sum));
        }
        for (Map.Entry<String, ServiceController<? extends Service>> running : new ArrayList<>(services.entrySet())) {
            ShadowService shadow = shadowOf(running.getValue().get());
            // stopSelf() records id 0 and always stops the service. stopSelf(id) stops it only
            // when id is the latest start id, as on a device.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startIds.get(running.getKey()))) {
                destroy(running.getKey());
            }
        }
    }

    private static void destroy(String service) {
        ServiceController<? extends Service> running = services.remove(service);
        startIds.remove(service);
        if (running != null) {
            System.out.println("  stop " + service.substring(service.lastIndexOf('.') + 1));
            running.destroy();
        }
    }

    /** Windows of this screen over it: a shown dialog and a shown popup (menu). */
    private static List<View> overlays(Activity activity) {
        List<View> tops = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            tops.add(dialog.getWindow().getDecorView());
        }
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            tops.add(popup.getContentView().getRootView());
        }
        // Drops windows whose context unwraps to another activity, so dialogs of screens below are
        // ignored.
        tops.removeIf(top -> {
            Context context = top.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            return context != activity;
        });
        return tops;
    }

    private static View find(Activity activity, String name) {
        // 0 when no such id exists; the view is then matched by its shown text.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // Windows over the screen are searched first, so a dialog's view wins over one behind it.
        List<View> roots = overlays(activity);
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View view = shownView(root, id, name);
            if (view != null) {
                return view;
            }
        }
        // Walks up from the view even when it is not shown. A child of a DrawerLayout with a
        // gravity is a drawer pane, which is opened without animation.
        for (View v = id == 0 ? null : activity.findViewById(id); v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) v.getLayoutParams()).gravity != 0) {
                System.out.println("  open drawer");
                ((DrawerLayout) v.getParent()).openDrawer(v, false);
                idle();
                return shownView(activity.getWindow().getDecorView(), id, name);
            }
        }
        return null;
    }

    /** Taps as a finger does: the nearest clickable view, or the list row. */
    private static void tap(View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            // Inside a list the row's item click fires, not the inner view's own click.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        // Reached only when no ancestor is clickable.
        if (!view.performClick()) {
            // no click listener: the finger's touch itself (rows that react to a touch listener)
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
    }

    private static int toastsShown;

    /** Prints the screen's texts and saves it as NN-Screen(-step).png. */
    private static void show(Activity activity, String step) throws Exception {
        // For example, the fifth picture after lock:pressButton on the splash screen is
        // 05-SplashActivity-lock_pressButton.png.
        File png = new File(dir, String.format("%02d-%s%s.png", ++screen, activity.getClass().getSimpleName(), step));
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " -> " + png.getPath());
        printTexts(decor);
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        // The counter outlives screens, so each toast is printed once.
        for (; toastsShown < toasts.size(); toastsShown++) {
            Toast toast = toasts.get(toastsShown);
            System.out.println("  toast:" + (toast.getView() == null ? " " + ShadowToast.getTextOfLatestToast() : ""));
            if (toast.getView() != null) {
                printTexts(toast.getView());
            }
        }
        // A screen not yet laid out has zero size; no picture is saved, because a bitmap needs a
        // positive size.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            for (View top : overlays(activity)) {
                System.out.println("  over it:");
                printTexts(top);
                int[] at = new int[2];
                top.getLocationOnScreen(at);
                if (ShadowDialog.getLatestDialog() != null && top == ShadowDialog.getLatestDialog().getWindow().getDecorView()) {
                    // a dialog window sits in the middle of the screen
                    at = new int[]{(decor.getWidth() - top.getWidth()) / 2, (decor.getHeight() - top.getHeight()) / 2};
                }
                canvas.translate(at[0], at[1]);
                top.draw(canvas);
                canvas.translate(-at[0], -at[1]);
            }
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** The view with this id (or shown text) that lies on the screen (pager pages beside it do not). */
    private static View shownView(View view, int id, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // With no id, a view matches when it is a TextView whose whole text equals the name
        // exactly.
        boolean named = id != 0 ? view.getId() == id : view instanceof TextView && ((TextView) view).getText().toString().equals(text);
        // At w411dp and xxhdpi the root is 1233 px wide, so a pager page starting at x = 1233 does
        // not count.
        if (named && at[0] >= 0 && at[0] < view.getRootView().getWidth()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownView(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
