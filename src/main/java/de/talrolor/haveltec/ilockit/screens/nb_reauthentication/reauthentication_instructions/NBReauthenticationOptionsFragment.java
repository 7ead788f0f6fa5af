/*
 * Lets the user choose how to reauthenticate a lock. Three buttons each hand one
 * NBReauthenticationOptions value to the host activity through NBReauthenticationListener. When
 * the current lock reports isGPS, a button first checks for network access and shows a warning
 * toast instead of passing the option if there is none. For any other lock the option is passed at
 * once. setErrorText switches the header and subtitle to error strings and needs onCreateView to
 * have run first, since it uses the views found there.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.NBReauthenticationListener;

public class NBReauthenticationOptionsFragment extends Fragment {

    private static final String LOG_TAG =
            NBReauthenticationOptionsFragment.class.getName();
    private NBReauthenticationListener nbReauthenticationListener;
    /**
     * Both are found in onCreateView and rewritten only by setErrorText.
     */
    private TextView tvHeader, tvSub;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_nb_reauthentication_options,
                container,
                false);
        final Button btnSmartphone =
                view.findViewById(R.id.fragment_nb_reauthentication_options_smartphone_set_btn);
        final Button btnKeyFob =
                view.findViewById(R.id.fragment_nb_reauthentication_options_key_fob_set_btn);
        final Button btnColorCode =
                view.findViewById(R.id.fragment_nb_reauthentication_options_color_code_set_btn);
        tvHeader = view.findViewById(R.id.fragment_nb_reauthentication_options_header_tv);
        tvSub = view.findViewById(R.id.fragment_nb_reauthentication_options_sub_tv);

        btnSmartphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network check applies only to GPS locks. For example, with isGPS true and no
                // network, the toast shows and the listener is not called. With isGPS false, the
                // option is passed whatever the network state. The other two buttons follow the
                // same rule with their own option.
                if (StartApplication.getLock().isGPS()) {
                    if (Utils.isNetworkAvailable(getContext())) {
                        nbReauthenticationListener.passReauthenticationOptions(NBReauthenticationOptions.SMARTPHONE);
                    } else {
                        showNoInternetConnectionToast();
                    }
                } else {
                    nbReauthenticationListener.passReauthenticationOptions(NBReauthenticationOptions.SMARTPHONE);
                }
            }
        });

        btnColorCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StartApplication.getLock().isGPS()) {
                    if (Utils.isNetworkAvailable(getContext())) {
                        nbReauthenticationListener.passReauthenticationOptions(NBReauthenticationOptions.COLOR_CODE);
                    } else {
                        showNoInternetConnectionToast();
                    }
                } else {
                    nbReauthenticationListener.passReauthenticationOptions(NBReauthenticationOptions.COLOR_CODE);
                }
            }
        });

        btnKeyFob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StartApplication.getLock().isGPS()) {
                    if (Utils.isNetworkAvailable(getContext())) {
                        nbReauthenticationListener.passReauthenticationOptions(NBReauthenticationOptions.KEY_FOB);
                    } else {
                        showNoInternetConnectionToast();
                    }
                } else {
                    nbReauthenticationListener.passReauthenticationOptions(NBReauthenticationOptions.KEY_FOB);
                }
            }
        });
        return view;
    }

    /**
     * Shows the no-network message for Toast.LENGTH_LONG, using the warning toast layout and its
     * container id through ToastHelper.
     */
    private void showNoInternetConnectionToast() {
        ToastHelper.makeToast(
                getActivity(),
                getString(R.string.no_network_connection),
                Toast.LENGTH_LONG,
                R.layout.custom_toast_warning, R.id.custom_toast_container);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {

            // A ClassCastException from this cast is caught and logged, so the field stays
            // unassigned when the activity does not implement the listener.
            nbReauthenticationListener = (NBReauthenticationListener) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "onAttach: activity dosent impl. this interface", e);

        }
    }

    /**
     * tvHeader and tvSub are null until onCreateView runs, so this must be called after the view
     * exists. The header text goes through getString, which also needs the fragment to be
     * attached.
     */
    public void setErrorText() {
        tvHeader.setText(getString(R.string.fragment_nb_reauthentication_options_header_taster_error));
        tvSub.setText(R.string.fragment_nb_reauthentication_options_sub_taster_error);

    }
}
