package de.talrolor.haveltec.ilockit.screens.permissions;

/**
 * Implemented by the Activity to let a fragment choose
 * which page the view pager should show
 */
public interface PermissionViewPagerListener {
    /**
     * Positions are zero-based indices into the pages built by PermissionViewPagerAdapter.
     */
    void setCurrentItem(int itemPosition);
}
