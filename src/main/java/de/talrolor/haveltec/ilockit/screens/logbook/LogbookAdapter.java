/*
 * A RecyclerView adapter for logbook entries, backed by a SortedList ordered by the comparator it
 * is given. The SortedList callbacks forward each insert, remove, move and change to
 * RecyclerView's notify methods, so add, remove and replaceAll need no manual notifications. Each
 * row is a LogbookAdapterViewMvc whose map clicks come back here and open a map dialog. clear also
 * starts deleting the active lock's stored logbook data.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.screens.map.MapDialogFragment;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbRemoveAllLogbookData;

import java.util.Comparator;
import java.util.List;

public class LogbookAdapter extends RecyclerView.Adapter<LogbookAdapter.LogbookViewHolder> implements LogbookAdapterViewMvc.Listener {

    private static final String LOG_TAG = LogbookAdapter.class.getName();
    private Context context;
    private DbRemoveAllLogbookData dbRemoveAllLogbookData;
    private final SortedList<Logbook> sortedList;
    private final Comparator<Logbook> mComparator;

    public LogbookAdapter(Context context, List<Logbook> histories, Comparator<Logbook> comparator) {
        super();
        // compare reads mComparator when called, which happens after the constructor assigns it.
        // The initial addAll therefore has to stay after that assignment.
        sortedList = new SortedList<>(Logbook.class, new SortedList.Callback<Logbook>() {
            @Override
            public int compare(Logbook o1, Logbook o2) {
                return mComparator.compare(o1, o2);
            }

            @Override
            public void onChanged(int position, int count) {
                Log.d(LOG_TAG, "onChanged: ");
                notifyItemRangeChanged(position, count);
            }

            // This always returns false, so when an item judged the same is re-added, SortedList
            // reports it as changed and its row is rebound.
            @Override
            public boolean areContentsTheSame(Logbook log1, Logbook log2) {
                Log.d(LOG_TAG, "areContentsTheSame: ");
                return false;
            }

            // Items are matched by historyTime alone, regardless of event kind.
            @Override
            public boolean areItemsTheSame(Logbook log1, Logbook log2) {
                Log.d(LOG_TAG, "areItemsTheSame: ");
                return log1.getHistoryTime().equals(log2.getHistoryTime());
            }

            @Override
            public void onInserted(int position, int count) {
                Log.d(LOG_TAG, "onInserted: ");
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                Log.d(LOG_TAG, "onMoved: ");
                notifyItemMoved(fromPosition, toPosition);
            }
        });
        this.context = context;
        mComparator = comparator;
        sortedList.addAll(histories);
    }

    @Override
    public LogbookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each new row view gets the adapter as its listener, which is how onMapClicked is
        // reached.
        LogbookAdapterViewMvc logbookAdapterViewMvc = new LogbookAdapterViewMvcImpl(LayoutInflater.from(context), parent);
        logbookAdapterViewMvc.registerListener(this);
        LogbookViewHolder logbookViewHolder = new LogbookViewHolder(logbookAdapterViewMvc);
        return logbookViewHolder;
    }

    @Override
    public void onBindViewHolder(LogbookViewHolder holder, final int position) {
        Log.d(LOG_TAG, "onBindViewHolder: " + position);
        // Positions index the sorted list, so row order follows the comparator, not the order of
        // the list passed in.
        holder.viewMvc.bindLogbook(sortedList.get(position));
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    public void add(Logbook model) {
        sortedList.add(model);
    }

    public void add(List<Logbook> models) {
        sortedList.addAll(models);
    }

    public void remove(Logbook model) {
        sortedList.remove(model);
    }

    /**
     * The removals are batched so SortedList can merge consecutive removal callbacks into fewer
     * notifications.
     */
    public void remove(List<Logbook> models) {
        sortedList.beginBatchedUpdates();
        for (Logbook model : models) {
            sortedList.remove(model);
        }
        sortedList.endBatchedUpdates();
    }

    /**
     * This starts DbRemoveAllLogbookData for the active lock's id and empties the list without
     * waiting for that task to finish.
     */
    public void clear() {
        dbRemoveAllLogbookData = new DbRemoveAllLogbookData();
        dbRemoveAllLogbookData.execute(StartApplication.getLock().getId());
        sortedList.clear();
    }

    /**
     * Clearing and re-adding inside one batch lets SortedList deliver the changes as combined
     * updates instead of one per item.
     */
    public void replaceAll(List<Logbook> models) {
        sortedList.beginBatchedUpdates();
        sortedList.clear();
        sortedList.addAll(models);
        sortedList.endBatchedUpdates();
    }

    @Override
    public void onMapClicked(Double longitude, Double latitude) {
        DialogFragment dialogFragment = MapDialogFragment.newInstance(longitude, latitude);
        // The context must be a FragmentActivity for the dialog to be shown; any other Context
        // fails the cast.
        ShowDialogHelper.showDialog(dialogFragment, (FragmentActivity) context, "TAG_MAP");
    }

    /**
     * Each holder keeps its row's view object so onBindViewHolder can bind directly.
     */
    static class LogbookViewHolder extends RecyclerView.ViewHolder {
        LogbookAdapterViewMvc viewMvc;

        LogbookViewHolder(LogbookAdapterViewMvc viewMvc) {
            super(viewMvc.getRootView());
            this.viewMvc = viewMvc;
        }
    }
}
