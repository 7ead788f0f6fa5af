/*
 * Shows a help dialog with a header, up to five text lines, and a dot image beside each line.
 * onCreateView inflates the layout and stores the views in fields, then wires the close button. It
 * then calls setLayout, which reads the int under "INTRO_HELP_SET_LAYOUT" from the fragment
 * arguments and fills the texts for one of two help topics. The caller must therefore set that
 * argument before the dialog is shown.
 */
package de.talrolor.haveltec.ilockit.screens.setup.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.talrolor.haveltec.ilockit.R;

public class HelpDialogFragment extends DialogFragment {

    /**
     * Kept as fields, not locals, because setLayout writes to them after onCreateView has looked
     * them up.
     */
    private TextView tvHeader;
    private TextView tvHelpOne;
    private TextView tvHelpTwo;
    private TextView tvHelpThree;
    private TextView tvHelpFour;
    private TextView tvHelpFive;

    /**
     * Each dot pairs with the text line of the same number, so a line and its dot are hidden
     * together.
     */
    private ImageView ivDotOne;
    private ImageView ivDotTwo;
    private ImageView ivDotThree;
    private ImageView ivDotFour;
    private ImageView ivDotFive;

    /**
     * The framework recreates the fragment through this no-argument constructor on restore, so the
     * chosen topic has to travel in the arguments bundle, not in a constructor.
     */
    public HelpDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_help, container, false);

        tvHeader = view.findViewById(R.id.dialog_fragment_help_text_header_tv);
        tvHelpOne = view.findViewById(R.id.dialog_fragment_help_text_one_tv);
        tvHelpTwo = view.findViewById(R.id.dialog_fragment_help_text_two_tv);
        tvHelpThree = view.findViewById(R.id.dialog_fragment_help_text_three_tv);
        tvHelpFour = view.findViewById(R.id.dialog_fragment_help_text_four_tv);
        tvHelpFive = view.findViewById(R.id.dialog_fragment_help_text_five_tv);

        ivDotOne = view.findViewById(R.id.dialog_fragment_help_dot_one_iv);
        ivDotTwo = view.findViewById(R.id.dialog_fragment_help_dot_two_iv);
        ivDotThree = view.findViewById(R.id.dialog_fragment_help_dot_three_iv);
        ivDotFour = view.findViewById(R.id.dialog_fragment_help_dot_four_iv);
        ivDotFive = view.findViewById(R.id.dialog_fragment_help_dot_five_iv);

        Button closeBtn = view.findViewById(R.id.dialog_fragment_help_close_btn);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing the dialog also removes this fragment.
                getDialog().dismiss();
            }
        });

        // Must come after every findViewById above, because setLayout dereferences those fields.
        setLayout();

        return view;
    }

    private void setLayout() {
        // Bundle.getInt returns 0 when the key is absent, and 0 matches no case, so the texts from
        // the layout file stay unchanged.
        int layoutResId = getArguments().getInt("INTRO_HELP_SET_LAYOUT");

        switch (layoutResId) {

            case 1:           // search for taster problems

                // The search topic has only four lines, so the fifth line and its dot are set to
                // GONE. GONE, unlike INVISIBLE, also frees their space in the layout.
                tvHelpFive.setVisibility(View.GONE);
                ivDotFive.setVisibility(View.GONE);

                tvHeader.setText(R.string.dialog_fragment_help_search_error_text_header);
                tvHelpOne.setText(R.string.dialog_fragment_help_search_error_text_one);
                tvHelpTwo.setText(R.string.dialog_fragment_help_search_error_text_two);
                tvHelpThree.setText(R.string.dialog_fragment_help_search_error_text_three);
                tvHelpFour.setText(R.string.dialog_fragment_help_search_error_text_four);

                break;


            case 2:           // bonding taster problems

                // The bonding topic fills all five lines and leaves their visibility as inflated,
                // so the fifth line and dot show.
                tvHeader.setText(R.string.dialog_fragment_help_bonding_error_text_header);
                tvHelpOne.setText(R.string.dialog_fragment_help_bonding_error_text_one);
                tvHelpTwo.setText(R.string.dialog_fragment_help_bonding_error_text_two);
                tvHelpThree.setText(R.string.dialog_fragment_help_bonding_error_text_three);
                tvHelpFour.setText(R.string.dialog_fragment_help_bonding_error_text_four);
                tvHelpFive.setText(R.string.dialog_fragment_help_bonding_error_text_five);

                break;
        }
    }
}
