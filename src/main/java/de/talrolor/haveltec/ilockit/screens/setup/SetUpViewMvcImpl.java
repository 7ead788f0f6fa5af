/*
 * Inflates the set-up activity layout as the root view, finds its back, cancel and help buttons,
 * and forwards each click to every listener returned by getListeners from the base class. The
 * other methods read or set the buttons' visibility with View constants. showHelpLayout sets back
 * and cancel to GONE, so they give up their layout space, and leaves the help button as it is.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SetUpViewMvcImpl extends BaseObservableViewMvc<SetUpViewMvc.Listener> implements SetUpViewMvc {

    private Button btnBack;
    private Button btnCancel;
    private Button btnHelp;

    /**
     * The view is not attached to container here; container only supplies layout parameters for
     * inflation.
     */
    public SetUpViewMvcImpl(LayoutInflater layoutInflater, ViewGroup container) {

        setRootView(layoutInflater.inflate(R.layout.activity_intro_set_up, container, false));

        btnBack = findViewById(R.id.activity_intro_set_up_back_btn);
        btnCancel = findViewById(R.id.activity_intro_set_up_cancel_btn);
        btnHelp = findViewById(R.id.activity_intro_set_up_help_btn);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getListeners is read at click time, so a listener registered after construction
                // is still notified.
                for (SetUpViewMvc.Listener listener: getListeners()) {
                    listener.onBackClicked();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SetUpViewMvc.Listener listener: getListeners()) {
                    listener.onCancelClicked();
                }
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SetUpViewMvc.Listener listener: getListeners()) {
                    listener.onHelpClicked();
                }
            }
        });

    }

    @Override
    public void showHelpLayout() {
        btnBack.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
    }

    @Override
    public int getBackBtnVisbility() {
        // Returns View.VISIBLE, INVISIBLE or GONE, whichever was last set by this class or by the
        // layout.
        return btnBack.getVisibility();
    }

    @Override
    public int getHelpBtnVisibility() {
        return btnHelp.getVisibility();
    }

    @Override
    public void setBackBtnVisibility(int visibility) {
        btnBack.setVisibility(visibility);
    }

    @Override
    public void setCancelBtnVisibility(int visibility) {
        btnCancel.setVisibility(visibility);
    }

    @Override
    public void setHelpBtnVisibility(int visibility) {
        btnHelp.setVisibility(visibility);
    }
}
