/*
 * Reads the list position from the intent and clamps it into range. It then builds one padded
 * TextView with the library name and its license, with web addresses made clickable. LIBRARIES and
 * LICENSES are parallel arrays indexed by that position.
 */
package de.talrolor.haveltec.ilockit.screens.about.license.licensedetails;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;

/**
 * Shows the license of the library chosen in LicenseActivity; LICENSE_ID is its list position.
 */
public class LicenseDetailActivity extends BaseActivity {

    // Same order as the list in LicenseActivity.
    private static final String[] LIBRARIES = {
            "android-gif-drawable",
            "Transitions-Everywhere",
            "lottie-android",
            "Picasso"
    };

    /**
     * Index-aligned with LIBRARIES and must be at least as long, since the range check tests
     * LIBRARIES only.
     */
    private static final String[] LICENSES = {
            "MIT License\nhttps://opensource.org/licenses/MIT",
            "Apache License 2.0\nhttps://www.apache.org/licenses/LICENSE-2.0",
            "Apache License 2.0\nhttps://www.apache.org/licenses/LICENSE-2.0",
            "Apache License 2.0\nhttps://www.apache.org/licenses/LICENSE-2.0"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int id = getIntent().getIntExtra("LICENSE_ID", 0);
        // A missing extra gives 0; an out-of-range one, e.g. 7 or -1, also falls back to the first
        // library instead of throwing.
        if (id < 0 || id >= LIBRARIES.length) {
            id = 0;
        }

        setToolbarText(getString(R.string.activity_license), LIBRARIES[id]);

        TextView tvLicense = new TextView(this);
        // 16 dp in pixels, e.g. 16 × 2.625 = 42 at density 2.625; fractions are truncated.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        tvLicense.setPadding(padding, padding, padding, padding);
        tvLicense.setText(LIBRARIES[id] + "\n\n" + LICENSES[id]);
        Linkify.addLinks(tvLicense, Linkify.WEB_URLS);
        setContentView(tvLicense);
    }
}
