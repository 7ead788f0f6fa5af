/*
 * Renders one logbook row: bindLogbook reads the entry's event type and fills the row's text with
 * a message plus the entry time. It also sets an event icon and decides which of two map icons to
 * show. Only closed lock-state entries with nonzero coordinates get a clickable map icon. A click
 * on that icon passes the entry's longitude and latitude to every registered listener.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

import org.threeten.bp.format.DateTimeFormatter;

public class LogbookAdapterViewMvcImpl extends BaseObservableViewMvc<LogbookAdapterViewMvc.Listener> implements LogbookAdapterViewMvc {

    TextView tvEvent;
    ImageView ivFilter, ivMap, ivDisableMap;

    /**
     * Inflates the row layout with attachToRoot false, so the list attaches it to the parent, then
     * looks up the text view and three icon views in that layout.
     */
    public LogbookAdapterViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.history_list_item, parent, false));
        tvEvent = findViewById(R.id.history_list_item_text);
        ivFilter = findViewById(R.id.history_list_item_iv);
        ivMap = findViewById(R.id.history_list_item_map_iv);
        ivDisableMap = findViewById(R.id.history_list_item_disable_map_iv);
    }

    @Override
    public void bindLogbook(final Logbook logbook) {
        // A null entry leaves the row's views unchanged.
        if (logbook != null) {
            switch (logbook.getEvent()) {
                case ALARM:
                    ivMap.setVisibility(View.GONE);
                    ivDisableMap.setVisibility(View.GONE);
                    // The text is the localized message, a line break, then the time in the
                    // pattern dd.MM.yyyy - HH:mm. getHistoryTime must carry both date and time
                    // fields, or the formatter throws.
                    tvEvent.setText(getContext().getString(R.string.history_entry_alarm) + "\n" + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(logbook.getHistoryTime()));
                    ivFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_alarm));
                    break;
                case LOCKSTATE:
                    // Lockstate 0 marks an opened lock and 1 a closed one, per the inline
                    // comments. A null or any other lockstate value changes no view.
                    if (logbook.getLockstate() != null && logbook.getLockstate() == 0) { // open
                        ivMap.setVisibility(View.GONE);
                        ivDisableMap.setVisibility(View.GONE);
                        tvEvent.setText(getContext().getString(R.string.history_entry_opened) + "\n" + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(logbook.getHistoryTime()));
                        ivFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_geoeffnet));
                    } else if (logbook.getLockstate() != null && logbook.getLockstate() == 1) { // closed
                        tvEvent.setText(getContext().getString(R.string.history_entry_closed) + "\n" + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(logbook.getHistoryTime()));
                        ivFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_geschlossen));
                        // Zero in either coordinate counts as no position. For example, longitude
                        // 13.4 with latitude 0 shows the disabled map icon and hides the clickable
                        // one.
                        if (logbook.getLongitude() == 0 || logbook.getLatitude() == 0) {
                            ivDisableMap.setVisibility(View.VISIBLE);
                            ivMap.setVisibility(View.GONE);
                        } else {
                            ivMap.setVisibility(View.VISIBLE);
                            ivDisableMap.setVisibility(View.GONE);
                            // setOnClickListener replaces any listener from an earlier bind.
                            // Because the click handler captures the final logbook, it reports
                            // this entry's coordinates.
                            ivMap.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    for (LogbookAdapterViewMvc.Listener listener : getListeners()) {
                                        // Arguments go longitude first, then latitude.
                                        listener.onMapClicked(logbook.getLongitude(), logbook.getLatitude());
                                    }
                                }
                            });
                        }

                    }
                    break;
                case LOCK_ERROR:
                    // Each of the three codes picks its own message, and all three share the
                    // lock-error icon. Any other code matches no case and changes no view.
                    switch (logbook.getLockstateError()) {
                        case 0x51:
                            ivMap.setVisibility(View.GONE);
                            ivDisableMap.setVisibility(View.GONE);
                            tvEvent.setText(getContext().getString(R.string.history_error_move_lock) + "\n" + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(logbook.getHistoryTime()));
                            ivFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_schliessfehler));
                            break;
                        case 0x52:
                            ivMap.setVisibility(View.GONE);
                            ivDisableMap.setVisibility(View.GONE);
                            tvEvent.setText(getContext().getString(R.string.history_error_lock_blocked_while_closing) + "\n" + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(logbook.getHistoryTime()));
                            ivFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_schliessfehler));
                            break;
                        case 0x53:
                            ivMap.setVisibility(View.GONE);
                            ivDisableMap.setVisibility(View.GONE);
                            tvEvent.setText(getContext().getString(R.string.history_error_lock_blocking_while_opening) + "\n" + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(logbook.getHistoryTime()));
                            ivFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_schliessfehler));
                            break;
                    }
                    break;
            }
        }
    }

}
