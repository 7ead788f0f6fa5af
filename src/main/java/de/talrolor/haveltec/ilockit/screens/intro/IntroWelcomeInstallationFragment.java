/*
 * Inflates the installation page and adds a tappable link, built from string resources, below the
 * installation text.
 */
package de.talrolor.haveltec.ilockit.screens.intro;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;

public class IntroWelcomeInstallationFragment extends Fragment {

    public IntroWelcomeInstallationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_welcome_installation, container, false);
        TextView tvInstallation = view.findViewById(R.id.textView12);
        // Text, line break and anchor are joined as HTML; fromHtml turns the anchor into a link
        // span whose target is the montage URL resource.
        tvInstallation.setText(Html.fromHtml(getString(R.string.intro_welcome_installation_text) + "<br />" +
                "<a href=\"" + getString(R.string.montage_url_plus) + "\">" + getString(R.string.to_video_plus) + "</a>"));
        // Without LinkMovementMethod the link is shown but taps on it do nothing.
        tvInstallation.setMovementMethod(LinkMovementMethod.getInstance());


        return view;
    }
}
