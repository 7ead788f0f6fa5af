package de.talrolor.haveltec.ilockit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import de.talrolor.haveltec.ilockit.screens.common.SplashActivity;
import standin.backend.BackendServer;

/**
 * Starts the app as the host would: backend stand-in on loopback, stand-in locks in range,
 * Bluetooth on and the permissions the user grants, then the launcher activity. It follows each
 * started activity, prints its texts and saves a PNG of it under target/screenshots/.
 * Optional -Dstart.clicks=id1,id2=text names views (by resource id, else by shown text, e.g. a tab
 * or menu entry; also in a shown dialog or popup, or in the closed drawer, which is opened first)
 * that a user taps, or types text into, in order. Toasts are printed.
 * Run: mvn test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppRunner {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("server.url", server.url());
        if (System.getProperty("standin.locks") == null) {
            System.setProperty("standin.locks", "nobond");
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName(); // Robolectric leaves it empty; WorkManager runs work only in the main process
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Deque<String> clicks = new ArrayDeque<>(Arrays.asList(System.getProperty("start.clicks", "").split(",")));
        clicks.remove("");
        File dir = new File("target/screenshots");
        dir.mkdirs();

        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        int screen = 0;
        while (next != null && screen < 40) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().visible().get();
            idle();
            show(activity, new File(dir, String.format("%02d-%s.png", ++screen, type.getSimpleName())));
            next = startedBy(app, activity);
            while (next == null && !clicks.isEmpty()) {
                String[] step = clicks.poll().split("=", 2);
                String id = step[0];
                View view = find(activity, id);
                System.out.println((step.length > 1 ? "  type into " : "  tap ") + id + (view == null ? " (not on this screen)" : ""));
                if (view instanceof TextView && step.length > 1) {
                    ((TextView) view).setText(step[1]);
                } else if (view != null) {
                    tap(view);
                    idle();
                    show(activity, new File(dir, String.format("%02d-%s-%s.png", ++screen, type.getSimpleName(), id)));
                    next = startedBy(app, activity);
                }
            }
        }
        server.stop();
    }

    private static ShadowActivity.PermissionsRequest answered;

    /** The host's part: answers permission requests and system screens as a user who allows them. */
    private static Intent startedBy(Application app, Activity activity) {
        while (true) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                System.out.println("  allow " + String.join(", ", request.requestedPermissions));
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                idle();
                continue;
            }
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (intent == null || (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))) {
                return intent;
            }
            System.out.println("  system screen " + intent.getAction() + " " + intent.getData());
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())) {
                shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
            }
            try {
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
            } catch (RuntimeException notForResult) {
                // started without a result
            }
            idle();
        }
    }

    // 3 s of app time; the short sleeps let answers from the backend stand-in arrive.
    private static void idle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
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
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        List<View> roots = overlays(activity);
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View view = shownView(root, id, name);
            if (view != null) {
                return view;
            }
        }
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
        if (!view.performClick()) {
            // no click listener: the finger's touch itself (rows that react to a touch listener)
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
    }

    private static int toastsShown;

    private static void show(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " -> " + png.getPath());
        printTexts(decor);
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Toast toast = toasts.get(toastsShown);
            System.out.println("  toast:" + (toast.getView() == null ? " " + ShadowToast.getTextOfLatestToast() : ""));
            if (toast.getView() != null) {
                printTexts(toast.getView());
            }
        }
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
        boolean named = id != 0 ? view.getId() == id : view instanceof TextView && ((TextView) view).getText().toString().equals(text);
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
