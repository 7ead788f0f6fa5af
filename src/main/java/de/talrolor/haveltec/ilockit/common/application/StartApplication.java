/*
 * Sets up global state when the process starts and starts the Bluetooth LE service. It then holds
 * the app-wide model (settings, key fob, lock, user, BLE device, session cookie) in static fields
 * that other code reads and replaces through static getters and setters. onCreate has to run
 * before any of them are used: it stores the application context, initialises preferences and the
 * date library, fills the model with defaults, restores a saved user and cookie, and may start
 * nickname migration. It also forwards process foreground and background events to registered
 * listeners, and turns an uncaught exception into a send-log screen before exiting.
 */
package de.talrolor.haveltec.ilockit.common.application;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.cyritro.sweetblue.BleDevice;
import com.jakewharton.threetenabp.AndroidThreeTen;

import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.dependencyinjection.CompositionRoot;
import de.talrolor.haveltec.ilockit.network.UseCaseNicknameMigration;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.HashSet;
import java.util.Set;

public class StartApplication extends Application implements LifecycleObserver {
    /**
     * Filled from preferences in onCreate; stays null when no cookie is stored.
     */
    private static String cookie = null;
    /**
     * Set as a side effect of getVersionName, which onCreate calls.
     */
    private static String appVersion;
    private final static String LOG_TAG = StartApplication.class.getSimpleName();
    private static Settings settings;
    private static KeyFob keyFob;
    private static Lock lock;
    private static User user;
    private static BleDevice bleDevice;
    private static Context context;
    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * Both load flags are written only through the static setters below and start as false on each
     * process start.
     */
    private static boolean isLoadDataModelTried = false;
    private static boolean isLoadDataModelWasSuccess = false;

    private CompositionRoot compositionRoot;

