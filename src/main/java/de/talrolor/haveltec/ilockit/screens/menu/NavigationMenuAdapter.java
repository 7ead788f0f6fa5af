/*
 * Builds the drawer from two lists held by the caller and acts on the clicks its rows report back.
 * Positions run locks first, then one add-lock row, then menu entries; getItemViewType,
 * onBindViewHolder and getItemCount all rely on this layout through menuPosition. Each row view
 * registers the adapter as its listener, so clicks come back to onMenuItemClicked,
 * onLockSwitchedClicked or onAddNewILockItClicked. Menu rows are matched to the current screen by
 * their displayed text so that one can be highlighted. Switching locks disconnects the device,
 * stores the choice, reloads it from the database and restarts the Bluetooth service.
 */
package de.talrolor.haveltec.ilockit.screens.menu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyritro.sweetblue.utils.BleSetupHelper;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Permissions;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.helper.UtilsNavigator;
import de.talrolor.haveltec.ilockit.screens.about.AboutActivity;
import de.talrolor.haveltec.ilockit.screens.about.license.LicenseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.firmwareupdate.FirmwareUpdateDialogFragment;
import de.talrolor.haveltec.ilockit.screens.help.HelpActivity;
import de.talrolor.haveltec.ilockit.screens.help.support.SupportActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.livetracking.LiveTrackingActivity;
import de.talrolor.haveltec.ilockit.screens.logbook.LogbookActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer list: the stored locks first, then the add-lock row, then the menu entries. It also does
 * what a row asks for: opening a screen, switching the current lock or starting a set-up.
 */
