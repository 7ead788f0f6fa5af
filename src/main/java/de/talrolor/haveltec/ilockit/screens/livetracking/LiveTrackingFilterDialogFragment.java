/*
 * Lets the user pick, with a seek bar, how many days back the tracking period reaches, and reports
 * the choice when OK is pressed. The starting day count comes from the arguments built by
 * newInstance. The label shows today for 0, yesterday for 1 and a formatted day count otherwise.
 * value holds the current choice until OK hands it to the registered Listener. Cancel closes the
 * dialog without calling the listener, and the dialog cannot be cancelled by back press or an
 * outside touch.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.talrolor.haveltec.ilockit.R;

public class LiveTrackingFilterDialogFragment extends DialogFragment {
    /**
     * Day count sent to the listener; it is 0 until set from the arguments or the seek bar.
     */
    private int value;
    private Listener listener;

    /**
     * The day count travels in the arguments bundle under MINUS_DAYS, so it is read again in
     * onCreateView.
     */
    public static LiveTrackingFilterDialogFragment newInstance(int minusDays) {
        Bundle args = new Bundle();
        args.putInt("MINUS_DAYS", minusDays);
        LiveTrackingFilterDialogFragment fragment = new LiveTrackingFilterDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_live_tracking_filter, container, false);

        setCancelable(false);

        final SeekBar sbFilter = rootView.findViewById(R.id.dialog_fragment_live_tracking_filter_sb);
        final TextView tvDate = rootView.findViewById(R.id.dialog_fragment_live_tracking_filter_date_tv);

        if (getArguments() != null) {
            int minusDays = getArguments().getInt("MINUS_DAYS");

            if(minusDays == 0) {
                tvDate.setText(R.string.tracking_period_today);
            } else if(minusDays == 1) {
                tvDate.setText(R.string.tracking_period_yesterday);
            } else {
                tvDate.setText(getString(R.string.tracking_period_days, ""+minusDays));
            }

            // The change listener is not attached yet, so value is set here; without that,
            // OK would report 0 if the user never moves the bar.
            value = minusDays;
            sbFilter.setProgress(minusDays);
        } else {
            // Without arguments the label shows today while value stays 0, which matches that
            // label.
            tvDate.setText(R.string.tracking_period_today);
        }

        Button btnOk = rootView.findViewById(R.id.dialog_fragment_live_tracking_filter_ok_btn);
        Button btnCancel = rootView.findViewById(R.id.dialog_fragment_live_tracking_filter_cancel_btn);

        sbFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates value on every change, including drags, so OK sends the last position
                // shown.
                value = progress;

                if(value == 0) {
                    tvDate.setText(R.string.tracking_period_today);
                } else if(value == 1) {
                    tvDate.setText(R.string.tracking_period_yesterday);
                } else {
                    tvDate.setText(getString(R.string.tracking_period_days, ""+value));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // The user changed its mind
        btnCancel.setOnClickListener(view -> getDialog().cancel());

        btnOk.setOnClickListener(view -> {
            // registerListener must have been called before OK is tapped, since the listener field
            // is called directly after the dialog is dismissed.
            getDialog().dismiss();
            listener.onFilterChanged(value);
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // Stretch the dialog window to the full width
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Set the width of the dialog
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Set the height of the dialog
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window = getDialog().getWindow();
        // The edited params are handed back to the window so the new width and height take effect
        // before super.onResume.
        window.setAttributes(params);

        super.onResume();
    }

    /**
     * Register listener
     * @param listener Listener notified when the filter changes
     */
    public void registerListener(Listener listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.listener = listener;
    }

    /**
     * Listener for filter changes
     */
    interface Listener {
        /**
         * Receives the day count chosen on OK, with 0 meaning today.
         */
        void onFilterChanged(int minusDays);
    }
}
