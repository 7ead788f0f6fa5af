/*
 * Shows a setup error screen whose only button retries the setup: it disconnects the current
 * device and restarts SetUpActivity in a fresh task.
 */
package de.talrolor.haveltec.ilockit.screens.setup.errors;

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
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;

public class SetUpErrorReadAllFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_error_read_all, container, false);
        Button button = view.findViewById(R.id.fragment_intro_error_read_all_retry_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnects the current device before the relaunch, so the new setup run begins
                // without the existing connection.
                StartApplication.getDevice().disconnect();
                // Start activity
                Intent intent = new Intent(getActivity(), SetUpActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the task first, so back cannot return
                // to the failed setup screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        return view;
    }
}
