/*
 * Shows a rating dialog in which the user first picks thumbs up or thumbs down and then uses the
 * buttons that the choice reveals. Thumbs up reveals the store button and thumbs down reveals the
 * support button, and both hide the not-rate button. The outcome is stored through
 * SharedPreferencesManager under HAS_RATED, and the later button also stores the time under
 * LAST_RATING_CHECK.
 */
package de.talrolor.haveltec.ilockit.screens.rating;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.help.support.SupportActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class RatingDialogFragment extends DialogFragment {

    /**
     * View references filled in onCreateView and read by the click listeners, so they are valid
     * only once the view has been inflated.
     */
    private Button btnGoToSupport;
    private TextView tvRateMsg;
    private Button btnNotRate;
    private Button btnLater;
    private Button btnGoToStore;
    private ImageView ivThumpsUp;
    private ImageView ivThumpsDown;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_rating, container, false);

        btnGoToSupport  = view.findViewById(R.id.dialog_fragment_rating_go_to_support_btn);
        tvRateMsg       = view.findViewById(R.id.dialog_fragment_rating_text_tv);
        btnNotRate      = view.findViewById(R.id.dialog_fragment_rating_not_rate_btn);
        btnLater        = view.findViewById(R.id.dialog_fragment_rating_later_btn);
        btnGoToStore    = view.findViewById(R.id.dialog_fragment_rating_go_to_store_btn);
        ivThumpsUp      = view.findViewById(R.id.dialog_fragment_rating_thumps_up_iv);
        ivThumpsDown    = view.findViewById(R.id.dialog_fragment_rating_thumps_down_iv);

        ivThumpsDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two thumbs work as a pair: selecting one clears the other, so at most one is
                // selected at a time.
                if (ivThumpsUp.isSelected()) {
                    ivThumpsUp.setSelected(false);
                }

                ivThumpsDown.setSelected(true);
                // Thumbs down shows support and removes the store button with GONE, while thumbs
                // up makes support only INVISIBLE, which keeps its layout space reserved.
                btnGoToSupport.setVisibility(View.VISIBLE);
                tvRateMsg.setVisibility(View.VISIBLE);
                tvRateMsg.setText(R.string.dialog_fragment_rating_dont_like_text);
                btnNotRate.setVisibility(View.GONE);
                btnGoToStore.setVisibility(View.GONE);

                // HAS_RATED is saved as soon as a thumb is tapped, so closing the dialog
                // afterwards without pressing another button still counts as rated.
                SharedPreferencesManager.getInstance().save("HAS_RATED", true);
            }
        });

        ivThumpsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivThumpsDown.isSelected()) {
                    ivThumpsDown.setSelected(false);
                }

                ivThumpsUp.setSelected(true);
                tvRateMsg.setVisibility(View.VISIBLE);
                tvRateMsg.setText(R.string.dialog_fragment_rating_like_text);
                btnNotRate.setVisibility(View.GONE);
                btnGoToStore.setVisibility(View.VISIBLE);
                btnGoToSupport.setVisibility(View.INVISIBLE);

                SharedPreferencesManager.getInstance().save("HAS_RATED", true);
            }
        });

        btnGoToStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store through Utils.goToAppStore and then closes the dialog. HAS_RATED
                // is already true from the thumbs up tap.
                Utils.goToAppStore(getContext());
                getDialog().dismiss();
            }
        });

        btnGoToSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra carries the feedback text to SupportActivity. The host activity is
                // finished before the dialog is dismissed, so Back from support does not return to
                // it.
                Intent i = new Intent(getActivity(), SupportActivity.class);
                i.putExtra("FEEDBACK_I_LOCK_IT", getString(R.string.feedback_i_lock_it_app));
                getActivity().startActivity(i);
                getActivity().finish();
                getDialog().dismiss();
            }
        });

        btnNotRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining saves HAS_RATED as true, the same value a thumb tap saves, and stores
                // no timestamp.
                SharedPreferencesManager.getInstance().save("HAS_RATED", true);
                getDialog().dismiss();
            }
        });

        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current time in milliseconds and sets HAS_RATED to false, which
                // undoes a thumb tap made earlier in this dialog.
                SharedPreferencesManager.getInstance().save("LAST_RATING_CHECK", System.currentTimeMillis());
                SharedPreferencesManager.getInstance().save("HAS_RATED", false);
                getDialog().dismiss();
            }
        });

        return view;
    }
}
