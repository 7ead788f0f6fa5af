package de.talrolor.haveltec.ilockit.screens.common;

import android.content.Context;
import android.view.View;

/**
 * Holds the root view of an MVC view; lookups and the context come from that root.
 */
public abstract class BaseViewMvc implements ViewMvc {

    /**
     * Stays null until a subclass calls setRootView. Until then findViewById and getContext throw
     * NullPointerException.
     */
    private View rootView;

    @Override
    public View getRootView() {
        return rootView;
    }

    protected void setRootView(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Searches only below the root view. T is not checked, so a wrong type fails with
     * ClassCastException at the caller.
     */
    protected <T extends View> T findViewById(int id) {
        return getRootView().findViewById(id);
    }

    protected Context getContext() {
        return getRootView().getContext();
    }
}
