package de.talrolor.haveltec.ilockit.screens.permissions;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentPagerAdapter;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseViewPagerActivity;

/**
 * This activity shows the permission requests the application needs,
 * e.g. location and battery optimization.
 *
 * Implements BaseViewPagerActivity.Listener and PermissionViewPagerListener
 *
 * @see BaseViewPagerActivity
 * @see BaseViewPagerActivity.Listener
 */
public class PermissionActivity extends BaseViewPagerActivity implements BaseViewPagerActivity.Listener, PermissionViewPagerListener {

    private static final String LOG_TAG = PermissionActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen flags are set before setContentView so the layout is inflated without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_permission);

        // register listener
        registerListener(this);

        // init view pager
        initNonSwipableAdapter(new PermissionViewPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT, this));
    }

    @Override
    public void onPageScrolled(int position) {
        Log.d(LOG_TAG, "onPageScrolled: " + position);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is dropped in onStop and registered again in onResume, so page callbacks
        // only arrive while the activity is in the foreground.
        unregisterListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here as well as in onCreate means the listener is set twice on first start;
        // registerListener must tolerate a repeated call.
        registerListener(this);
    }

    /**
     * Moves the view pager to the next permission request
     *
     * @param page Fragment position in ViewPager to set by automatically call
     */
    @Override
    public void setCurrentItem(int page) {
        // Called by PermissionFragment with fixed positions 1 and 2, so those positions must match
        // the page order built by PermissionViewPagerAdapter.
        setNonSwipeableCurrentItem(page);
    }
}
