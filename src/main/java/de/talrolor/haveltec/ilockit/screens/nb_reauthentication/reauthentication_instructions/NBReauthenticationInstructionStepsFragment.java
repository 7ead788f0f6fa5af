/*
 * Shows one of three sets of reauthentication instructions. onCreateView inflates the layout and
 * keeps the header, five step texts and five step images in fields. setInstructions later fills
 * those fields from string resources chosen by an NBReauthenticationOptions value. SMARTPHONE
 * shows all five steps, while KEY_FOB and COLOR_CODE hide steps four and five and fill only three.
 * The host activity is cast to NBReauthenticationListener in onAttach, and the fragment's single
 * button asks it to go to page 2.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.NBReauthenticationListener;

public class NBReauthenticationInstructionStepsFragment extends Fragment {

    private static final String LOG_TAG =
            NBReauthenticationInstructionStepsFragment.class.getName();
    /**
     * Host activity, cast in onAttach and used only by the button to request page 2; it is left
     * unassigned when the cast fails, because the exception is only logged.
     */
    private NBReauthenticationListener nbReauthenticationListener;


    /**
     * The step images and texts are kept as fields because setInstructions changes their
     * visibility and text after inflation; they are null until onCreateView has run.
     */
    private ImageView ivStepOne;
    private ImageView ivStepTwo;
    private ImageView ivStepThree;
    private ImageView ivStepFour;
    private ImageView ivStepFive;

    private TextView tvStepOne;
    private TextView tvStepTwo;
    private TextView tvStepThree;
    private TextView tvStepFour;
    private TextView tvStepFive;
    /**
     * The header is reassigned by every branch of setInstructions, so its layout text only shows
     * before the first call.
     */
    private TextView tvHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(
                R.layout.fragment_nb_reauthentication_instruction_steps,
                container,
                false);

        //TextViews
         tvHeader = (TextView) view
                .findViewById(R.id.fragment_nb_reauthentication_instruction_steps_header_tv);
        // The views are first read into locals and then copied into the fields under the Binding
        // section, so the fields are all set before onCreateView returns.
        TextView nbReauthenticationInstructionStepsFragmentTvStepOne = (TextView) view
                .findViewById(R.id.fragment_nb_reauthentication_instruction_steps_one_tv);
        TextView nbReauthenticationInstructionStepsFragmentTvStepTwo = (TextView) view
                .findViewById(R.id.fragment_nb_reauthentication_instruction_steps_two_tv);
        TextView nbReauthenticationInstructionStepsFragmentTvStepThree = (TextView) view
                .findViewById(R.id.fragment_nb_reauthentication_instruction_steps_three_tv);
        TextView nbReauthenticationInstructionStepsFragmentTvStepFour = (TextView) view
                .findViewById(R.id.fragment_nb_reauthentication_instruction_steps_four_tv);
        TextView nbReauthenticationInstructionStepsFragmentTvStepFive = (TextView) view
                .findViewById(R.id.fragment_nb_reauthentication_instruction_steps_five_tv);

        //ImageView
        ImageView nbReauthenticationInstructionStepsFragmentIvStepOne = (ImageView) view
                .findViewById(R.id.fragment_nb_reauthentication_instruction_steps_one_iv);
        ImageView nbReauthenticationInstructionStepsFragmentIvStepTwo = (ImageView) view
                .findViewById(R.id.fragment_nb_reauthentication_instruction_steps_two_iv);
        ImageView nbReauthenticationInstructionStepsFragmentIvStepThree = (ImageView) view
                .findViewById(R.id.fragment_nb_reauthentication_instruction_steps_three_iv);
        ImageView nbReauthenticationInstructionStepsFragmentIvStepFour = (ImageView) view
                .findViewById(R.id.fragment_nb_reauthentication_instruction_steps_four_iv);
        ImageView nbReauthenticationInstructionStepsFragmentIvStepFive = (ImageView) view
                .findViewById(R.id.fragment_nb_reauthentication_instruction_steps_five_iv);
        //Binding
        tvStepOne = nbReauthenticationInstructionStepsFragmentTvStepOne;
        tvStepTwo = nbReauthenticationInstructionStepsFragmentTvStepTwo;
        tvStepThree = nbReauthenticationInstructionStepsFragmentTvStepThree;
        tvStepFour = nbReauthenticationInstructionStepsFragmentTvStepFour;
        tvStepFive = nbReauthenticationInstructionStepsFragmentTvStepFive;

        ivStepOne = nbReauthenticationInstructionStepsFragmentIvStepOne;
        ivStepTwo = nbReauthenticationInstructionStepsFragmentIvStepTwo;
        ivStepThree = nbReauthenticationInstructionStepsFragmentIvStepThree;
        ivStepFour = nbReauthenticationInstructionStepsFragmentIvStepFour;
        ivStepFive = nbReauthenticationInstructionStepsFragmentIvStepFive;


        // The one button on this screen moves the flow on to the next page through the listener.
        final Button button = view
                .findViewById(R.id.fragment_nb_reauthentication_instruction_steps_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page index 2 goes to the host activity unchanged; which screen that index stands
                // for is decided by the listener's implementation.
                nbReauthenticationListener.goToPage(2);
            }
        });


        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {

            // The cast throws ClassCastException when the context does not implement
            // NBReauthenticationListener; the catch only logs it.
            nbReauthenticationListener = (NBReauthenticationListener) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "onAttach: activity dosent impl. this interface", e);

        }
    }

    /**
     * Sets the instruction steps corresponding to the selected option.
     * @param reauthenticationOptions the selected reauthentication option
     */
    public void setInstructions(NBReauthenticationOptions
            reauthenticationOptions) {
        // setInstructions needs onCreateView to have run first, or the view fields are still null.
        // Because switching on an enum calls ordinal(), a null option throws NullPointerException
        // before any case runs.
        switch (reauthenticationOptions){
            case SMARTPHONE:
                // Steps four and five are made visible again because an earlier KEY_FOB or
                // COLOR_CODE call on the same views may have set them to GONE.
                ivStepFive.setVisibility(View.VISIBLE);
                tvStepFive.setVisibility(View.VISIBLE);
                ivStepFour.setVisibility(View.VISIBLE);
                tvStepFour.setVisibility(View.VISIBLE);

                tvHeader.setText(R.string.fragment_intro_error_taster_smartpone_already_set_up);
                tvStepOne.setText((R.string.fragment_intro_error_smartphone_open_app_on_set_smartphone));
                tvStepTwo.setText(R.string.fragment_intro_error_smartphone_smartphone_connected_to_i_lock_it);
                tvStepThree.setText(R.string.fragment_intro_error_smartpohne_open_settings);
                tvStepFour.setText(R.string.fragment_intro_error_smartphone_open_more_settings);
                tvStepFive.setText(R.string.fragment_intro_error_smartphone_choose_option_learn_smartphone);
                break;
            case KEY_FOB:
                // GONE hides the two extra steps and also removes their layout space. Their old
                // texts are not cleared, but they cannot be seen until SMARTPHONE shows them
                // again.
                ivStepFive.setVisibility(View.GONE);
                tvStepFive.setVisibility(View.GONE);
                ivStepFour.setVisibility(View.GONE);
                tvStepFour.setVisibility(View.GONE);

                tvHeader.setText(R.string.fragment_intro_error_key_fob_header);
                tvStepOne.setText(R.string.fragment_intro_error_key_fob_v2_step_one);
                tvStepTwo.setText(R.string.fragment_intro_error_key_fob_v2_step_two);
                tvStepThree.setText(R.string.fragment_intro_error_key_fob_v2_step_three);
                break;
            case COLOR_CODE:
                ivStepFive.setVisibility(View.GONE);
                ivStepFour.setVisibility(View.GONE);
                tvStepFive.setVisibility(View.GONE);
                tvStepFour.setVisibility(View.GONE);

                // Like KEY_FOB, this case fills only the header and the first three steps.
                tvHeader.setText(R.string.fragment_intro_error_color_code_header);
                tvStepOne.setText(R.string.fragment_intro_error_color_code_step_one);
                tvStepTwo.setText(R.string.fragment_intro_error_color_code_step_two);
                tvStepThree.setText(R.string.fragment_intro_error_color_code_step_three);
                break;

        }
    }
}
