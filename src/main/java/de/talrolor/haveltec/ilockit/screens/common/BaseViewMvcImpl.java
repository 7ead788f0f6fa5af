/*
 * Builds the shared activity frame: it inflates the base layout, keeps its toolbar and wraps it in
 * a ToolbarViewMvc for title, subtitle and hiding. It also keeps the frame container that receives
 * each screen's content. Every setContentView overload adds a child to that container; none
 * replaces the existing content, and none does anything if the layout lacks the container.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.toolbar.ToolbarViewMvc;

/**
 * Implementation of {@link BaseViewMvc}
 * Implementation of the toolbar for every screen with an toolbar :)
 *
 * @see Toolbar
 * @see ToolbarViewMvc
 *
 */

public class BaseViewMvcImpl extends BaseViewMvc implements ViewMvc {

    private Toolbar toolbar;
    private FrameLayout viewStub;
    private final ToolbarViewMvc toolbarViewMvc;

    public BaseViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        // No parent is attached here; the activity installs the root view itself.
        View rootView = inflater.inflate(R.layout.activity_base, parent, false);
        super.setRootView(rootView);

        toolbar = findViewById(R.id.toolbar);
        toolbarViewMvc = new ToolbarViewMvc(inflater,toolbar);
        initToolbar();
        // Looked up after the toolbar is set up; the setContentView methods check it for null, so
        // a layout without this id just ignores content.
        viewStub = findViewById(R.id.frameLayout);
    }

    private void initToolbar() {
        toolbarViewMvc.setTitleTextColor(getContext().getResources().getColor(R.color.white));
    }

    public void setToolbarText(ActionBar actionBar, String title, String subtitle) {
        if(subtitle != null) {
            toolbarViewMvc.setToolbarText(actionBar, title, subtitle);
        } else {
            toolbarViewMvc.setToolbarText(actionBar, title, null);
        }
    }

    public void hideToolbar() {
        toolbarViewMvc.hideToolbar();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void initSupportActionBar(ActionBar supportActionBar) {
        // Shows the up arrow that BaseActivity maps to a back press.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
    }

    public void setContentView(int layoutResID) {
        if(viewStub != null) {
            LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup.LayoutParams layoutParams =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Inflates against the container so its layout params resolve, then adds the view with
            // MATCH_PARENT params so the content fills the frame.
            View contentView = layoutInflater.inflate(layoutResID, viewStub, false);
            viewStub.addView(contentView, layoutParams);
        }
    }

    public void setContentView(View view) {
        if(viewStub != null) {
            ViewGroup.LayoutParams layoutParams =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewStub.addView(view, layoutParams );
        }
    }

    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        if(viewStub != null) {
            viewStub.addView(view, layoutParams);
        }
    }
}
