/*
 * Declares a single logbook row view: bindLogbook fills it from an entry, and listeners receive
 * map clicks with coordinates.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface LogbookAdapterViewMvc extends ObservableViewMvc<LogbookAdapterViewMvc.Listener> {

    interface Listener {
        void onMapClicked(Double longitude, Double latitude);
    }

    void bindLogbook(Logbook logbookItem);

}
