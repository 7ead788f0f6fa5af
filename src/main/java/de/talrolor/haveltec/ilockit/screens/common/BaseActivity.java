/*
 * Supplies a shared frame with a toolbar for activities. onCreate inflates the base layout and
 * makes its toolbar the support action bar. The setContentView overrides then put each subclass
 * layout inside that frame instead of replacing it, so subclasses must call super.onCreate before
 * setting their content. onPostCreate enables the up arrow, which acts as a back press.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.common.dependencyinjection.ControllerCompositionRoot;

/**
 * Base Activity of every View which needs a toolbar
 *
 *
 * @see BaseViewMvcImpl
 */


public class BaseActivity extends AppCompatActivity {
    private ControllerCompositionRoot controllerCompositionRoot;
    private BaseViewMvcImpl baseViewMvc;

    protected ControllerCompositionRoot getCompositionRoot() {
        // Created on first use and then reused for the life of the activity. It wraps the
        // application-wide root taken from StartApplication.
        if (controllerCompositionRoot == null) {
            controllerCompositionRoot = new ControllerCompositionRoot(((StartApplication)getApplication()).getCompositionRoot(), this);
        }
        return controllerCompositionRoot;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseViewMvc = new BaseViewMvcImpl(LayoutInflater.from(this), null);
        setSupportActionBar(baseViewMvc.getToolbar());
        // Calls the AppCompat version directly, because this class's own override would add the
        // base layout into itself.
        super.setContentView(baseViewMvc.getRootView());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, once the support action bar exists, so the up arrow can be turned
        // on.
        baseViewMvc.initSupportActionBar(getSupportActionBar());
    }

    @Override
    public void setContentView(int layoutResID) {
        baseViewMvc.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        baseViewMvc.setContentView(view);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar's up arrow the same as the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        baseViewMvc.setContentView(view, params);
    }

    protected void setToolbarText(String title, String subtitle) {
        baseViewMvc.setToolbarText(getSupportActionBar(), title, subtitle);
    }

    protected void hideToolbar() {
        baseViewMvc.hideToolbar();
    }
}
