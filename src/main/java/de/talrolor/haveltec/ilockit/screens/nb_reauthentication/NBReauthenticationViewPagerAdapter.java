/*
 * Supplies the five re-authentication pages by position and remembers the tag of each page it
 * instantiates, so getFragment can hand back the live fragment for a position. The tags are
 * recorded in instantiateItem and looked up through the same fragment manager.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions.NBReauthenticationInstructionStepsFragment;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions.NBReauthenticationOptionsFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Re-authentication pages: options, instruction steps, button, re-authentication, success.
 */
public class NBReauthenticationViewPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * Maps each position to its fragment tag; it is filled as pages are instantiated and is never
     * cleared.
     */
    private final Map<Integer, String> fragmentTags = new HashMap<>();

    /**
     * Legacy behaviour on purpose: NBReauthenticationFragment starts its scan from
     * setUserVisibleHint, which only this mode calls.
     */
    public NBReauthenticationViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new NBReauthenticationOptionsFragment();
            case 1:
                return new NBReauthenticationInstructionStepsFragment();
            case 2:
                return new NBReauthenticationTasterFragment();
            case 3:
                return new NBReauthenticationFragment();
            // Only position 4 reaches this branch while getCount stays at 5.
            default:
                return new NBReauthenticationSuccessFragment();
        }
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment the manager already holds instead of a new one from
        // getItem, so the tag is recorded on every call to stay current.
        Object object = super.instantiateItem(container, position);
        if (object instanceof Fragment) {
            fragmentTags.put(position, ((Fragment) object).getTag());
        }
        return object;
    }

    /**
     * The live page at this position, or null if it was not instantiated yet.
     */
    public Fragment getFragment(int position) {
        String tag = fragmentTags.get(position);
        // A recorded tag can still give null if the manager no longer holds that fragment.
        return tag == null ? null : fragmentManager.findFragmentByTag(tag);
    }
}
