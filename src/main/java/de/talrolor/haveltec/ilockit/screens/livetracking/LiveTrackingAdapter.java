/*
 * Lists live-tracking positions in a RecyclerView: one header row at adapter position 0, then
 * entries kept in a SortedList ordered by the supplied comparator. Adapter position equals list
 * index plus one, and every lookup subtracts one. Tapping an entry marks it as focused, redraws
 * the old and new focused rows and passes the entry to the registered listener. Its direction icon
 * opens a maps directions URL to the entry's coordinates. Callers add data through add or the
 * exposed SortedList, and can move the focus with setSelectedItem.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import de.talrolor.haveltec.ilockit.screens.common.model.LiveTrackingData;

import java.util.Comparator;
import java.util.List;

public class LiveTrackingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String LOG_TAG = LiveTrackingAdapter.class.getName();


    /**
     * Type 0 is used only for adapter position 0; every other position uses type 1.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_SUB = 1;

    private Context context;

    private final SortedList<LiveTrackingData> sortedList;
    /**
     * Assigned before the initial addAll, because the SortedList compare callback reads it.
     */
    private final Comparator<LiveTrackingData> comparator;

    private OnItemClickListener onItemClickListener;

    /**
     * Must be registered before any entry is tapped, since the click handler calls it directly.
     */
    public interface OnItemClickListener {
        void onItemClicked(LiveTrackingData liveTrackingData);
    }

    /**
     * The header is never bound with data, so this holder keeps no view reference.
     */
    class ViewHolderHeader extends RecyclerView.ViewHolder {
        public ViewHolderHeader(LiveTrackingAdapterViewMvc liveTrackingAdapterViewMvc) {
            super(liveTrackingAdapterViewMvc.getRootView());
        }
    }

    class ViewHolderSub extends RecyclerView.ViewHolder{
        private LiveTrackingAdapterViewMvc liveTrackingAdapterViewMvc;

        public ViewHolderSub(LiveTrackingAdapterViewMvc liveTrackingAdapterViewMvc) {
            super(liveTrackingAdapterViewMvc.getRootView());
            this.liveTrackingAdapterViewMvc = liveTrackingAdapterViewMvc;
        }

    }

    public LiveTrackingAdapter(Context context, List<LiveTrackingData> data, Comparator<LiveTrackingData> comparator) {
        // The callback turns SortedList change events into RecyclerView notifications.
        this.sortedList = new SortedList<>(LiveTrackingData.class, new SortedList.Callback<LiveTrackingData>() {
            @Override
            public int compare(LiveTrackingData o1, LiveTrackingData o2) {
                return LiveTrackingAdapter.this.comparator.compare(o1, o2);
            }

            @Override
            public void onChanged(int position, int count) {
                // SortedList positions are shifted by the header, so a change at list index i
                // refreshes adapter row i + 1.
                notifyItemRangeChanged(position + 1, count);
            }

            @Override
            public boolean areContentsTheSame(LiveTrackingData oldItem, LiveTrackingData newItem) {
                // Returning false makes every replaced entry redraw its row.
                return false;
            }

            @Override
            public boolean areItemsTheSame(LiveTrackingData item1, LiveTrackingData item2) {
                // SortedList matches an added entry against existing ones by dateTime to decide
                // whether it replaces one.
                return item1.getDateTime().equals(item2.getDateTime());
            }

            @Override
            public void onInserted(int position, int count) {
                // An insert at list index i appears at adapter row i + 1, after the header.
                notifyItemRangeInserted(position + 1, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });

        this.context = context;
        this.comparator = comparator;

        // addAll sorts the initial data with the comparator and reports it through onInserted.
        this.sortedList.addAll(data);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_HEADER) {
            LiveTrackingAdapterViewMvcImpl liveTrackingAdapterViewMvc = new LiveTrackingAdapterViewMvcImpl(LayoutInflater.from(context),
                    parent, LiveTrackingLocationViewType.HEADER);
            return new ViewHolderHeader(liveTrackingAdapterViewMvc);
        } else if (viewType == VIEW_TYPE_SUB) {
            LiveTrackingAdapterViewMvcImpl liveTrackingAdapterViewMvc = new LiveTrackingAdapterViewMvcImpl(LayoutInflater.from(context),
                    parent, LiveTrackingLocationViewType.SUB);
            return new ViewHolderSub(liveTrackingAdapterViewMvc);
        }
        return null;
    }

    /**
     * Holds an adapter position, not a list index. The initial 0 is the header, so no entry starts
     * highlighted; focusing the third entry stores 3.
     */
    private int focuesdItem = 0;

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == VIEW_TYPE_SUB) {
            final ViewHolderSub holder1 = (ViewHolderSub) holder;
            // adapter position 0 is the header, so list entries are shifted by one
            holder1.liveTrackingAdapterViewMvc.bindLiveTrackingData(sortedList.get(position - 1));
            // Only the focused row is highlighted and shows the direction icon; INVISIBLE keeps
            // the icon's space so rows stay aligned.
            holder1.liveTrackingAdapterViewMvc.setItemSelected(focuesdItem == position);
            holder1.liveTrackingAdapterViewMvc.setDirectionVisibility(focuesdItem == position ? View.VISIBLE : View.INVISIBLE);

            // The listener is set again on each bind, so a recycled holder acts on its current
            // row.
            holder1.liveTrackingAdapterViewMvc.getItem().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Redrawing the old row, then the new one, moves the highlight.
                    // getAdapterPosition reads the row's position at click time, after any inserts
                    // since binding.
                    notifyItemChanged(focuesdItem);
                    focuesdItem = holder.getAdapterPosition();
                    notifyItemChanged(focuesdItem);
                    // Subtracting one maps the adapter position back to the list index.
                    onItemClickListener.onItemClicked(sortedList.get(focuesdItem - 1));
                }
            });

            holder1.liveTrackingAdapterViewMvc.getDirection().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds an https URL with path maps/dir/ (the empty segment adds the trailing
                    // slash), api=1 and destination set to latitude and longitude joined by a
                    // comma.
                    Uri.Builder us = new Uri.Builder();
                        us.scheme("https").authority("www.google.com")
                                .appendPath("maps")
                                .appendPath("dir")
                                .appendPath("")
                                .appendQueryParameter("api", "1")
                                .appendQueryParameter("destination", sortedList.get(holder.getAdapterPosition() - 1).getLatitude() + "," + sortedList.get(holder.getAdapterPosition() - 1).getLongitude())
                        ;

                    String url = us.build().toString();

                    Log.d("Directions", url);

                    // ACTION_VIEW lets the system choose an app that can open the URL.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                }
            });
        }
    }

    /**
     * Edits made directly on this list still notify the adapter through the SortedList callback.
     */
    public SortedList<LiveTrackingData> getSortedList() {
        return sortedList;
    }

    /**
     * Takes an adapter position (list index + 1) and redraws the old and new focused rows.
     */
    public void setSelectedItem(int position) {
        notifyItemChanged(focuesdItem);
        focuesdItem = position;
        notifyItemChanged(position);
    }


    /**
     * SortedList places the entry by the comparator and triggers the matching notification.
     */
    public void add(LiveTrackingData liveTrackingData) {
        sortedList.add(liveTrackingData);
    }

    public void add(List<LiveTrackingData> liveTrackingDatas) {
        sortedList.addAll(liveTrackingDatas);
    }

    public void registerListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // one extra row for the header
        return sortedList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = VIEW_TYPE_HEADER;
        if (position != 0) {
            viewType = VIEW_TYPE_SUB;
        }
        return viewType;
    }


}
