/*
 * Answers runtime-permission questions for location, background location, activity recognition and
 * Bluetooth. It also starts the Bluetooth scan and connect request and shows the dialog used when
 * that permission is denied. The check methods only read the current grant state.
 * manageBluetoothScanConnectPermission calls isBluetoothPermissionsGranted first and launches the
 * caller's ActivityResultLauncher only when a permission is missing. The launcher's own callback
 * receives the user's answer.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Permissions {

    /**
     * Request code that callers can use when asking for the activity-recognition permission.
     */
    public static final int ACTIVITY_RECOGNITION_PERMISSION_REQUEST_CODE = 36;

    private static final String LOG_TAG = Permissions.class.getPackage().getName() +
            "." + Permissions.class.getSimpleName();

    /**
     * Raw, read-only list of the two Bluetooth permissions. Callers turn it into a String[] before
     * passing it to the launcher.
     */
    public static final List BLUETOOTH_RUNTIME_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN));


    /**
     * Returns true when at least one of fine or coarse location is granted. It returns false, and
     * logs, only when both are missing.
     */
    public static boolean isLocation(final Context context) {
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)) {
            Log.d(LOG_TAG, "GPS: PERMISSIONS NOT GRANTED");
            return false;
        }
        return true;
    }

    /**
     * Checks background location on its own. Foreground location grants are not considered here.
     */
    public static boolean isBAckgroundLocationGranted(final Context context) {
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isActivityRecognitionGranted(final Context context) {
        return (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED)
                ? true : false;
    }


    /**
     * Unlike isLocation, this checks fine location alone, and it goes through
     * checkCallingOrSelfPermission on the given context.
     */
    public static boolean isLocationPermissionGranted(@NonNull final Context appContext) {
        return appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                        ? true : false;
    }


    /**
     * Uses the application context from StartApplication, so it needs no caller context. It
     * returns true only when both CONNECT and SCAN are granted.
     */
    public static boolean isBluetoothPermissionsGranted() {
        return PermissionChecker.checkSelfPermission(StartApplication.getAppContext(),
                Manifest.permission.BLUETOOTH_CONNECT) == PermissionChecker.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(StartApplication.getAppContext(),
                Manifest.permission.BLUETOOTH_SCAN) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Returns true straight away when both Bluetooth permissions are already held. Otherwise it
     * launches the request and returns false, and the result reaches the launcher's callback
     * later.
     */
    public static boolean manageBluetoothScanConnectPermission(Activity activity, ActivityResultLauncher activityResultLauncher) {
        if (isBluetoothPermissionsGranted()) {
            return true;
        } else {
            // Both branches request the permissions; they differ only in the log message.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)
                    || activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                Log.d(LOG_TAG, "onSigninClicked: should show rational.");

                activityResultLauncher.launch(BLUETOOTH_RUNTIME_PERMISSIONS.toArray(new String[0]));

            } else {
                Log.d(LOG_TAG, "Request permission BLUETOOTH_CONNECT or BLUETOOTH_SCAN!");
                activityResultLauncher.launch(BLUETOOTH_RUNTIME_PERMISSIONS.toArray(new String[0]));
            }
        }

        return false;
    }

    /**
     * Shows the Bluetooth-denied dialog with only an OK button. Because ShowDialogHelper skips
     * tags that are already present, calling this repeatedly with the same tag shows one dialog.
     */
    public static void showBTPermissionDenialAlert(FragmentActivity activity, String tag){
        ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(activity.getString(R.string.dialog_permission_bluetooth_denied_title),
                activity.getString(R.string.dialog_permission_bluetooth_denied_msg),
                activity.getString(R.string.sb_ok),
                null,
                null,
                ""
                , null),  activity, tag);
    }

}
