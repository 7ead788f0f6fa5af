package de.talrolor.haveltec.ilockit.screens.common;

import android.view.View;

/**
 * Generic interface for the MVC View
 *
 *
 */

public interface ViewMvc {
    /**
     * The top view that an activity or fragment attaches.
     */
    View getRootView();
}
