package de.talrolor.haveltec.ilockit.screens.menu;

/**
 * Row kinds of the drawer list. The order matches the int view types set by
 * BaseNavDrawerActivity (0 lock, 1 menu entry, 2 add lock).
 */
public enum MenuViewType {
    /**
     * Ordinals serve as RecyclerView view types, so reordering changes the row layouts.
     */
    LOCK_LIST,
    MENU_LIST,
    ADD_LOCK
}
