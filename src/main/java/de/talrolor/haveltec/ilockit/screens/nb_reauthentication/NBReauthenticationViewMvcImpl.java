/*
 * Inflates the activity_nb_reauthentication layout, keeps its cancel, help and back buttons, and
 * turns each click into a call on every listener registered through the base observable class. The
 * visibility setters and getters pass straight through to the buttons.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class NBReauthenticationViewMvcImpl extends BaseObservableViewMvc<NBReauthenticationViewMvc.Listener> implements NBReauthenticationViewMvc {

    private Button btnCancel;
    private Button btnHelp;
    private Button btnBack;

    public NBReauthenticationViewMvcImpl(LayoutInflater inflater, ViewGroup parent){
        setRootView(inflater.inflate(R.layout.activity_nb_reauthentication, parent, false));

        btnCancel = findViewById(R.id.activity_nb_reauthentication_cancel_btn);
        btnHelp = findViewById(R.id.activity_nb_reauthentication_help_btn);
        btnBack = findViewById(R.id.activity_nb_reauthentication_back_btn);

        // Each handler loops over getListeners() at click time, so listeners added or removed
        // after construction are respected; with none registered, a click does nothing.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener: getListeners()){
                    listener.onCancelClicked();
                }
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener: getListeners()){
                    listener.onHelpClicked();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener: getListeners()){
                    listener.onBackClicked();
                }
            }
        });
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and passes it unchanged
     * to the button.
     */
    @Override
    public void setCancelBtnVisibility(int visiblity){
        btnCancel.setVisibility(visiblity);
    }

    @Override
    public void setHelpBtnVisibility(int visibility) {
        btnHelp.setVisibility(visibility);
    }

    @Override
    public void setBackBtnVisibility(int visibility) {
        btnBack.setVisibility(visibility);
    }

    @Override
    public int getBackBtnVisbility() {
        return btnBack.getVisibility();
    }

    @Override
    public int getHelpBtnVisibility() {
        return btnHelp.getVisibility();
    }
}
