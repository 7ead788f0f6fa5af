/*
 * Shows the setup error screen for a missing sign-in or network connection and resolves it in one
 * of two ways. With a network, the button runs DbGetAllForALock; its onComplete callback detaches
 * setup listeners, loads the stored lock or clears the device, starts LEService and moves to
 * SignInSignUpActivity. Without a network, the button restarts SetUpActivity in a fresh task.
 */
package de.talrolor.haveltec.ilockit.screens.setup.errors;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.account.SignInSignUpActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;

public class NotSignInOrNoInternetConnectionFragment extends Fragment implements DbGetAllForALock.DatabaseListener {

    private LEManager leManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_error_not_sign_in_or_no_internet_connection, container, false);
        // Kept in a field because onComplete runs later, when the database task reports back.
        leManager = LEManagerImpl.getInstance();
        final DbGetAllForALock dbGetAllForALock = new DbGetAllForALock(this);
        // The device connection from setup is dropped as soon as this screen is built.
        StartApplication.getDevice().disconnect();
        TextView tvSignInSignUp = view.findViewById(R.id.fragment_intro_error_not_sign_in_or_no_internet_connection_sign_in_sign_up_tv);
        Button btnSignInSignUp = view.findViewById(R.id.fragment_intro_error_not_sign_in_or_no_internet_connection_sign_in_sign_up_btn);

        // The label is chosen once here, but the click handler checks the network again, so the
        // action follows the state at click time; if the network has returned, the
        // restart-labelled button runs the database task.
        if (!Utils.isNetworkAvailable(getContext())) {
            tvSignInSignUp.setText(R.string.no_network_connection);
            btnSignInSignUp.setText(R.string.tut_restart);
        }
        btnSignInSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(getContext())) {
                    dbGetAllForALock.execute();
                } else {
                    // Start activity
                    Intent intent = new Intent(getActivity(), SetUpActivity.class);
                    // NEW_TASK with CLEAR_TASK removes the activities already in the task, so
                    // setup starts over with an empty back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

            }
        });

        return view;
    }

    @Override
    public void onComplete(@Nullable Lock lock, @Nullable Settings settings, @Nullable KeyFob keyFob) {
        // Listeners are emptied or popped before setDevice runs, so they act on the device used
        // during setup and not on the one set below.
        leManager.getSweetBlueManager().setListener_State(event -> {/* do nothing */});
        if (StartApplication.getDevice() != null) {
            StartApplication.getDevice().popListener_Connect();
            StartApplication.getDevice().popListener_State();
            StartApplication.getDevice().setListener_Bond(event -> {} );
        }
        // A null lock means nothing was found, so the app's device is set to null instead of being
        // built from the settings and key fob.
        if (lock != null) {
            leManager.setDevice(lock, settings, keyFob);
        } else {
            StartApplication.setDevice(null);
        }
        Intent i = new Intent(getActivity(), LEService.class);
        getActivity().startService(i);
        startActivity(new Intent(getActivity(), SignInSignUpActivity.class));
        getActivity().finish();
    }
}
