/*
 * Asks which of two key fob models the user has, then opens SetUpErrorSteps with matching
 * instructions. The two images act as a single-choice toggle whose state lives in each view's
 * selected flag. selectedChecker enables the continue button exactly when one image is selected.
 * The continue handler turns that choice into layout code 2 or 3, passed under
 * INTRO_ERROR_SET_LAYOUT.
 */
package de.talrolor.haveltec.ilockit.screens.setup.errors;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.talrolor.haveltec.ilockit.R;

public class SetUpErrorKeyFobFragment extends Fragment {

    private ImageView ivKeyFobModel1, ivKeyFobModel2;
    private Button btnContinue;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_error_key_fob, container, false);
        ivKeyFobModel1 = view.findViewById(R.id.fragment_intro_error_key_fob_model_1_iv);
        ivKeyFobModel2 = view.findViewById(R.id.fragment_intro_error_key_fob_model_2_iv);
        btnContinue = view.findViewById(R.id.fragment_intro_error_key_fob_continue_btn);
        Button btnBack = view.findViewById(R.id.fragment_intro_error_key_fob_back_btn);


        // Continue stays disabled until a model is picked, so its handler always finds one
        // selection.
        btnContinue.setEnabled(false);

        ivKeyFobModel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the other image first keeps at most one selected. For example, with
                // model 1 selected, tapping model 2 clears 1 and selects 2; tapping 2 again leaves
                // none selected and disables continue.
                if (ivKeyFobModel2.isSelected()) {
                    ivKeyFobModel2.setSelected(false);
                }
                ivKeyFobModel1.setSelected(!ivKeyFobModel1.isSelected());
                selectedChecker();
            }
        });

        ivKeyFobModel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivKeyFobModel1.isSelected()) {
                    ivKeyFobModel1.setSelected(false);
                }
                ivKeyFobModel2.setSelected(!ivKeyFobModel2.isSelected());
                selectedChecker();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetUpErrorSteps setUpErrorSteps = new SetUpErrorSteps();
                Bundle bundle = new Bundle();
                // Model 1 maps to code 2 and model 2 to code 3; SetUpErrorSteps reads this code to
                // choose its header and steps.
                if (ivKeyFobModel1.isSelected()) {
                    bundle.putInt("INTRO_ERROR_SET_LAYOUT", 2);
                    setUpErrorSteps.setArguments(bundle);
                } else if (ivKeyFobModel2.isSelected()) {
                    bundle.putInt("INTRO_ERROR_SET_LAYOUT", 3);
                    setUpErrorSteps.setArguments(bundle);
                }
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frameLayout, setUpErrorSteps, "TAG_ERROR_STEPS");
                // Putting the transaction on the back stack lets the steps screen's back button,
                // which pops the stack, return to this chooser.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops back to the screen that was shown before this fragment was added.
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    private void selectedChecker() {
        if (!ivKeyFobModel1.isSelected() && !ivKeyFobModel2.isSelected()) {
            btnContinue.setEnabled(false);
        } else {
            btnContinue.setEnabled(true);
        }
    }
}
