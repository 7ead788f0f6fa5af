package de.talrolor.haveltec.ilockit.power;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import de.talrolor.haveltec.ilockit.R;

import java.util.ArrayList;
import java.util.List;

public class PowerManagement {
    /**
     * Returns an AlertDialog prompting the user to open the manufacturer's power management settings.
     * <p>
     *
     * @param context A context.
     * @return the dialog, or null if no power management settings activity can be resolved
     */
    public static AlertDialog getBatteryOptimizationDialog(Context context) {
        return getBatteryOptimizationDialog(context, null, null);
    }

    /**
     * Returns an AlertDialog prompting the user to open the manufacturer's power management settings.
     * The given callbacks are notified when the user accepts or cancels the dialog.
     * <p>
     *
     * @param context A context.
     * @return the dialog, or null if no power management settings activity can be resolved
     */
    public static AlertDialog getBatteryOptimizationDialog(final Context context,
                                                           final OnBatteryOptimizationAccepted positiveCallback,
                                                           final OnBatteryOptimizationCanceled negativeCallback) {
        // Checked before building, so callers get null and must handle it, rather than a dialog
        // whose button would open nothing.
        final ComponentName componentName = getResolveableComponentName(context); //return null if we cannot resolve it
        if (componentName == null) {
            // Do not show the dialog if no settings activity is available
            return null;
        } else {
            return new AlertDialog.Builder(context)
                    .setMessage(getMessageForBrand(context))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (negativeCallback != null) {
                                negativeCallback.onBatteryOptimizationCanceled();
                            }
                        }
                    })
                    .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (positiveCallback != null) {
                                positiveCallback.onBatteryOptimizationAccepted();
                            }

                            // The positive callback runs before the settings screen opens and
                            // still runs if the launch fails.
                            Intent intent = new Intent();
                            intent.setComponent(componentName);
                            try {
                                context.startActivity(intent);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }).create();
        }
    }

    /**
     * Returns the status of the available of the battery optimization Dialog
     * <p>
     *
     * @param context A context
     * @return boolean
     */
    public static boolean isBatteryOptimizationAvailable(final Context context) {
        // Resolves the same way as the dialog, so true means getBatteryOptimizationDialog returns
        // non-null.
        return getResolveableComponentName(context) != null; //return null if we cannot resolve it
    }

    private static ComponentName getResolveableComponentName(final Context context) {
        // Order matters: the first entry that resolves wins, so for a package with several
        // candidates, the earlier activity is preferred.
        for (ComponentName componentName : getComponentNames()) {
            Intent intent = new Intent();
            intent.setComponent(componentName);
            // MATCH_DEFAULT_ONLY limits the check to activities that could start from a plain
            // explicit intent like the one the dialog sends.
            if ((context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)) {
                return componentName;
            }
        }
        return null;
    }

    /**
     * A fresh list is built on each call. Every entry is an explicit vendor component that may not
     * exist on a given device.
     */
    private static List<ComponentName> getComponentNames() {
        List<ComponentName> list = new ArrayList<>();
        list.add(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")); //Xiaomi
        list.add(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")); //LeEco
        list.add(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")); //Huawei
        list.add(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")); //Huawei
        list.add(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")); //Huawei
        list.add(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")); //Oppo
        list.add(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")); //Oppo
        list.add(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")); //Oppo
        list.add(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")); //Vivo
        list.add(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")); //Vivo
        list.add(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")); //Vivo
        list.add(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")); //Samsung
        list.add(new ComponentName("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity")); //HTC
        list.add(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")); //Asus
        return list;
    }

    /**
     * Returns the dialog message for the device manufacturer.
     * Samsung devices get a message about the monitored app list, all others the auto start message.
     * <p>
     *
     * @param context A Context
     * @return String
     */
    public static String getMessageForBrand(Context context) {
        // Matches any manufacturer string containing "samsung", in any case; every other brand
        // gets the auto-start text even if a Samsung activity resolved.
        if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            return context.getString(R.string.dialog_fragment_power_management_samsung_monitored_app_list);
        } else {
            return context.getString(R.string.dialog_fragment_power_management_auto_start);
        }
    }

    /**
     * Callbacks are optional; a null listener is skipped.
     */
    public interface OnBatteryOptimizationAccepted {

        public void onBatteryOptimizationAccepted();
    }

    public interface OnBatteryOptimizationCanceled {

        public void onBatteryOptimizationCanceled();
    }
}
