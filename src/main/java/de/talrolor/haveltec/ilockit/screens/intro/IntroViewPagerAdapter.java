/*
 * Supplies the intro pager with its welcome pages, creating a new fragment for each position the
 * pager asks for.
 */
package de.talrolor.haveltec.ilockit.screens.intro;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The five welcome pages in fixed order; IntroActivity switches its controls by these positions.
 */
public class IntroViewPagerAdapter extends FragmentPagerAdapter {

    public IntroViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new IntroWelcomeOneFragment();
            case 1:
                return new IntroWelcomeTwoFragment();
            case 2:
                return new IntroWelcomeLoadBatteryFragment();
            case 3:
                return new IntroWelcomeInstallationFragment();
            // Only position 4 reaches this branch while getCount stays at 5; any larger position
            // would also get the set-up page.
            default:
                return new IntroWelcomeSetUpAppFragment();
        }
    }

    @Override
    public int getCount() {
        return 5;
    }
}
