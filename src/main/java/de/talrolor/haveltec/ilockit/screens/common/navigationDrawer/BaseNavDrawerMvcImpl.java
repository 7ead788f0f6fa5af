/*
 * Builds the drawer screen from the navigation_drawer layout: a drawer layout, a frame that holds
 * each screen's content, a list of menu entries and locks, and a progress dialog that cannot be
 * cancelled. The drawer toggle turns slide offsets into OPEN and CLOSE states for the registered
 * listeners. The list adapter is created only when initAdapter is called, so getAdapter returns
 * null until then.
 */
package de.talrolor.haveltec.ilockit.screens.common.navigationDrawer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.menu.NavigationMenu;
import de.talrolor.haveltec.ilockit.screens.menu.NavigationMenuAdapter;

import java.util.ArrayList;
import java.util.List;

public class BaseNavDrawerMvcImpl extends BaseObservableViewMvc<BaseNavDrawerViewMvc.Listener>
        implements BaseNavDrawerViewMvc {
    private ActionBarDrawerToggle drawerToggle;
    private NavigationMenuAdapter adapter;
    private RecyclerView recyclerView;
    private FrameLayout viewStub;
    private ProgressDialog progressDialog;
    private DrawerLayout drawerLayout;

    public BaseNavDrawerMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.navigation_drawer, parent, false));

        viewStub = findViewById(R.id.frameLayout);
        drawerLayout = findViewById(R.id.navigation_drawer_layout);
        recyclerView = findViewById(R.id.navigation_drawer_list_rv);

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);

        // The context is cast to Activity, so the inflater must come from an Activity, as it does
        // in BaseNavDrawerActivity. The two zeros are the toggle's description string resources.
        drawerToggle = new ActionBarDrawerToggle((Activity) getContext(), drawerLayout, 0, 0) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                DrawerState state = null;
                // Only the end points are reported: offset 0 as CLOSE and offset 1 as OPEN. An
                // offset such as 0.5 yields no state, and no listener is called.
                if(slideOffset == 0){
                    state = DrawerState.CLOSE;
                }else if(slideOffset == 1){
                    state = DrawerState.OPEN;
                }

                if(state != null)
                    for(BaseNavDrawerViewMvc.Listener l : BaseNavDrawerMvcImpl.this.getListeners()){
                        l.onDrawerStateChanged(state);
                    }

                // The superclass call keeps the toggle icon's slide animation.
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void initAdapter(ArrayList<NavigationMenu> itemList, List<Lock> lockList) {
        // Each call builds a new adapter, replacing any earlier one and its lists.
        adapter = new NavigationMenuAdapter(getContext(), (Activity) getContext(), itemList, lockList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public NavigationMenuAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void drawerToggleSyncState() {
        drawerToggle.syncState();
    }

    @Override
    public void drawerToggleOnConfigurationChanged(Configuration newConfig) {
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean drawerToggleOnOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public void closeDrawers() {
        drawerLayout.closeDrawers();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Views are added to the frame, not swapped in, so a second call stacks a second view over
        // the first. The layout is inflated against the frame without being attached, then added
        // with MATCH_PARENT params that replace the inflated root's params.
        if (viewStub != null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
            View view = inflater.inflate(layoutResID, viewStub, false);
            viewStub.addView(view, layoutParams);
        }
    }

    @Override
    public void setContentView(View view) {
        if (viewStub != null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewStub.addView(view, layoutParams);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (viewStub != null) {
            viewStub.addView(view, params);
        }
    }

    @Override
    public void updateLockName(int position) {
        adapter.updateLockName(position);
    }

    @Override
    public void showProgress(String message) {
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // Dismisses only while the dialog is showing, so repeated calls, from both onStop and an
        // error callback, do nothing extra.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
