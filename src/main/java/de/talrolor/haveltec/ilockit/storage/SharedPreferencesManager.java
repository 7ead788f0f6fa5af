/*
 * Wraps one private SharedPreferences file behind a process-wide singleton, which must be created
 * with initializeInstance before getInstance is used. The typed save methods write in the
 * background with apply. syncSave and the main removal batch of each clear method use commit
 * instead, so the caller learns whether the write reached storage. Coordinates are kept as the raw
 * bits of doubles in two long entries and decoded the same way on load. clear and asyncClear drop
 * the device-related keys and can also drop keys built from the current lock's name; asyncClear
 * then refreshes the layout of the activity last passed to setActivity.
 */
package de.talrolor.haveltec.ilockit.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;

/**
 * Manage shared preferences for this application
 */

public class SharedPreferencesManager {

	private static final String LOG_TAG = SharedPreferencesManager.class.getName();
	public static final String IS_SETTINGS_SYNCHRONIZED = "IS_SETTINGS_SYNCHRONIZED";
	/**
	 * Single shared instance. initializeInstance sets it once and nothing here resets it.
	 */
	private static SharedPreferencesManager instance;
	/**
	 * The preferences file that every key below is read from and written to, opened in the
	 * constructor.
	 */
	private SharedPreferences store;

	/**
	 * Set only through setActivity and read by asyncClear to choose which screen to refresh. It
	 * may be null, and then no refresh happens.
	 */
	private Activity activity;
	private Context context;

	/**
	 * Keys ending in _SP and _LS all go into the same file, so the suffix does not choose a store.
	 * What is persisted is the string value, not the constant name, so changing a value such as
	 * the one behind IS_LABELS_SYNCHRONIZED leaves existing entries unreachable.
	 */
	public static final String LAST_SELECTED_DEVICE_SP = "LAST_SELECTED_DEVICE";
	public static final String NEVER_SHOW_AGAIN_NOT_FOUND_DIALOG_SP = "NEVER_SHOW_AGAIN_NOT_FOUND_DIALOG";
	public static final String DEBUG_MODE_SP = "DEBUG_MODE";
	public static final String TOKEN_SP = "TOKEN";
	public static final String CLOSE_COUNTER_SP = "CLOSE_COUNTER";
	public static final String COOKIE_SP = "COOKIE";
	public static final String IS_BACKGROUND_CONNECT_RUNNING_SP = "IS_BACKGROUND_CONNECT_RUNNING";
	public static final String IS_BACKGROUND_SCAN_RUNNING_SP = "IS_BACKGROUND_SCAN_RUNNING";
	public static final String IS_LABELS_SYNCHRONIZED = "IS_LABEL_MIGRATION_DONE";
	public static final String IV_SP = "IV";
	public static final String DEV_USER_SP = "DEV_USER";
	/**
	 * This and DEVICE_LINKED are suffixes, not whole keys: the clear methods append them to the
	 * current lock's name, so a lock named A gives A_DEVICE_FETCHED_FROM_SERVER.
	 */
	public static final String DEVICE_FETCHED_FROM_SERVER = "_DEVICE_FETCHED_FROM_SERVER";
	public static final String DEVICE_LINKED = "_DEVICE_LINKED";
	public static final String FIREBASE_TOKEN_SP = "FIREBASE_TOKEN";
	public static final String IS_FIRMWARE_UPDATE_RUNNING_SP = "IS_FIRMWARE_UPDATE_FINISCHED";

	public static final String FIRST_START_LS = "FIST_START";
	public static final String GPS_LAT_LS = "GPS_LAT";
	public static final String GPS_LONG_LS = "GPS_LONG";
	public static final String MAC_ADRESS_LS = "MAC_ADRESS";
	public static final String AUTOMATIC_RECONNECT_LS = "AUTOMATIC_RECONNECT";

	public static final String IS_IN_RECONNECT_MODE_LS = "IS_IN_RECONNECT_MODE";
	public static final String DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT_LS = "DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT";
	public static final String SHOW_WELCOME_INTRO_LS = "SHOW_WELCOME_INTRO";
	public static final String STEP_SENSOR_IS_NOT_AVAILABLE_LS = "STEP_SENSOR_IS_NOT_AVAILABLE";
	public static final String LAST_UPDATE_CHECK_LS = "LAST_UPDATE_CHECK";
	public static final String LAST_RATING_CHECK_LS = "LAST_RATING_CHECK";
	public static final String HAS_RATED_LS = "HAS_RATED";
	public static final String LOCKSTATE_COUNTER_LS = "LOCKSTATE_COUNTER";
	public static final String APP_VERSION_LS = "APP_VERSION";
	public static final String LOG_ON_OFF_LS = "LOG_ON_OFF";

