/*
 * Wraps the pager screen layout: a tab strip, a swipeable ViewPager, a NonSwipeableViewPager and a
 * content container. The caller picks one pager by calling initAdapter or initNonSwipableAdapter;
 * each hides the other pager. Both pagers report scroll positions to the same registered listeners
 * through onPageChanged, and the setContentView overloads add content to the container in the same
 * way as the toolbar base view.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.pager.NonSwipeableViewPager;

/**
 * Implementation of {@link BaseViewMvc} and {@link BaseObservableViewMvc}
 *
 * @see BaseViewMvc
 * @see BaseObservableViewMvc
 *
 */

public class BaseViewPagerViewMvcImpl extends BaseObservableViewMvc<BaseViewPagerViewMvcImpl.Listener> {
    private ViewPager viewPager;
    private NonSwipeableViewPager nonSwipeableViewPager;
    private TabLayout tabLayout;
    private FrameLayout viewStub;

    public BaseViewPagerViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.activity_base_view_pager, parent, false);
        super.setRootView(rootView);

        viewPager = findViewById(R.id.viewPager);
        nonSwipeableViewPager = findViewById(R.id.nonSwipeableViewPager);
        tabLayout = findViewById(R.id.tabLayout);
        viewStub = findViewById(R.id.frameLayout);

        // ViewPager calls onPageScrolled many times during a drag, with the index of the leftmost
        // visible page. While scrolling from page 1 to page 2, listeners keep getting 1 until page
        // 2 fills the screen.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                for (Listener l : getListeners()) {
                    l.onPageChanged(position);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Uses the same forwarding as the swipeable pager, so a listener cannot tell which pager
        // sent the position.
        nonSwipeableViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                for (Listener l : getListeners()) {
                    l.onPageChanged(position);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void initAdapter(FragmentPagerAdapter viewPagerAdapter) {
        nonSwipeableViewPager.setVisibility(View.GONE);
        viewPager.setAdapter(viewPagerAdapter);
        // The tabs are linked only to the swipeable pager; with initNonSwipableAdapter the tab
        // strip is not linked to any pager.
        tabLayout.setupWithViewPager(viewPager);
    }

    public void initNonSwipableAdapter(FragmentPagerAdapter viewPagerAdapter) {
        // Hides the swipeable pager so only the non-swipeable one shows.
        viewPager.setVisibility(View.GONE);
        nonSwipeableViewPager.setAdapter(viewPagerAdapter);
    }

    public void setContentView(int layoutResID) {
        if(viewStub != null) {
            LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup.LayoutParams layoutParams =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Inflates with the container as parent so layout params resolve, and adds the result
            // with MATCH_PARENT so it fills the frame. Each call adds another child.
            View contentView = layoutInflater.inflate(layoutResID, viewStub, false);
            viewStub.addView(contentView, layoutParams);
        }
    }

    public void setContentView(View view) {
        if(viewStub != null) {
            ViewGroup.LayoutParams layoutParams =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewStub.addView(view, layoutParams);
        }
    }

    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        if(viewStub != null) {
            viewStub.addView(view, layoutParams);
        }
    }


    public void setCurrentItem(int currentItem) {
        viewPager.setCurrentItem(currentItem);
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    public void hideTabLayout() {
        tabLayout.setVisibility(View.GONE);
    }

    public void setCurrentItemOfNonSwipeable(int currentItem) {
        nonSwipeableViewPager.setCurrentItem(currentItem);
    }

    public int getCurrentItemOfNonSwipeable() {
        return nonSwipeableViewPager.getCurrentItem();
    }

    public void hideNonSwipeableViewPager() {
        nonSwipeableViewPager.setVisibility(View.GONE);
    }

    /**
     * Interface for Callbacks
     * Callbacks :
     *      public void onPageChanged(int position)
     * @see ViewPager.OnPageChangeListener
     * */
    interface Listener {
        /**
         * Receives the first visible page index from whichever pager is scrolling.
         */
        void onPageChanged(int position);
    }
}
