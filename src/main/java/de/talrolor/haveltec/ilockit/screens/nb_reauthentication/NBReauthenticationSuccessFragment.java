/*
 * Final page of the reauthentication flow; its single button starts LEService and opens
 * HomeActivity.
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
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

public class NBReauthenticationSuccessFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nb_reauthentication_success, container, false);

        Button btnToHome = view.findViewById(R.id.fragment_nb_reauthentication_success_to_home_btn);

        btnToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is started before the home screen opens. SET_UP_FINISH_TO_HOME is
                // passed as true to HomeActivity, and this activity is finished so pressing back
                // does not return to the flow.
                Intent intent = new Intent(getActivity(), LEService.class);
                getActivity().startService(intent);
                Intent setupSuccess = new Intent(getActivity(), HomeActivity.class);
                setupSuccess.putExtra("SET_UP_FINISH_TO_HOME", true);
                startActivity(setupSuccess);
                getActivity().finish();
            }
        });

        return view;
    }
}
