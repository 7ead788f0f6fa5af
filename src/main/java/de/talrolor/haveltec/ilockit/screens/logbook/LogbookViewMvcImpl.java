/*
 * Builds the logbook screen. The constructor inflates the layout, wires five icon clicks so each
 * notifies every registered listener, and configures the list. The list has no adapter until
 * setAdapter creates one from the entries and comparator. replaceAllEntrys and clearAdapter
 * forward to that adapter, so they must only be called after setAdapter. The filter and logging
 * icons change only when the controller calls setLogbookFilter or setLoggingEnabled.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

import java.util.Comparator;
import java.util.List;

public class LogbookViewMvcImpl extends BaseObservableViewMvc<LogbookViewMvc.Listener> implements LogbookViewMvc {

    private RecyclerView rvLogbook;
    private ImageView ivLockStateFilter, ivLockErrorFilter, ivAlarmFilter, ivClear, ivOnOffLogging;
    /**
     * Null until setAdapter runs, and replaceAllEntrys and clearAdapter use it without a check.
     */
    private LogbookAdapter adapter;

    public LogbookViewMvcImpl (LayoutInflater inflater, ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.activity_logbook, parent, false));
        rvLogbook = findViewById(R.id.activity_logbook_rv);
        ivLockStateFilter = findViewById(R.id.activity_logbook_filter_lock_states_iv);
        ivLockErrorFilter = findViewById(R.id.activity_logbook_filter_lock_errors_iv);
        ivAlarmFilter = findViewById(R.id.activity_logbook_filter_alarm_iv);
        ivClear = findViewById(R.id.activity_logbook_clear_iv);
        ivOnOffLogging = findViewById(R.id.activity_logbook_log_on_off_iv);

        // Each click handler calls getListeners at click time, so listeners registered after
        // construction are still notified.
        ivLockStateFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(LogbookViewMvc.Listener listener : getListeners()) {
                    listener.onLockstateFilterClicked();
                }
            }
        });

        ivAlarmFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(LogbookViewMvc.Listener listener : getListeners()) {
                    listener.onAlarmFilterClicked();
                }
            }
        });

        ivLockErrorFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(LogbookViewMvc.Listener listener : getListeners()) {
                    listener.onLockErrorFilterClicked();
                }
            }
        });

        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(LogbookViewMvc.Listener listener : getListeners()) {
                    listener.onLogbookClearClicked();
                }
            }
        });

        ivOnOffLogging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (LogbookViewMvc.Listener listener : getListeners()) {
                    listener.onLoggingEnbledClicked();
                }
            }
        });

        // Runs last, after rvLogbook has been looked up.
        initRecyclerView();
    }

    private void initRecyclerView() {
        // Tells RecyclerView that content changes do not change its own size, so it can skip
        // re-measuring itself on updates.
        rvLogbook.setHasFixedSize(true);
        // With default settings the layout manager stacks entries in a single vertically scrolling
        // column.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvLogbook.setLayoutManager(layoutManager);
    }

    @Override
    public void replaceAllEntrys(List<Logbook> histories) {
        adapter.replaceAll(histories);
    }

    @Override
    public void clearAdapter() {
        adapter.clear();
    }

    @Override
    public void setAdapter(List<Logbook> histories, Comparator<Logbook> comparator) {
        // Each call builds a fresh adapter and swaps it into the list, replacing any earlier
        // adapter. The comparator is only handed on to LogbookAdapter.
        adapter = new LogbookAdapter(getContext(), histories, comparator);
        rvLogbook.setAdapter(adapter);
    }

    @Override
    public void setLogbookFilter(LogbookFilterOptions filterOptions, Drawable drawable) {
        // The caller picks the drawable, and this method only routes it to the icon that matches
        // the filter option.
        switch (filterOptions) {
            case ALARM:
                ivAlarmFilter.setImageDrawable(drawable);
                break;
            case LOCK_ERROR:
                ivLockErrorFilter.setImageDrawable(drawable);
                break;
            case LOCK_STATE:
                ivLockStateFilter.setImageDrawable(drawable);
                break;
        }
    }

    @Override
    public void setLoggingEnabled(boolean bool) {
        // true shows the logging-on icon and false the logging-off icon.
        if (bool) {
            ivOnOffLogging.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_on));
        } else {
            ivOnOffLogging.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_off));
        }
    }

}
