/*
 * Builds the connect step of the setup flow as a passive view. It inflates one layout and forwards
 * each of five button clicks to every registered listener. A controller calls its show methods to
 * switch the screen between searching, success and several error states. Each show method rewrites
 * the shared status text and image and toggles a few widgets. Only showSearchLayout hides a
 * button, so buttons revealed by an earlier state stay visible while later states are shown.
 */
package de.talrolor.haveltec.ilockit.screens.setup.connect;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

import java.util.Iterator;

import pl.droidsonroids.gif.GifImageView;

/**
 * Widgets are looked up once in the constructor and reused by every show method, so the inflated
 * layout must contain all the ids below.
 */
public class SetUpConnectViewMvcImpl extends BaseObservableViewMvc<SetUpConnectViewMvc.Listener> implements SetUpConnectViewMvc {

    private TextView tvState;
    private Button btnForward, btnSuccess, btnSearchAgain, btnGoToPlayStore, btnRestartTut;
    private GifImageView gif;
    private TextView tvBePatient;

    public SetUpConnectViewMvcImpl(LayoutInflater inflater, @Nullable ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.fragment_connect_intro, parent, false));
        tvState = findViewById(R.id.fragment_connect_intro_tv);
        btnForward = findViewById(R.id.fragment_connect_intro_forward_btn);
        btnSuccess = findViewById(R.id.fragment_connect_intro_success_btn);
        btnSearchAgain = findViewById(R.id.fragment_connect_intro_restart_scan_btn);
        btnGoToPlayStore = findViewById(R.id.fragment_connect_intro_go_to_play_store_btn);
        btnRestartTut = findViewById(R.id.fragment_connect_intro_restart_tut_btn);
        gif = findViewById(R.id.fragment_connect_intro_gif);
        tvBePatient = findViewById(R.id.fragment_connect_intro_be_patient_tv);

        // Each handler walks the base class's listener set at click time, so listeners registered
        // after construction still get events; with no listeners a click does nothing.
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Iterator<Listener> iterator = getListeners().iterator(); iterator.hasNext(); ) {
                    Listener l = iterator.next();
                    l.onForwardClicked();
                }
            }
        });

        btnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Iterator<Listener> iterator = getListeners().iterator(); iterator.hasNext(); ) {
                    Listener l = iterator.next();
                    l.onSuccessClicked();
                }
            }
        });
        btnSearchAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Iterator<Listener> iterator = getListeners().iterator(); iterator.hasNext(); ) {
                    Listener l = iterator.next();
                    l.onSearchAgainClicked();
                }
            }
        });
        btnRestartTut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Iterator<Listener> iterator = getListeners().iterator(); iterator.hasNext(); ) {
                    Listener l = iterator.next();
                    l.onRestartSetUpClicked();
                }
            }
        });
        btnGoToPlayStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Iterator<Listener> iterator = getListeners().iterator(); iterator.hasNext(); ) {
                    Listener l = iterator.next();
                    l.onGoToPlayStoreClicked();
                }
            }
        });

    }

    @Override
    public void showSearchErrorLayout() {
        // Error states swap the patience text for the retry button and show the cross image; the
        // location permission and bonding errors use the same arrangement with different text.
        btnSearchAgain.setVisibility(View.VISIBLE);
        tvBePatient.setVisibility(View.GONE);
        gif.setImageResource(R.drawable.kreuz);
        tvState.setText(getContext().getString(R.string.intro_connect_not_found_error));
    }

    @Override
    public void showLocationPermissionErrorLayout() {
        btnSearchAgain.setVisibility(View.VISIBLE);
        tvBePatient.setVisibility(View.GONE);
        gif.setImageResource(R.drawable.kreuz);
        tvState.setText(getContext().getString(R.string.intro_connect_no_location_permission));
    }

    @Override
    public void showBondingErrorLayout() {
        tvState.setText(getContext().getString(R.string.intro_connect_bonding_error));
        gif.setImageResource(R.drawable.kreuz);
        tvBePatient.setVisibility(View.GONE);
        btnSearchAgain.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSqlAddErrorLayout() {
        tvState.setText(getContext().getString(R.string.intro_connect_sql_add_error));
        gif.setImageResource(R.drawable.kreuz);
        tvBePatient.setVisibility(View.GONE);
        // Unlike the other error states, this one offers restarting the setup instead of searching
        // again.
        btnRestartTut.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSearchLayout() {
        // Hides a retry button that an earlier error state may have shown, so a new search starts
        // from the plain searching look.
        btnSearchAgain.setVisibility(View.GONE);
        tvBePatient.setVisibility(View.VISIBLE);
        gif.setImageResource(R.drawable.lupe_suche);
        tvState.setText(getContext().getString(R.string.intro_connect_search_for_i_lock_it));
    }

    @Override
    public void showSuccessLayout(boolean isHW2) {
        tvState.setText(getContext().getString(R.string.intro_connect_to_i_lock_it));
        gif.setImageResource(R.drawable.haken);
        tvBePatient.setVisibility(View.GONE);
        // The flag picks which of two continue buttons appears: true shows the forward button
        // (onForwardClicked), false the success button (onSuccessClicked).
        if (isHW2) {
            btnForward.setVisibility(View.VISIBLE);
        } else {
            btnSuccess.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showOldAppVersionLayout() {
        // Reveals the store button whose clicks reach onGoToPlayStoreClicked.
        btnGoToPlayStore.setVisibility(View.VISIBLE);
        tvBePatient.setVisibility(View.GONE);
        gif.setImageResource(R.drawable.kreuz);
        tvState.setText(getContext().getString(R.string.intro_connect_old_app_version));
    }

    @Override
    public void setStateText(String state) {
        // Sets raw text without touching the image or buttons, so it can change the message inside
        // whatever state is current.
        tvState.setText(state);
    }
}
