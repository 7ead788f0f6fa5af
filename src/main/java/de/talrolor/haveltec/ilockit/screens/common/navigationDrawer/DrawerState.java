/*
 * Two-value drawer state passed to BaseNavDrawerViewMvc listeners.
 */
package de.talrolor.haveltec.ilockit.screens.common.navigationDrawer;

public enum DrawerState {
    OPEN, CLOSE
}
