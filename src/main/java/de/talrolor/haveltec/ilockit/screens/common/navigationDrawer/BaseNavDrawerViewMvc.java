/*
 * Declares the view contract for a navigation-drawer screen. It covers content setters, a menu
 * adapter built from navigation entries and stored locks, drawer-toggle hooks for the host's
 * configuration and options-menu callbacks, and a progress indicator with text. Observers register
 * through ObservableViewMvc and receive drawer state changes.
 */
package de.talrolor.haveltec.ilockit.screens.common.navigationDrawer;

import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.menu.NavigationMenu;
import de.talrolor.haveltec.ilockit.screens.menu.NavigationMenuAdapter;

import java.util.ArrayList;
import java.util.List;

public interface BaseNavDrawerViewMvc extends ObservableViewMvc<BaseNavDrawerViewMvc.Listener> {
    void setContentView(int layoutResID);
    void setContentView(View view);
    void setContentView(View view, ViewGroup.LayoutParams params);
    NavigationMenuAdapter getAdapter();
    void initAdapter(ArrayList<NavigationMenu> navigationMenuList, List<Lock> dbLockList);
    void updateLockName(int itemPos);
    void closeDrawers();
    void drawerToggleSyncState();
    void drawerToggleOnConfigurationChanged(Configuration newConfig);
    boolean drawerToggleOnOptionsItemSelected(MenuItem item);
    void showProgress(String text);
    void hideProgress();

    /**
     * Observers get one DrawerState value each time the drawer state changes.
     */
    public interface Listener{
        void onDrawerStateChanged(DrawerState state);
    }
}