	public static final String BATTERY_OPTIMIZATION_LS = "BATTERY_OPTIMIZATION";


	private SharedPreferencesManager(Context context) {
		this.context = context;
		// The file is named by the MAC_ADRESS_LS value, and the same string is also removed as a
		// key inside it by the clear methods. MODE_PRIVATE keeps the file to this app.
		this.store = this.context.getSharedPreferences(MAC_ADRESS_LS, Context.MODE_PRIVATE);
	}


	/**
	 * Only the first call has any effect; later calls keep the existing instance and ignore their
	 * context. It is synchronized with getInstance so two threads cannot each create an instance.
	 */
	public static synchronized void initializeInstance(Context context) {
		if (instance == null) {
			instance = new SharedPreferencesManager(context);
		}
	}

	/**
	 * @throws IllegalStateException if initializeInstance has not been called yet
	 */
	public static synchronized SharedPreferencesManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("SharedPreferencesManager" +
					"is not initialized, call initializeInstance(context)");
		}
		return instance;
	}


	public void save(String key, int number) {
		Log.d(LOG_TAG, "save: " + key + " value: " + number);
		SharedPreferences.Editor editor = this.store.edit();
		editor.putInt(key, number);
		// apply returns at once and writes in the background, so a failed disk write is never
		// reported to the caller.
		editor.apply();
	}

	public void save(String key, boolean value) {
		Log.d(LOG_TAG, "save: " + key + " value: " + value);
		SharedPreferences.Editor editor = this.store.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}


	public void save(String key, long number) {
		Log.d(LOG_TAG, "save: " + key + " value: " + number);
		SharedPreferences.Editor editor = this.store.edit();
		editor.putLong(key, number);
		editor.apply();
	}


	public void save(String key, String value) {
		// string values may hold tokens or cookies, so only the key is logged
		Log.d(LOG_TAG, "save: " + key);
		SharedPreferences.Editor editor = this.store.edit();
		editor.putString(key, value);
		editor.apply();
	}


	/**
	 * Stores the coordinates as raw long bits of the doubles.
	 */
	public void saveGPS(double lat, double lng) {
		Log.d(LOG_TAG, "saveGPS: ");
		SharedPreferences.Editor editor = this.store.edit();
		// doubleToLongBits keeps the exact double, so loadGPS returns the same value that was
		// saved. Both entries share one editor so they are applied together.
		editor.putLong(GPS_LONG_LS, Double.doubleToLongBits(lng));
		editor.putLong(GPS_LAT_LS, Double.doubleToLongBits(lat));
		editor.apply();
	}


	/**
	 * Unlike save, commit blocks until the write finishes and returns false if it failed.
	 */
	public boolean syncSave(String key, String value) {
		Log.d(LOG_TAG, "save: " + key);
		SharedPreferences.Editor editor = this.store.edit();
		editor.putString(key, value);
		return editor.commit();
	}


	/**
	 * Each load returns defValue when the key is missing. Reading a key with a different type than
	 * the one it was saved with makes SharedPreferences throw ClassCastException.
	 */
	public boolean load(String key, boolean defValue) {
		return this.store.getBoolean(key, defValue);
	}


	public int load(String key, int defValue) {
		return this.store.getInt(key, defValue);
	}


	public long load(String key, long defValue) {
		return this.store.getLong(key, defValue);
	}

	public String load(String key, String defValue) {
		return this.store.getString(key, defValue);
	}

	/**
	 * A missing coordinate reads as long 0, whose bits decode to 0.0, so an unsaved location
	 * cannot be told apart from a real coordinate of 0.0.
	 */
	public double loadGPSLat() {
		return Double.longBitsToDouble(this.store.getLong(GPS_LAT_LS, 0));
	}


	public double loadGPSLong() {
		return Double.longBitsToDouble(this.store.getLong(GPS_LONG_LS, 0));

	}


	public LatLng loadGPS() {
		return new LatLng(Double.longBitsToDouble(this.store.getLong(GPS_LAT_LS, 0)),
				Double.longBitsToDouble(this.store.getLong(GPS_LONG_LS, 0)));
	}


	public void remove(String key) {
		this.store.edit().remove(key).apply();
	}

	/**
	 * Callback for clear, invoked directly by clear only after its first batch was committed.
	 */
	public interface Listener {
		void onClear();
	}


	/**
	 * Removes the device related keys and notifies the listener once they are committed.
	 * With isNoBond the keys of the current lock are removed as well.
	 */
	public void clear(Listener listener, boolean isNoBond) {

		// The first batch is committed synchronously. If commit returns false, nothing else
		// happens, and the listener is not called either.
		if (this.store.edit().remove(MAC_ADRESS_LS)
				.remove(GPS_LONG_LS)
				.remove(GPS_LAT_LS)
				.remove(FIRST_START_LS)
				.remove(SHOW_WELCOME_INTRO_LS)
				.remove(IS_IN_RECONNECT_MODE_LS)
				.remove(DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT_LS)
				.remove(STEP_SENSOR_IS_NOT_AVAILABLE_LS)
				.remove(LAST_UPDATE_CHECK_LS)
				.remove(LAST_RATING_CHECK_LS)
				.remove(LOCKSTATE_COUNTER_LS)
				.remove(IS_FIRMWARE_UPDATE_RUNNING_SP)
				.remove(LAST_SELECTED_DEVICE_SP)
				.remove(IS_LABELS_SYNCHRONIZED)
				.commit()) {
			// Needs a current lock, because each key comes from
			// StartApplication.getLock().getName() and a null lock throws NullPointerException.
			// For a lock named A, the removed keys are IV_A, A, A_DEVICE_FETCHED_FROM_SERVER,
			// A_DEVICE_LINKED and IS_SETTINGS_SYNCHRONIZED_A.
			if (isNoBond) {
				this.store.edit()
						.remove(IV_SP + "_" + StartApplication.getLock()
								.getName())
						.remove(StartApplication.getLock()
								.getName())
						.remove(StartApplication.getLock()
										.getName() + DEVICE_FETCHED_FROM_SERVER
						)
						.remove(StartApplication.getLock()
										.getName() +
										DEVICE_LINKED
						)
						.remove(IS_SETTINGS_SYNCHRONIZED + "_" + StartApplication.getLock()
								.getName()
						)
						.apply();
			}
			// The lock keys were only queued with apply, so they may not be on disk yet when the
			// listener runs.
			listener.onClear();
			Log.d(LOG_TAG, "CLEAR");
		}
	}


	
	/**
	 * Removes the device related keys, keeps the welcome intro hidden and
	 * refreshes the layout of the registered activity.
	 */
	public void asyncClear(boolean isNoBond) {
		// Same batch as clear except SHOW_WELCOME_INTRO_LS, which is not removed here but set to
		// false below.
		if(this.store.edit().remove(MAC_ADRESS_LS)
				.remove(GPS_LONG_LS)
				.remove(GPS_LAT_LS)
				.remove(FIRST_START_LS)
				.remove(IS_IN_RECONNECT_MODE_LS)
				.remove(DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT_LS)
				.remove(STEP_SENSOR_IS_NOT_AVAILABLE_LS)
				.remove(LAST_UPDATE_CHECK_LS)
				.remove(LAST_RATING_CHECK_LS)
				.remove(LOCKSTATE_COUNTER_LS)
				.remove(IS_FIRMWARE_UPDATE_RUNNING_SP)
				.remove(LAST_SELECTED_DEVICE_SP)
				.remove(IS_LABELS_SYNCHRONIZED)
				.commit()) {

			// These two writes run only after the commit succeeded, and they go through apply.
			save(SHOW_WELCOME_INTRO_LS, false);
			save(APP_VERSION_LS, StartApplication.getAppVersion());

			if(isNoBond){
				this.store.edit()
						.remove(IV_SP + "_" + StartApplication.getLock()
								.getName())
						.remove(StartApplication.getLock()
								.getName())
						.remove(StartApplication.getLock()
								.getName() + DEVICE_FETCHED_FROM_SERVER
						)
						.remove(StartApplication.getLock()
								.getName() +
								DEVICE_LINKED
						)
						.remove(IS_SETTINGS_SYNCHRONIZED + "_" + StartApplication.getLock()
								.getName()
						)
						.apply();
			}

			// Only HomeActivity and SettingsMenuActivity are refreshed; a null or any other
			// activity leaves the layout as it is.
			if (this.activity instanceof HomeActivity) {
				((HomeActivity) this.activity).setUpLayout();
			} else if (this.activity instanceof SettingsMenuActivity) {

				((SettingsMenuActivity) this.activity).setUpLayout();
			}

		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
