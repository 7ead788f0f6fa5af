/*
 * Shows a general reauthentication error with a try-again button that disconnects the stored
 * device and restarts the flow in a fresh NBReauthenticationActivity.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;

public class NBReauthenticationGeneralErrorFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nb_reauthentication_general_error, container, false);

        Button btnTryAgain = view.findViewById(R.id.fragment_nb_reauthentication_general_error_btn);

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnecting first lets the new activity search and connect from a clean state.
                // The intent is built from the application context and flagged NEW_TASK, and the
                // current activity is finished so it does not stay on the back stack.
                StartApplication.getDevice().disconnect();
                Intent intent = new Intent(StartApplication.getAppContext(), NBReauthenticationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });

        return view;
    }
}
