/*
 * Supplies the five set-up pages in a fixed order: SetUpPressTasterFragment, SetUpTasterFragment,
 * SetUpConnectFragment, SetUpCreateColorCodeFragment and SetUpSuccessFragment.
 * FragmentPagerAdapter calls getItem when it has no fragment for a position. instantiateItem then
 * records the tag the framework gave each fragment, so getFragment can later find the live
 * instance by position.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.setup.colorcode.SetUpCreateColorCodeFragment;
import de.talrolor.haveltec.ilockit.screens.setup.connect.SetUpConnectFragment;
import de.talrolor.haveltec.ilockit.screens.setup.taster.SetUpPressTasterFragment;
import de.talrolor.haveltec.ilockit.screens.setup.taster.SetUpTasterFragment;

import java.util.HashMap;
import java.util.Map;

public class SetUpViewPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
    /**
     * Maps a position to its fragment tag. The map stays empty until pages are instantiated.
     */
    private Map<Integer, String> fragmentTags;

    public SetUpViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.fragmentTags = new HashMap<>();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new SetUpPressTasterFragment();
            case 1:
                return new SetUpTasterFragment();
            case 2:
                // Builds the tag in the "android:switcher:<viewId>:<position>" form that
                // FragmentPagerAdapter gives its fragments, using R.id.viewpager. An existing
                // connect fragment is therefore returned instead of a second one being created.
                String tag = "android:switcher:" + R.id.viewpager
                        + ":" + position;
                if (fragmentManager.findFragmentByTag(tag) != null) {
                    return fragmentManager.findFragmentByTag(tag);
                } else {
                    return new SetUpConnectFragment();
                }
            case 3:
                return new SetUpCreateColorCodeFragment();
            case 4:
                return new SetUpSuccessFragment();
        }

        // Reached only for positions outside 0 to 4, which getCount keeps the pager from
        // requesting.
        return null;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object object = super.instantiateItem(container, position);
        if (object instanceof Fragment) {
            Fragment fragment = (Fragment) object;
            String tag = fragment.getTag();
            fragmentTags.put(position, tag);
        }
        return object;
    }

    /**
     * Returns null if the position has never been instantiated, or if the FragmentManager no
     * longer holds a fragment with the recorded tag.
     */
    public Fragment getFragment(int position) {
        String tag = fragmentTags.get(position);
        if (tag != null) {
            return fragmentManager.findFragmentByTag(tag);
        } else {
            return null;
        }
    }

}
