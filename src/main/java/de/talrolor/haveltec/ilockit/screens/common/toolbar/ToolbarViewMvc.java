/*
 * Wraps an app toolbar: the toolbar layout is inflated as this view's root, while the parent it
 * was given is kept separately as a Toolbar.
 */
package de.talrolor.haveltec.ilockit.screens.common.toolbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseViewMvc;

public class ToolbarViewMvc extends BaseViewMvc {

    private Toolbar toolbar;

    public ToolbarViewMvc(LayoutInflater inflater, ViewGroup parent) {


        setRootView(inflater.inflate(R.layout.toolbar, parent, false));
        // The parent must itself be a Toolbar or this cast throws ClassCastException; hideToolbar
        // acts on this parent, not on the inflated root.
        toolbar = (Toolbar) parent;

    }


    public void setToolbarText(ActionBar supportActionBar, String title, String subTitle) {
        supportActionBar.setTitle(title);
        // A null subtitle leaves any subtitle already on the action bar in place.
        if (subTitle != null) {
            supportActionBar.setSubtitle(subTitle);
        }
    }

    /**
     * Requires the inflated root to be a Toolbar for this cast to succeed.
     */
    public void setTitleTextColor(int color) {
        ((Toolbar) getRootView()).setTitleTextColor(color);
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

}
