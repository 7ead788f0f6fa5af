/*
 * Intro pager page that only shows the app set-up layout.
 */
package de.talrolor.haveltec.ilockit.screens.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;

public class IntroWelcomeSetUpAppFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public IntroWelcomeSetUpAppFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_welcome_set_up_app, container, false);
    }

}
