/*
 * Records a lock state change together with the phone's position while running as a foreground
 * service. onStartCommand rebuilds a Lockstate from the intent extras, and setUp asks
 * MyLocationManager for high-accuracy updates and posts a 47-second timeout on a Handler. The
 * third location callback stores the result: the lockstate when logging is on, the GPS value in
 * preferences, the lock row and, for GPS locks, a Cache row. It then removes the updates and stops
 * the service. If the timeout runs first, the lockstate is saved without a found position. The
 * startId, lockstate, callback and manager fields are shared by onStartCommand, the callback and
 * the timeout.
 */
package de.talrolor.haveltec.ilockit.location;

import android.annotation.SuppressLint;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Converters;
import de.talrolor.haveltec.ilockit.helper.NotificationManagerHelper;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLockstate;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbInsertCacheData;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

import org.threeten.bp.format.DateTimeFormatter;

/**
 * Foreground service that requests location updates from the fused location provider
 * and stores the lockstate together with the found position.
 */

public class LocationService extends Service {
    private static final String LOG_TAG = LocationService.class.getName();

    /**
     * Counts location callbacks since the last reset. It is set back to 0 when the third one is
     * handled, so each search counts from zero.
     */
    private int locationCounter = 0;

    /**
     * 47 seconds after setUp, the timeout runnable ends the search and saves the lockstate without
     * a found position.
     */
    private static final int LOCATION_UPDATE_TIME_OUT = 47 * 1000; //milliseconds
    private Runnable timeoutRunnable;
    /**
     * A new handler is created in each setUp on the calling thread. onStartCommand runs on the
     * main thread, and the location callbacks run on the same main looper, so the counter and
     * these fields are used from one thread.
     */
    private Handler timeoutHandler;
    private LocationCallback locationCallback;
    private MyLocationManager locationManager;
    private Bundle bundle;
    private Lock.Lockstate lockstate;
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Holds the service itself. It is assigned in onCreate and checked in setUp and onDestroy.
     */
    private Context context;
    /**
     * Holds the id of the most recent start. It is passed to stopSelf(int), which stops the
     * service only when the id matches the latest start request.
     */
    private int startId;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "Location service started!");
        // Must be set before startForeground, which passes it to the channel helper on Oreo and
        // later.
        context = this;
        // From Oreo a notification needs a channel, so the channel-based builder is used there.
        // Older releases use the deprecated builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground();
        } else {
            startForegroundPreOreo();
        }
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so clients cannot bind. Work arrives only through onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without extras, starts no search.
        if (intent != null) {
            if (intent.getExtras() != null) {
                this.startId = startId;
                bundle = intent.getExtras();
                // Missing extras are read as 0, because getInt and getLong default to 0.
                // Converters turns the stored timestamp into a UTC ZonedDateTime.
                lockstate = new Lock.Lockstate(bundle.getInt("LOCKSTATE_ID"), bundle.getInt("LOCKSTATE_STATE"), Converters.fromTimestampToZonedDateTimeUTC(bundle.getLong("LOCKSTATE_TIME")));
                setUp(lockstate);
            }
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so that lockstate is processed again.
        return START_REDELIVER_INTENT;
    }

    @SuppressWarnings("deprecation")
    private void startForegroundPreOreo() {
        Notification notification = new NotificationCompat.Builder(this)
                .setOngoing(true)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.search_for_location))
                .setCategory(Notification.CATEGORY_SERVICE).build();
        // Uses the same notification id as the Oreo path, so either path shows one ongoing
        // notification for the search.
        startForeground(120, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForeground() {
        // The channel must exist before a notification naming its id is posted. onDestroy deletes
        // it again.
        NotificationManagerHelper.createLocationForegroundChannel(context);
        Notification notification = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_LOCATION_FORGROUND_SERVICE")
                .setOngoing(true)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.search_for_location))
                .setCategory(Notification.CATEGORY_SERVICE).build();
        // From Android 12, startForeground throws ForegroundServiceStartNotAllowedException when
        // the app may not start a foreground service, for example from the background. The
        // exception is logged and the service goes on without foreground state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(120, notification);
            } catch (ForegroundServiceStartNotAllowedException e) {
                // App not in a valid state to start foreground service
                // (e.g. started from bg)
                Log.e(LOG_TAG, "Cannot start service as in foreground! Battery optimization not turned off by user or missing permission SYSTEM_ALERT_WINDOW", e);
            }
        } else {
            startForeground(120, notification);
        }

    }

    /**
     * Each call replaces the handler, callback and manager fields, so a second start before the
     * first finishes leaves the earlier callback unreachable from these fields; the earlier
     * timeout is cancelled first.
     */
    private void setUp(Lock.Lockstate lockstate) {
        // Removes the previous timeout before timeoutHandler is replaced, because after that the
        // old runnable could no longer be reached to cancel it.
        cancelTimeout();
        timeoutHandler = new Handler();
        if (context != null) {
            locationManager = new MyLocationManager(context);
            // MyLocationManager leaves the client null when location permission is missing, which
            // leads to the else branch.
            if (locationManager.fusedLocationProviderClient != null) {
                Log.d(LOG_TAG, "searchForLocation: FUSED LOCATION PROVIDER != NULL");
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        locationCounter++;
                        Log.d(LOG_TAG, "onLocationResult:\nlat: " + locationResult.getLastLocation().getLatitude() + " long: " + locationResult.getLastLocation().getLongitude());
                        if (locationCounter >= 10) {
                            cancelTimeout();
                            locationCounter = 0;
                            Log.d(LOG_TAG, "onLocationResult: TIME OUT NO RESULTS");
                            // Save lockstate in database
                            stopLocationUpdate();
                            return;
                        }
                        // The third callback ends the search. The counter is reset first, so a
                        // later start begins at zero.
                        if (locationCounter >= 3) {
                            locationCounter = 0;
                            // Takes the newest location in the delivered batch, which is the last
                            // element of getLocations.
                            Location location = locationResult.getLocations().get(locationResult.getLocations().size() - 1);
                            if (location != null) {
                                Log.d(LOG_TAG, "onLocationResult=> lat: " + location.getLatitude() + " long: " + location.getLongitude());
                                Log.d(LOG_TAG, "onLocationResult: STOP UPDATES");
                                // Cancelling here keeps the timeout from running
                                // stopLocationUpdate and saving the lockstate a second time
                                // without coordinates.
                                cancelTimeout();
                                // add lockstate to database
                                DbAddLockstate task = new DbAddLockstate();
                                // The coordinates are set before the task runs, so the stored
                                // lockstate carries them.
                                lockstate.setLongitude(location.getLongitude());
                                lockstate.setLatitude(location.getLatitude());
                                // The logging flag gates only the lockstate row. The saved GPS
                                // value, the lock row and the cache row below are written either
                                // way.
                                if (StartApplication.getLock().isLogginOn()) {
                                    task.execute(lockstate);
                                }
                                // save gps position in shared preferences
                                sharedPreferencesManager.saveGPS(location.getLatitude(), location.getLongitude());
                                // update lock
                                StartApplication.getLock().setGpsLat(location.getLatitude());
                                StartApplication.getLock().setGpsLong(location.getLongitude());
                                // Persists the lock with the coordinates just set on it.
                                DbUpdateLock updateLock = new DbUpdateLock();
                                updateLock.execute(StartApplication.getLock());
                                // save position in cache
                                if (StartApplication.getLock().isGPS()) {
                                    DbInsertCacheData insertCache = new DbInsertCacheData();
                                    // The cache timestamp is the current UTC time formatted to the
                                    // second with no zone suffix, shaped like yyyy-MM-ddTHH:mm:ss.
                                    insertCache.execute(new Cache(StartApplication.getLock().getLockId(),
                                            location.getLatitude(),
                                            location.getLongitude(),
                                            org.threeten.bp.ZonedDateTime.now(org.threeten.bp.ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))));
                                }
                            }
                            // This line also runs when location is null, in which case nothing is
                            // stored. Here "this" is the callback itself, so further deliveries
                            // stop before stopSelf.
                            locationManager.fusedLocationProviderClient.removeLocationUpdates(this);
                            stopSelf(startId);
                        }
                    }

                    @Override
                    public void onLocationAvailability(LocationAvailability locationAvailability) {
                        Log.d(LOG_TAG, "onLocationAvailability: " + locationAvailability.isLocationAvailable());
                        locationAvailability.isLocationAvailable();
                    }
                };
                // MyLocationManager registers the callback on the main looper, the same thread as
                // timeoutHandler, so the callback and the timeout never run at the same time.
                locationManager.getLocationUpdates(locationCallback);

                timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Runs only if the third callback has not cancelled it within the timeout.
                        stopLocationUpdate();
                    }
                };
                timeoutHandler.postDelayed(timeoutRunnable, LOCATION_UPDATE_TIME_OUT);
            } else {
                Log.d(LOG_TAG, "searchForLocation: FUSED LOCATION PROVIDER == NULL");
                // add lockstate to database
                if (StartApplication.getLock().isLogginOn()) {
                    DbAddLockstate task = new DbAddLockstate();
                    task.execute(lockstate);
                }
                stopSelf(startId);
            }
        }
    }

    /**
     * Does nothing before the first setUp, while the handler or the runnable is still null.
     */
    private void cancelTimeout() {
        Log.d(LOG_TAG, "cancel timeout ");
        if (timeoutHandler != null) {
            if (timeoutRunnable != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void stopLocationUpdate() {
        // add lockstate to database
        if (StartApplication.getLock().isLogginOn()) {
            DbAddLockstate task = new DbAddLockstate();
            task.execute(lockstate);
        }
        if (locationManager != null) {
            if (locationCallback != null) {
                // Removes updates only for the callback created by the latest setUp.
                locationManager.fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            }
        }
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // Removes the channel created in startForeground. A failure here is only
                    // printed.
                    NotificationManagerHelper.deleteLocationForegroundChannel(context);
                } catch (NotificationManagerHelper.RemoveOldChannelsException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
