package de.talrolor.haveltec.ilockit.screens.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.FragmentPagerAdapter;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseViewPagerViewMvcImpl;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

/**
 * Account screen with a sign-in tab and a sign-up tab; the extra SHOW_SIGN_UP opens the sign-up
 * tab.
 */
public class SignInSignUpActivity extends BaseNavDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pager's root is inflated without a parent and becomes the whole content view a few
        // lines below.
        BaseViewPagerViewMvcImpl viewPagerViewMvc = new BaseViewPagerViewMvcImpl(LayoutInflater.from(this), null);
        // With this behaviour only the visible tab reaches RESUMED; the hidden tab stops at
        // STARTED.
        viewPagerViewMvc.initAdapter(new SignInSignUpViewPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT));

        setToolbarText(getString(R.string.navigation_drawer_sign_in_amp_sign_up), null);
        setContentView(viewPagerViewMvc.getRootView());

        // Tab 1 is sign-up. A missing or false extra keeps tab 0, sign-in. The tab is switched
        // after the adapter is set.
        if (getIntent().getBooleanExtra("SHOW_SIGN_UP", false)) {
            viewPagerViewMvc.setCurrentItem(1);
        }
    }

    /**
     * The screens that open this one finish themselves, so the way back leads home.
     */
    void onSignedIn() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always leads home, never to the previous screen, matching onSignedIn.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
