/*
 * Supplies a two-page pager that pairs the sign-in screen at position 0 with the sign-up screen at
 * position 1, with tab titles read through the application context's string resources.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;

class SignInSignUpViewPagerAdapter extends FragmentPagerAdapter {

    public SignInSignUpViewPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment on each call, and any position other than 0 or 1 yields null;
        // getCount keeps the pager to those two positions.
        switch (position) {
            case 0:
                return new SignInFragment();
            case 1:
                return new SignUpFragment();
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return StartApplication.getAppContext().getString(R.string.sign_in_fragment_sign_in);
            case 1:
                return StartApplication.getAppContext().getString(R.string.sign_up_fragment_sign_up);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
