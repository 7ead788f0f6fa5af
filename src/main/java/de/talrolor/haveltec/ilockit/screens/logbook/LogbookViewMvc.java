/*
 * Defines the contract between the logbook screen's view and its controller. Listener reports five
 * icon clicks, and the view methods fill, replace or clear the entry list and swap the filter and
 * logging icons.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

import android.graphics.drawable.Drawable;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

import java.util.Comparator;
import java.util.List;

public interface LogbookViewMvc extends ObservableViewMvc<LogbookViewMvc.Listener> {
    public interface Listener {
        void onLockstateFilterClicked();

        void onAlarmFilterClicked();

        void onLockErrorFilterClicked();

        void onLogbookClearClicked();

        void onLoggingEnbledClicked();
    }

    void replaceAllEntrys(List<Logbook> histories);

    void clearAdapter();

    void setAdapter(List<Logbook> histories, Comparator<Logbook> sortByDate);

    void setLogbookFilter(LogbookFilterOptions filterOptions, Drawable drawable);

    void setLoggingEnabled(boolean bool);
}
