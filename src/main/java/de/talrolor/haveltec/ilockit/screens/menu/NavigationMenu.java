package de.talrolor.haveltec.ilockit.screens.menu;

import android.graphics.drawable.Drawable;

/**
 * One drawer menu entry: its text, its icon and its row view type. The drawer shows no section
 * header, so a header given to the constructor is not kept.
 */
public class NavigationMenu {

    private final String subText;
    private Drawable icon;
    /**
     * Defaults to 0, the LOCK_LIST ordinal. The adapter uses this as the row type, so a menu entry
     * needs the MENU_LIST ordinal.
     */
    private int viewType;

    public NavigationMenu(String subText) {
        this(null, subText);
    }

    public NavigationMenu(String headerText, String subText) {
        this.subText = subText;
    }

    public String getSubText() {
        return subText;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
