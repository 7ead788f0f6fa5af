/*
 * Asks the user a yes/no question: yes moves the host to page 3, and no reports the TASTER error
 * to the host.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;

public class NBReauthenticationTasterFragment extends Fragment {

    private static final String LOG_TAG = NBReauthenticationTasterFragment.class.getName();

    /**
     * Set from the host in onAttach and left null if the cast there fails; both click handlers
     * call it.
     */
    private NBReauthenticationListener nbReauthenticationListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nb_reauthentication_taster, container, false);

        Button btnYes = view.findViewById(R.id.fragment_nb_reauthentication_taster_yes_btn);
        Button btnNo = view.findViewById(R.id.fragment_nb_reauthentication_taster_no_btn);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nbReauthenticationListener.goToPage(3);
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nbReauthenticationListener.errors(NBReauthenticationErrors.TASTER);
            }
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A failed cast is only logged, so the fragment still attaches without a listener.
        try {
            nbReauthenticationListener = (NBReauthenticationListener) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "onAttach: activity dosent impl. this interface", e);
        }
    }
}
