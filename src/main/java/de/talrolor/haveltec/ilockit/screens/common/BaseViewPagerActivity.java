/*
 * Adds tabs and view pagers on top of BaseActivity. onCreate hides the toolbar and places the
 * pager layout inside the base frame. Subclass content set with setContentView then goes into the
 * pager layout's own container. The pager view reports scroll positions to this activity, which
 * passes them to one optional subclass Listener; the protected methods let subclasses pick a
 * swipeable or a non-swipeable pager and move between pages.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Base Activity for the implementation of the Views that need a Tab View and a ViewPager
 */

public class BaseViewPagerActivity extends BaseActivity implements BaseViewPagerViewMvcImpl.Listener {
    private BaseViewPagerViewMvcImpl baseViewPagerViewMvc;
    /**
     * Holds at most one listener; registering again replaces the previous one.
     */
    private Listener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseViewPagerViewMvc = new BaseViewPagerViewMvcImpl(LayoutInflater.from(this), null);
        hideToolbar();
        baseViewPagerViewMvc.registerListener(this);
        // This reaches BaseActivity's override, so the pager layout becomes a child of the base
        // frame rather than the window content.
        super.setContentView(baseViewPagerViewMvc.getRootView());
    }

    @Override
    public void setContentView(int layoutResId) {
        baseViewPagerViewMvc.setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        baseViewPagerViewMvc.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        baseViewPagerViewMvc.setContentView(view, layoutParams);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Page events stop reaching this activity while it is stopped; onResume registers it
        // again.
        baseViewPagerViewMvc.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        baseViewPagerViewMvc.registerListener(this);
    }


    protected void hideTabLayout() {
        baseViewPagerViewMvc.hideTabLayout();
    }

    protected void registerListener(Listener listener) {
        this.listener = listener;
    }

    protected void unregisterListener() {
        this.listener = null;
    }

    protected void initAdapter(FragmentPagerAdapter adapter) {
        baseViewPagerViewMvc.initAdapter(adapter);
    }

    protected void initNonSwipableAdapter(FragmentPagerAdapter adapter) {
        baseViewPagerViewMvc.initNonSwipableAdapter(adapter);
    }

    protected void hideNonSwipeableViewPager() {
        baseViewPagerViewMvc.hideNonSwipeableViewPager();
    }

    /**
     * Acts only on the swipeable pager; the non-swipeable one has its own pair of methods.
     */
    protected void setViewPagerCurrentItem(int index) {
        baseViewPagerViewMvc.setCurrentItem(index);
    }

    protected int getViewPagerCurrentItem() {
        return baseViewPagerViewMvc.getCurrentItem();
    }

    protected void setNonSwipeableCurrentItem(int index) {
        baseViewPagerViewMvc.setCurrentItemOfNonSwipeable(index);
    }

    protected int getNonSwipeableCurrentItem() {
        return baseViewPagerViewMvc.getCurrentItemOfNonSwipeable();

    }

    @Override
    public void onPageChanged(int position) {
        // The view callback is renamed onPageScrolled here. It fires for every scroll step, not
        // only once a page is selected.
        if (listener != null) {
            listener.onPageScrolled(position);
        }
    }

    public interface Listener {
        void onPageScrolled(int position);
    }
}
