package de.talrolor.haveltec.ilockit.screens.menu;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

/**
 * One row of the drawer list: a menu entry, a lock or the add-lock row.
 */
public interface NavigationMenuAdapterViewMvc extends ObservableViewMvc<NavigationMenuAdapterViewMvc.Listener> {

    interface Listener {
        /**
         * selectedItem is the row's own item when the row is the current screen, otherwise null.
         */
        void onMenuItemClicked(MenuItems item, MenuItems selectedItem);

        /**
         * lockId is compared with Lock.getId.
         */
        void onLockSwitchedClicked(int lockId);

        void onAddNewILockItClicked();
    }

    /**
     * isILIPlus is the current lock's isILockITPlus value.
     */
    void bindMenuList(NavigationMenu navigationMenu, boolean isILIPlus);

    /**
     * i is the row position, which equals the index in the lock list.
     */
    void bindLockList(Lock lock, int i);

    /**
     * totalLocks is the number of stored locks.
     */
    void bindAddLockView(int totalLocks);

    void setSelectedMenuItem(MenuItems item);

    void unsetMenuItem();
}