    public interface LifecycleListener {
        void onAppBackgrounded();
        void onAppForegrounded();
    }
    /**
     * Instance field, unlike the model fields, so a caller needs the StartApplication object to
     * register a lifecycle listener.
     */
    private Set<LifecycleListener> lifecycleListeners = new HashSet<>();
    /**
     * Holds at most one listener; registering replaces any previous one.
     */
    private static ServiceLoadedModelListener serviceLoadedModelListener;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "STARTING APP!");

        // a crash opens the send-log screen (SendLogsActivity answers SEND_LOG)
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);

        // inject compositionRoot
        compositionRoot = new CompositionRoot();

        // Stored statically so getAppContext works from code that has no Context; it is null until
        // this line runs.
        context = getApplicationContext();

        // The ThreeTen backport has to load its time-zone data before any of its date or time
        // classes are used.
        AndroidThreeTen.init(context);

        // Observing the process lifecycle makes the ON_START and ON_STOP methods below fire when
        // the app as a whole enters or leaves the foreground, not once per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(StartApplication.this);

        // Has to come before getInstance and before every preference read or write that follows.
        SharedPreferencesManager.initializeInstance(getApplicationContext());
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        //setting app version name
        sharedPreferencesManager.save("APP_VERSION", getVersionName());

        // The model starts from defaults; a saved user replaces the default user further down.
        settings = Settings.initWithDefaults();
        keyFob = KeyFob.initWithDefaults();
        lock = Lock.initWithDefaults();
        user = User.initWithDefaults();

        // The lock starts with a battery level of -1 before any reading has been stored.
        lock.setBatteryLevel(-1);



        //start service
        startLEService();

        // 0 is both the default for a missing key and the "no user" marker. For example, a stored
        // id of 42 builds a User from 42, the saved mail (or null) and the dev flag (false if
        // absent); otherwise the default user stays.
        if(sharedPreferencesManager.load("USER_ID", 0L) != 0L){
            user = new User(sharedPreferencesManager.load("USER_ID", 0L),
                    sharedPreferencesManager.load("USER_MAIL", null),
                    sharedPreferencesManager.load("DEV_USER", false));
        }

        String _cookie = sharedPreferencesManager.load("COOKIE", null);
        // With a stored cookie the session is restored, and nickname migration starts unless the
        // done flag is already true.
        if(_cookie != null){
            setCookie(_cookie);
            if(!sharedPreferencesManager.load("IS_LABEL_MIGRATION_DONE", false)){
                Log.d(LOG_TAG ,"onCreate: label migration did not occurred yet!");
                UseCaseNicknameMigration nicknameMigration = new UseCaseNicknameMigration();
                nicknameMigration.migrateNicknames();
            }
        } else {
            // no stored cookie: nothing to migrate
            sharedPreferencesManager.save("IS_LABEL_MIGRATION_DONE",true);
        }

        // Only logs whether each location permission is granted; nothing is requested here.
        Log.i(LOG_TAG, "onCreate: ACCESS_BACKGROUND_LOCATION permission granted="+(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_BACKGROUND_LOCATION)==PackageManager.PERMISSION_GRANTED));
        Log.i(LOG_TAG, "onCreate: ACCESS_COARSE_LOCATION permission granted="+(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED));
        Log.i(LOG_TAG, "onCreate: ACCESS_FINE_LOCATION permission granted="+(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED));

    }

    /**
     * On newer Android versions, startService throws IllegalStateException when the app may not
     * start a background service; the catch prints it and the app keeps running without the
     * service.
     */
    private void startLEService(){
        Intent serviceIntent = new Intent(getAppContext(), LEService.class);
        try{
            startService(serviceIntent);
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    private boolean isUIThread(){
        // Compares the main looper's thread with the calling thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    // Report error and stop app
    private void handleUncaughtException(Thread thread, Throwable ex){
        Log.d(LOG_TAG, "handleUncaughtException: ");
        ex.printStackTrace();

        // Starting the log activity always happens on the main thread: directly when the crash is
        // already there, otherwise by posting to the main looper.
        if(isUIThread()){
            invokeLogActivity();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    invokeLogActivity();
                }
            });
        }
    }

    private void invokeLogActivity(){
        Intent intent = new Intent();
        intent.setAction("de.talrolor.haveltec.SEND_LOG");
        // NEW_TASK is required because the request comes from the Application context, which has
        // no activity task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Ends the process with status 1 right after requesting the log screen.
        System.exit(1);
    }

    /**
     * Reads versionName from the PackageManager, caches it in appVersion for getAppVersion, and
     * returns it for the preference save in onCreate.
     */
    private String getVersionName(){
        String versionName;
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        appVersion = packageInfo.versionName;

        versionName = packageInfo.versionName;

        return versionName;
    }

    /**
     * Resets settings, key fob and lock to their defaults and clears the BLE device; the user and
     * cookie keep their current values.
     */
    public static void initDefault(){
        setSettings(Settings.initWithDefaults());
        setKeyFob(KeyFob.initWithDefaults());
        setLock(Lock.initWithDefaults());
        setDevice(null);
    }

    public static void registerListener(ServiceLoadedModelListener _serviceLoadedModelListener) {
        StartApplication.serviceLoadedModelListener = _serviceLoadedModelListener;
    }

    public static void unregisterListener(ServiceLoadedModelListener _serviceLoadedModelListener) {
        StartApplication.serviceLoadedModelListener = null;
    }

    /**
     * Returns null before onCreate has run.
     */
    public static Context getAppContext(){
        return context;
    }

    public static Lock getLock() {
        return lock;
    }

    public static void setLock(Lock _lock) {
        lock = _lock;
    }

    public static KeyFob getKeyFob() {
        return keyFob;
    }

    public static void setKeyFob(KeyFob _keyFob) {
        keyFob = _keyFob;
    }

    public static Settings getSettings() {
        return settings;
    }

    public static void setSettings(Settings _settings) {
        settings = _settings;
    }

    public static BleDevice getDevice() {
        return bleDevice;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setDevice(BleDevice _bleDevice) {
        Log.d(LOG_TAG, "setDevice: " + _bleDevice);
        bleDevice = _bleDevice;
    }

    public static String getCookie() {
        return cookie;
    }

    public static void setCookie(String _cookie) {
        cookie = _cookie;
    }

    /**
     * Returns the default user, the one restored from preferences in onCreate, or whatever setUser
     * last stored.
     */
    public static User getUser_2() {
        return user;
    }

    public static void setUser(User _user) {
        user = _user;
    }

    public static void setIsLoadDataModelTried(boolean isDataInitByServiceOnStart) {
        StartApplication.isLoadDataModelTried = isDataInitByServiceOnStart;
    }

    public static boolean isLoadDataModelTriedOnStart() {
        return isLoadDataModelTried;
    }

    public static boolean isLoadDataModelWasSuccess() {
        return isLoadDataModelWasSuccess;
    }

    public static void setIsLoadDataModelWasSuccess(boolean isLoadDataModelWasSuccess) {
        StartApplication.isLoadDataModelWasSuccess = isLoadDataModelWasSuccess;
    }

    public static ServiceLoadedModelListener getServiceLoadedModelListener() {
        return serviceLoadedModelListener;
    }

    /**
     * firstInstallTime is in milliseconds since the epoch; 0 comes back when the package lookup
     * fails.
     */
    public static long getInstallDate(){
        try {
            return StartApplication.getAppContext().getPackageManager().getPackageInfo(StartApplication.getAppContext().getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(LOG_TAG, "LOW MEMORY");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(LOG_TAG, "onTrimMemory:");

        // At every trim level this clears the IS_BACKGROUND_SCAN_RUNNING preference, so afterwards
        // no background scan is recorded as running.
        sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", false);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(LOG_TAG, "onTerminate: ");
    }

    /**
     * Runs when the process lifecycle reaches ON_STOP and calls onAppBackgrounded on each
     * listener. The live set is iterated, so a listener must not register or unregister during the
     * callback or the HashSet iterator throws.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        for (LifecycleListener listener: lifecycleListeners) {
            listener.onAppBackgrounded();
        }
    }

    /**
     * Runs when the process lifecycle reaches ON_START, when the app comes to the foreground, and
     * notifies the listeners in the same way as onAppBackgrounded.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        for (LifecycleListener listener: lifecycleListeners) {
            listener.onAppForegrounded();
        }
    }

    public void registerListener(LifecycleListener lifecycleListener) {
        // Adding a listener that is already registered leaves the set unchanged.
        lifecycleListeners.add(lifecycleListener);
    }

    public void unregisterListener(LifecycleListener lifecycleListener) {
        lifecycleListeners.remove(lifecycleListener);
    }

    // return app compositionRoot
    public CompositionRoot getCompositionRoot() {
        return compositionRoot;
    }

    public interface ServiceLoadedModelListener{
        void onModelLoadedCompleted(boolean isLoaded);
    }


}
