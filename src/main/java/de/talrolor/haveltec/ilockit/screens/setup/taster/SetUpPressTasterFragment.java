/*
 * Shows the first setup screen, starts the Bluetooth manager when the view is built, and on
 * confirm tells the host SetUpActivity which step to jump to. The jump depends on two booleans in
 * the activity's launch intent and on the device API level. The host must be a SetUpActivity,
 * because the click handler casts getActivity() to that class.
 */
package de.talrolor.haveltec.ilockit.screens.setup.taster;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;

public class SetUpPressTasterFragment extends Fragment {

    private static final String LOG_TAG = SetUpPressTasterFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_press_taster, container, false);
        TextView tvIntro = view.findViewById(R.id.fragment_first_intro_tv);

        Button confirmButton = view.findViewById(R.id.fragment_first_intro_forward_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing key reads as false. Only FIRST_I_LOCK_IT true with PERMISSIONS_GRANTED
                // false leads anywhere but step 1. Example: FIRST_I_LOCK_IT true,
                // PERMISSIONS_GRANTED false on API 23 (M) or later calls skip(4); on an older
                // device it calls skip(3). The other two branches both call skip(1), so every
                // other combination, including no extras at all, goes to step 1.
                if (getActivity().getIntent().getExtras() != null &&
                        getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") &&
                        !getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ((SetUpActivity) getActivity()).skip(4);    // skip to frag 4
                    } else {
                        ((SetUpActivity) getActivity()).skip(3);    // skip to frag 3
                    }
                } else if (getActivity().getIntent().getExtras() != null &&
                        getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") &&
                        getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                    ((SetUpActivity) getActivity()).skip(1);     // skip to frag 1
                } else {
                    ((SetUpActivity) getActivity()).skip(1);     // skip to frag 1
                }
            }
        });

        // This runs every time the view is created, not on a click, so returning to this screen
        // calls init and toggleBLE again.
        LEManager leManager = LEManagerImpl.getInstance();               // get Bluetooth instance
        // init gets the context before toggleBLE, keeping the order the manager is used in here.
        leManager.init(getContext());

        leManager.toggleBLE(true);                                       // turn Bluetooth on

        // The intro text is set from code, so it replaces any text given in the layout file.
        tvIntro.setText(getActivity().getResources().getString(R.string.first_intro_new_set_up_taster));

        return view;
    }
}
