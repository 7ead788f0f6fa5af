/*
 * Decides how many permission pages the pager shows and which PermissionFragment fills each
 * position, based on whether the device runs Android M or later and whether
 * PowerManagement.isBatteryOptimizationAvailable returns true. Location is always page 0. On M or
 * later the battery page follows, and when optimization is available the power management page
 * comes last. getItem and getCount test the same conditions in the same order, so the count
 * matches the positions getItem fills. PermissionFragment's fixed page numbers 1 and 2 depend on
 * this ordering.
 */
package de.talrolor.haveltec.ilockit.screens.permissions;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.power.PowerManagement;

import java.util.Map;

/**
 * PermissionViewPagerAdapter supplies the permission request pages
 * depending on the Android version and on whether battery optimization
 * settings are available on the device.
 */
public class PermissionViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Used to read strings and to query PowerManagement, and availability is checked again on
     * every getItem and getCount call instead of being stored.
     */
    private Context context;
    private Map<Integer, String> fragmentTags;
    private FragmentManager fm;

    public PermissionViewPagerAdapter(FragmentManager fm, int beh, Context context) {
        super(fm, beh);
        this.fm = fm;
        this.context = context;
    }

    @Override
    public Fragment getItem(int i) {
        // On M or later with optimization available, positions 0 to 2 hold location, battery and
        // power management.
        if (PowerManagement.isBatteryOptimizationAvailable(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (i) {
                case 0:
                    return PermissionFragment.newInstance(R.drawable.ic_location_on_orange_24dp,
                            context.getString(R.string.fragment_gps_permission_txt),
                            PermissionRequests.LOCATION);

                case 1:
                    return PermissionFragment.newInstance(R.drawable.icons_einstellungsmenue_gelb_energiesparen,
                            context.getString(R.string.alert_battery_optimization_msg),
                            PermissionRequests.BATTERY);

                case 2:
                    return PermissionFragment.newInstance(R.drawable.icons_einstellungsmenue_gelb_energiesparen,
                            PowerManagement.getMessageForBrand(context),
                            PermissionRequests.POWER_MANAGEMENT);

                default:
                    return null;
            }
        } else if (!PowerManagement.isBatteryOptimizationAvailable(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (i) {
                case 0:
                    return PermissionFragment.newInstance(R.drawable.ic_location_on_orange_24dp,
                            context.getString(R.string.fragment_gps_permission_txt),
                            PermissionRequests.LOCATION);

                case 1:
                    return PermissionFragment.newInstance(R.drawable.icons_einstellungsmenue_gelb_energiesparen,
                            context.getString(R.string.alert_battery_optimization_msg),
                            PermissionRequests.BATTERY);

                default:
                    return null;
            }
        } else if (PowerManagement.isBatteryOptimizationAvailable(context)) {
            switch (i) {
                case 0:
                    return PermissionFragment.newInstance(R.drawable.ic_location_on_orange_24dp,
                            context.getString(R.string.fragment_gps_permission_txt),
                            PermissionRequests.LOCATION);

                case 1:
                    return PermissionFragment.newInstance(R.drawable.icons_einstellungsmenue_gelb_energiesparen,
                            PowerManagement.getMessageForBrand(context),
                            PermissionRequests.POWER_MANAGEMENT);
                default:
                    return null;
            }
        } else {
            switch (i) {
                case 0:
                    return PermissionFragment.newInstance(R.drawable.ic_location_on_orange_24dp,
                            context.getString(R.string.fragment_gps_permission_txt),
                            PermissionRequests.LOCATION);
                default:
                    return null;
            }
        }
    }

    @Override
    public int getCount() {
        // For example, on Android M or later with optimization available, this first test returns
        // 3. On an older device without it, all three tests fail and the count is 1.
        if (PowerManagement.isBatteryOptimizationAvailable(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return 3;
        }

        if (!PowerManagement.isBatteryOptimizationAvailable(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return 2;
        }

        if (PowerManagement.isBatteryOptimizationAvailable(context)) {
            return 2;
        }

        return 1;
    }
}
