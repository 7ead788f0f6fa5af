/*
 * Shows numbered troubleshooting steps chosen by an integer code stored under
 * INTRO_ERROR_SET_LAYOUT in its arguments. setLayout edits the inflated five-step layout after all
 * views are found: it hides unused rows and fills the header and step texts for code 2, 3 or 4.
 * Without arguments, the fragment sends the user back to SetUpActivity instead. The restart button
 * reopens SetUpActivity in a fresh task with BACK_TO_SET_UP_FROM_ERROR set.
 */
package de.talrolor.haveltec.ilockit.screens.setup.errors;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;

public class SetUpErrorSteps extends Fragment {

    /**
     * Held as fields because setLayout, a separate method, edits them after onCreateView has
     * looked them up.
     */
    private TextView tvHeader;
    private TextView tvStepOne, tvStepTwo, tvStepThree, tvStepFour, tvStepFive;
    private ImageView ivStepOne, ivStepTwo, ivStepThree, ivStepFour, ivStepFive;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_error_steps, container, false);
        tvHeader = view.findViewById(R.id.fragment_intro_error_steps_header_tv);
        tvStepOne = view.findViewById(R.id.fragment_intro_error_steps_one_tv);
        tvStepTwo = view.findViewById(R.id.fragment_intro_error_steps_two_tv);
        tvStepThree = view.findViewById(R.id.fragment_intro_error_steps_three_tv);
        tvStepFour = view.findViewById(R.id.fragment_intro_error_steps_four_tv);
        tvStepFive = view.findViewById(R.id.fragment_intro_error_steps_five_tv);
        ivStepOne = view.findViewById(R.id.fragment_intro_error_steps_one_iv);
        ivStepTwo = view.findViewById(R.id.fragment_intro_error_steps_two_iv);
        ivStepThree = view.findViewById(R.id.fragment_intro_error_steps_three_iv);
        ivStepFour = view.findViewById(R.id.fragment_intro_error_steps_four_iv);
        ivStepFive = view.findViewById(R.id.fragment_intro_error_steps_five_iv);
        Button btnRestart = view.findViewById(R.id.fragment_intro_error_steps_btn);


        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start activity
                Intent intent = new Intent(getActivity(), SetUpActivity.class);
                // The extra marks that SetUpActivity is entered again from this error screen, and
                // the flags clear the existing task so back cannot return here.
                intent.putExtra("BACK_TO_SET_UP_FROM_ERROR", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        Button btnBack = view.findViewById(R.id.fragment_intro_error_steps_back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous fragment, such as the key fob chooser when that screen's
                // continue button opened this one.
                getFragmentManager().popBackStack();
            }
        });

        // Must run after every findViewById above, since each branch writes to those fields.
        setLayout();

        return view;
    }

    private void setLayout() {
        if (getArguments() != null) {
            // getInt yields 0 when the key is absent, which falls to default and keeps the layout
            // as inflated.
            int setLayout = getArguments().getInt("INTRO_ERROR_SET_LAYOUT");
            switch (setLayout) {
                // Code 2 shows four steps: row five is hidden and rows one to four get the first
                // key fob model's texts.
                case 2:
                    ivStepFive.setVisibility(View.GONE);
                    tvStepFive.setVisibility(View.GONE);
                    tvHeader.setText(R.string.fragment_intro_error_key_fob_header);
                    tvStepOne.setText(R.string.fragment_intro_erro_key_fob_v1_step_one);
                    tvStepTwo.setText(R.string.fragment_intro_error_key_fob_v1_step_two);
                    tvStepThree.setText(R.string.fragment_intro_error_key_fob_v1_step_three);
                    tvStepFour.setText(R.string.fragment_intro_error_key_fob_v1_step_four);
                    break;
                // Code 3 shows three steps for the second key fob model, hiding rows four and
                // five.
                case 3:
                    ivStepFive.setVisibility(View.GONE);
                    tvStepFive.setVisibility(View.GONE);
                    ivStepFour.setVisibility(View.GONE);
                    tvStepFour.setVisibility(View.GONE);
                    tvHeader.setText(R.string.fragment_intro_error_key_fob_header);
                    tvStepOne.setText(R.string.fragment_intro_error_key_fob_v2_step_one);
                    tvStepTwo.setText(R.string.fragment_intro_error_key_fob_v2_step_two);
                    tvStepThree.setText(R.string.fragment_intro_error_key_fob_v2_step_three);
                    break;
                // Code 4 also shows three steps, but with the color code header and texts; the key
                // fob screen only sends 2 or 3.
                case 4:
                    ivStepFive.setVisibility(View.GONE);
                    ivStepFour.setVisibility(View.GONE);
                    tvStepFive.setVisibility(View.GONE);
                    tvStepFour.setVisibility(View.GONE);
                    tvHeader.setText(R.string.fragment_intro_error_color_code_header);
                    tvStepOne.setText(R.string.fragment_intro_error_color_code_step_one);
                    tvStepTwo.setText(R.string.fragment_intro_error_color_code_step_two);
                    tvStepThree.setText(R.string.fragment_intro_error_color_code_step_three);
                    break;
                default:
                    break;
            }
        } else {
            // Unlike the restart button, this path sets no task flags; it finishes the hosting
            // activity itself after starting SetUpActivity.
            Intent intent = new Intent(getActivity(), SetUpActivity.class);
            intent.putExtra("BACK_TO_SET_UP_FROM_ERROR", true);
            startActivity(intent);
            getActivity().finish();
        }
    }
}
