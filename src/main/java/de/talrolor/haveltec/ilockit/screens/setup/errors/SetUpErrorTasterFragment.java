/*
 * Shows a screen of setup fault choices and sends each button to its own follow-up screen. The
 * smartphone and color-code buttons both open a SetUpErrorSteps fragment and differ only in the
 * int they put under "INTRO_ERROR_SET_LAYOUT". The key-fob button opens SetUpErrorKeyFobFragment
 * instead. All three swap the fragment in R.id.frameLayout and push the swap onto the back stack.
 * The back button does not pop that stack: it restarts SetUpActivity in a fresh task.
 */
package de.talrolor.haveltec.ilockit.screens.setup.errors;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;

public class SetUpErrorTasterFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The third argument is false so that the fragment framework, not the inflater, attaches
        // the returned view to the container.
        View view = inflater.inflate(R.layout.fragment_intro_error_taster, container, false);

        Button smartphoneSetButton = view.findViewById(R.id.fragment_intro_error_taster_smartphone_set_btn);
        Button keyFobSetButton = view.findViewById(R.id.fragment_intro_error_taster_key_fob_set_btn);
        Button colorCodeSetButton = view.findViewById(R.id.fragment_intro_error_taster_color_code_set_btn);
        Button backButton = view.findViewById(R.id.fragment_intro_error_taster_back_btn);

        smartphoneSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetUpErrorSteps setTextFragment = new SetUpErrorSteps();
                Bundle newBundle = new Bundle();
                // SetUpErrorSteps receives this value through its arguments bundle, which the
                // framework keeps when it recreates the fragment, unlike a constructor parameter.
                newBundle.putInt("INTRO_ERROR_SET_LAYOUT", 1);
                setTextFragment.setArguments(newBundle);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Both step buttons use the same tag, so lookups by "TAG_ERROR_STEPS" find
                // whichever variant is showing.
                ft.replace(R.id.frameLayout, setTextFragment, "TAG_ERROR_STEPS");
                // Adding the replace to the back stack means the system back key undoes it and
                // brings this fault screen back.
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        keyFobSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frameLayout, new SetUpErrorKeyFobFragment(), "TAG_ERROR_KEY_FOB");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        colorCodeSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetUpErrorSteps setTextFragment = new SetUpErrorSteps();
                Bundle newBundle = new Bundle();
                // Same path as the smartphone button except for the value 4 under the same key.
                newBundle.putInt("INTRO_ERROR_SET_LAYOUT", 4);
                setTextFragment.setArguments(newBundle);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frameLayout, setTextFragment, "TAG_ERROR_STEPS");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainActivity = new Intent(getActivity(), SetUpActivity.class);
                // The new SetUpActivity instance can read this boolean from its intent to tell
                // that it was reached from the fault screens.
                mainActivity.putExtra("BACK_TO_SET_UP_FROM_ERROR", true);
                // FLAG_ACTIVITY_CLEAR_TASK together with FLAG_ACTIVITY_NEW_TASK ends the task's
                // current activities, this fragment's host included, so the restarted setup screen
                // is the only one left and back does not return here.
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainActivity);
            }
        });
        return view;
    }
}