public class NavigationMenuAdapter extends RecyclerView.Adapter<NavigationMenuAdapter.ViewHolder>
        implements NavigationMenuAdapterViewMvc.Listener {

    /**
     * Identifies the Bluetooth permission request made when a lock is added.
     */
    private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 37;

    private final Context context;
    private final Activity activity;
    /**
     * Both lists are held by reference, so the caller's changes show here after a notify call.
     */
    private final List<NavigationMenu> menuList;
    private final List<Lock> lockList;

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final NavigationMenuAdapterViewMvc viewMvc;

        ViewHolder(NavigationMenuAdapterViewMvc viewMvc) {
            super(viewMvc.getRootView());
            this.viewMvc = viewMvc;
        }
    }

    public NavigationMenuAdapter(Context context, Activity activity, ArrayList<NavigationMenu> menuList, List<Lock> lockList) {
        this.context = context;
        this.activity = activity;
        this.menuList = menuList;
        this.lockList = lockList;
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 locks, positions 0 and 1 are lock rows, position 2 is the add-lock row, and the
        // menu entries follow from position 3.
        if (position < lockList.size()) {
            return MenuViewType.LOCK_LIST.ordinal();
        } else if (position == lockList.size()) {
            return MenuViewType.ADD_LOCK.ordinal();
        }
        // Menu rows use the view type stored on each entry.
        return menuList.get(menuPosition(position)).getViewType();
    }

    private int menuPosition(int position) {
        // Skips the lock rows and the add-lock row: with 2 locks, position 3 maps to menu index 0.
        return position - lockList.size() - 1;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The int view type is turned back into MenuViewType by ordinal, so every view type must
        // be 0, 1 or 2.
        NavigationMenuAdapterViewMvcImpl viewMvc = new NavigationMenuAdapterViewMvcImpl(LayoutInflater.from(context),
                parent, MenuViewType.values()[viewType]);
        // Every row reports its clicks to this adapter.
        viewMvc.registerListener(this);
        return new ViewHolder(viewMvc);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        switch (MenuViewType.values()[holder.getItemViewType()]) {
            case LOCK_LIST:
                holder.viewMvc.bindLockList(lockList.get(position), position);
                break;
            case ADD_LOCK:
                holder.viewMvc.bindAddLockView(lockList.size());
                break;
            case MENU_LIST:
                NavigationMenu navigationMenu = menuList.get(menuPosition(position));
                holder.viewMvc.bindMenuList(navigationMenu, StartApplication.getLock().isILockITPlus());
                MenuItems item = toMenuItem(navigationMenu);
                // Only the entry for the current screen is highlighted. The license, update-check
                // and exit entries never match any text in toMenuItem, so they are never
                // highlighted.
                if (item != null && item == currentScreenItem()) {
                    holder.viewMvc.setSelectedMenuItem(item);
                } else {
                    // A recycled holder may still carry the highlight of an earlier row, so each
                    // other menu row is unset explicitly.
                    holder.viewMvc.unsetMenuItem();
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for add-lock; with no locks the list still shows that row and the menu.
        return lockList.size() + 1 + menuList.size();
    }

    /**
     * Refreshes the lock row at this position, taking over the current lock's nickname.
     */
    public void updateLockName(int position) {
        // Positions outside the lock rows are ignored.
        if (position >= 0 && position < lockList.size()) {
            Lock lock = lockList.get(position);
            // Only the current lock's row takes over the nickname; any other row is just redrawn.
            if (lock.getId() == StartApplication.getLock().getId()) {
                lock.setNickName(StartApplication.getLock().getNickName());
            }
            notifyItemChanged(position);
        }
    }

    private MenuItems toMenuItem(NavigationMenu navigationMenu) {
        // Matched by the shown, localized text, so an entry whose text is none of these strings
        // yields null.
        String text = navigationMenu.getSubText();
        if (context.getString(R.string.home).equals(text)) return MenuItems.HOME;
        if (context.getString(R.string.settings).equals(text)) return MenuItems.SETTINGS;
        if (context.getString(R.string.help).equals(text)) return MenuItems.HELP;
        if (context.getString(R.string.email_support).equals(text)) return MenuItems.SUPPORT;
        if (context.getString(R.string.info).equals(text)) return MenuItems.INFO;
        if (context.getString(R.string.logbook).equals(text)) return MenuItems.LOGBOOK;
        if (context.getString(R.string.activity_live_tracking).equals(text)) return MenuItems.LIVE_TRACKING;
        return null;
    }

    /**
     * A screen not listed here yields null, and then no row is highlighted.
     */
    private MenuItems currentScreenItem() {
        if (activity instanceof HomeActivity) return MenuItems.HOME;
        if (activity instanceof SettingsMenuActivity) return MenuItems.SETTINGS;
        if (activity instanceof HelpActivity) return MenuItems.HELP;
        if (activity instanceof SupportActivity) return MenuItems.SUPPORT;
        if (activity instanceof AboutActivity) return MenuItems.INFO;
        if (activity instanceof LogbookActivity) return MenuItems.LOGBOOK;
        if (activity instanceof LiveTrackingActivity) return MenuItems.LIVE_TRACKING;
        return null;
    }

    private void closeDrawers() {
        if (activity instanceof BaseNavDrawerActivity) {
            ((BaseNavDrawerActivity) activity).closeDrawers();
        }
    }

    /**
     * Drawer screens replace each other, so the current one is finished.
     */
    private void open(Class<? extends Activity> screen) {
        activity.startActivity(new Intent(activity, screen));
        activity.finish();
    }

    @Override
    public void onMenuItemClicked(MenuItems item, MenuItems selectedItem) {
        closeDrawers();
        // Clicking the current screen's entry only closes the drawer.
        if (item == selectedItem) {
            return;
        }
        switch (item) {
            case HOME:
                open(HomeActivity.class);
                break;
            case SETTINGS:
                open(SettingsMenuActivity.class);
                break;
            case HELP:
                open(HelpActivity.class);
                break;
            case SUPPORT:
                open(SupportActivity.class);
                break;
            case INFO:
                open(AboutActivity.class);
                break;
            case LOGBOOK:
                open(LogbookActivity.class);
                break;
            case LIVE_TRACKING:
                open(LiveTrackingActivity.class);
                break;
            case LICENSE:
                // Unlike the drawer screens, the current screen is not finished here, so back
                // returns to it.
                activity.startActivity(new Intent(activity, LicenseActivity.class));
                break;
            case UPDATE_CHECK:
                // The activity must be a FragmentActivity, because the cast throws otherwise.
                ShowDialogHelper.showDialog(FirmwareUpdateDialogFragment.newInstance(false, false, 0, (byte) 0x00),
                        (FragmentActivity) activity, "TAG_FIRMWARE_UPDATE");
                break;
            case EXIT:
                // Quits the app: no background service and no lock connection stay behind.
                UtilsNavigator.stopLongRunningService(activity);
                if (StartApplication.getDevice() != null) {
                    StartApplication.getDevice().disconnect();
                }
                activity.finishAffinity();
                break;
        }
    }

    @Override
    public void onLockSwitchedClicked(int lockId) {
        closeDrawers();
        // Picking the current lock only closes the drawer.
        if (lockId == StartApplication.getLock().getId()) {
            return;
        }
        Lock selected = null;
        // There is no break, so if two locks share the id the last one wins; an id not in the list
        // leaves selected null, and the method ends below.
        for (Lock lock : lockList) {
            if (lock.getId() == lockId) {
                selected = lock;
            }
        }
        if (selected == null) {
            return;
        }

        // The old lock is disconnected and the authentication flag is reset before the new lock is
        // loaded.
        if (StartApplication.getDevice() != null) {
            StartApplication.getDevice().disconnect();
        }
        NoBondManagerImpl.getInstance().setAuthentication(false);
        // DbGetAllForALock loads the lock stored as last selected, with its settings and key fob.
        SharedPreferencesManager.getInstance().save(SharedPreferencesManager.LAST_SELECTED_DEVICE_SP, selected.getMacAddress());
        // The MAC address is saved just before this task because the task reads it. When no lock
        // is found the switch stops here, with the old device already disconnected.
        new DbGetAllForALock((lock, settings, keyFob) -> {
            if (lock == null) {
                return;
            }
            LEManagerImpl.getInstance().setDevice(lock, settings, keyFob);
            LEDeviceImpl.getInstance().init();
            // A fresh start binds the service to the new lock.
            Intent serviceIntent = new Intent(activity, LEService.class);
            activity.stopService(serviceIntent);
            activity.startService(serviceIntent);
            // Every row is redrawn, since both the lock rows and the menu rows depend on the
            // current lock.
            notifyDataSetChanged();

            if (activity instanceof BaseNavDrawerActivity) {
                // Refreshes the screen; without location permission it asks for it and
                // reconnects once granted.
                ((BaseNavDrawerActivity) activity).onLockSwitched();
            }
            // The BLE enabler runs only with location permission and an existing manager, and the
            // reconnect happens only if enabling succeeds.
            if (Permissions.isLocation(activity) && LEManagerImpl.getInstance().getSweetBlueManager() != null) {
                BleSetupHelper.runEnabler(LEManagerImpl.getInstance().getSweetBlueManager(), (FragmentActivity) activity, result -> {
                    if (result.getSuccessful()) {
                        LEDeviceImpl.getInstance().reconnect();
                    }
                });
            }
        }).execute();
    }

    @Override
    public void onAddNewILockItClicked() {
        closeDrawers();
        // On Android 12 (S) and later, without the Bluetooth scan and connect permissions, this
        // only asks for them and returns; nothing here resumes the set-up, so the user has to tap
        // again once the permissions are granted.
        if (Utils.isAndroidSOrHigher() && !Permissions.isBluetoothPermissionsGranted()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH_PERMISSION_REQUEST_CODE);
            return;
        }
        Intent intent = new Intent(activity, SetUpActivity.class);
        // Set-up replaces the whole task, as when it is started from the settings menu.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
