/*
 * Asks the user a yes-or-no question during setup and reports the answer to the host activity
 * through the SetUpListener interface. onAttach takes the listener from the attaching context. The
 * two buttons use it: yes jumps to step 2, no shows the help view. onAttach runs before
 * onCreateView, so the listener is set by the time the buttons can be tapped.
 */
package de.talrolor.haveltec.ilockit.screens.setup.taster;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpLayoutViews;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpListener;

public class SetUpTasterFragment extends Fragment {

    private static final String LOG_TAG = SetUpTasterFragment.class.getName();

    /**
     * Stays null when the host does not implement SetUpListener, because onAttach only logs the
     * failed cast.
     */
    private SetUpListener setUpListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_taster, container, false);

        Button yesButton = view.findViewById(R.id.fragment_intro_taster_yes_btn);
        Button noButton = view.findViewById(R.id.fragment_intro_taster_no_btn);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The step number is handed to the host, which decides what step 2 shows.
                setUpListener.skip(2);                              // skip to frag 2
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike yes, this does not move to another step. It asks the host to show its
                // help layout.
                setUpListener.showLayout(SetUpLayoutViews.HELP_VIEW);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity arrives as the context, so this cast succeeds only when that
            // activity implements SetUpListener.
            setUpListener = (SetUpListener) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "onAttach: activity doesnt impl. this interface", e);
        }
    }
}
