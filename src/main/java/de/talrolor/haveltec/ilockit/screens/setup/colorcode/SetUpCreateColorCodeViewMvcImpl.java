/*
 * Builds the color-code entry screen of the set-up and turns its widgets into listener events. The
 * constructor inflates the layout, looks up each widget once into a field, and attaches click
 * handlers so that each of the four color swatches, the remove text and the two buttons forwards
 * one call to every registered Listener. After that the screen is driven from outside: the caller
 * pushes drawables into the six code slots by zero-based index, toggles the ice-blue swatch and
 * the send button, and switches the screen into an error or progress state. No entered code is
 * kept here; the fields hold only views, so the picked colors live with the caller.
 */
package de.talrolor.haveltec.ilockit.screens.setup.colorcode;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

/**
 * this class is the ViewMvc  for Creating a colorCode
 */
public class SetUpCreateColorCodeViewMvcImpl extends BaseObservableViewMvc<SetUpCreateColorCodeViewMvc.Listener> implements SetUpCreateColorCodeViewMvc {

    /**
     * The four selectable color swatches; a click is not handled here but reported to the
     * listeners as a color-specific call.
     */
    private ImageView ivRed;
    private ImageView ivBlue;
    private ImageView ivIceBlue;
    private ImageView ivGreen;
    /**
     * The six slots that display the entered code; setColorCode and setItemSelector map index 0 to
     * ivCode1 through index 5 to ivCode6.
     */
    private ImageView ivCode1;
    private ImageView ivCode2;
    private ImageView ivCode3;
    private ImageView ivCode4;
    private ImageView ivCode5;
    private ImageView ivCode6;
    /**
     * The error widgets; the show...ErrorLayout methods make them visible together.
     */
    private ImageView ivCross;
    private TextView tvExplain;
    private TextView tvPersonalCode;
    private TextView tvError;
    private TextView tvRestartError;
    private Button btnRestartSetUp;
    private TextView tvRemove;
    private Button btnSendCode;
    private TextView tvProgress;
    private ProgressBar progressBar;

    /**
     *
     * @param inflater to inflate the layout
     * @param parent to inflate the layout
     */
    public SetUpCreateColorCodeViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        // Passing false leaves attaching the view to the caller, and parent only supplies layout
        // parameters. The root is set before the findViewById lookups below.
        setRootView(inflater.inflate(R.layout.fragment_create_color_code_intro, parent, false));

        ivRed = findViewById(R.id.fragment_create_color_code_red_iv);
        ivBlue = findViewById(R.id.fragment_create_color_code_blue_iv);
        ivIceBlue = findViewById(R.id.fragment_create_color_code_ice_blue_iv);
        ivGreen = findViewById(R.id.fragment_create_color_code_green_iv);
        ivCode1 = findViewById(R.id.fragment_create_color_code_1_iv);
        ivCode2 = findViewById(R.id.fragment_create_color_code_2_iv);
        ivCode3 = findViewById(R.id.fragment_create_color_code_3_iv);
        ivCode4 = findViewById(R.id.fragment_create_color_code_4_iv);
        ivCode5 = findViewById(R.id.fragment_create_color_code_5_iv);
        ivCode6 = findViewById(R.id.fragment_create_color_code_6_iv);
        ivCross = findViewById(R.id.fragment_create_color_code_restart_set_up_error_iv);
        tvExplain = findViewById(R.id.fragment_create_color_code_explain_tv);
        tvPersonalCode = findViewById(R.id.fragment_create_color_code_tv);
        tvError = findViewById(R.id.fragment_create_color_code_restart_set_up_error_bold_tv);
        tvRestartError = findViewById(R.id.fragment_create_color_code_restart_set_up_error_tv);
        btnRestartSetUp = findViewById(R.id.fragment_create_color_code_restart_set_up_btn);
        tvRemove = findViewById(R.id.fragment_create_color_code_remove_tv);
        btnSendCode = findViewById(R.id.fragment_create_color_code_transfer_code_btn);
        tvProgress = findViewById(R.id.fragment_create_color_code_progress_tv);
        progressBar = findViewById(R.id.fragment_create_color_code_progress);

        // Each handler reads getListeners() at click time, so listeners registered or removed
        // after construction are honored; with no listeners a click does nothing.
        ivGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onGreenClicked();
                }
            }
        });

        ivBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onBlueClicked();
                }
            }
        });

        ivRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onRedClicked();
                }
            }
        });

        ivIceBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onIceBlueClicked();
                }
            }
        });

        tvRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onRemoveClicked();
                }
            }
        });

        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onSendCodeClicked();
                }
            }
        });

        btnRestartSetUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onRestartSetUpClicked();
                }
            }
        });

    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE; hiding this swatch
     * leaves three colors to pick from.
     */
    @Override
    public void setIceBlueVisibility(int visibility) {
        ivIceBlue.setVisibility(visibility);
    }

    @Override
    public void setColorCode(int index, Drawable drawable) {
        // The index is zero-based: for example index 2 paints ivCode3. Any index outside 0 to 5
        // matches no case and changes nothing.
        switch (index) {
            case 0: {
                ivCode1.setBackground(drawable);
                break;
            }
            case 1: {
                ivCode2.setBackground(drawable);
                break;
            }
            case 2: {
                ivCode3.setBackground(drawable);
                break;
            }
            case 3: {
                ivCode4.setBackground(drawable);
                break;
            }
            case 4: {
                ivCode5.setBackground(drawable);
                break;
            }
            case 5: {
                ivCode6.setBackground(drawable);
                break;
            }
        }
    }

    /**
     * Uses the same index-to-slot mapping as setColorCode, and both replace the slot's background.
     * A drawable set here therefore overwrites a color set by setColorCode for that slot, and the
     * reverse.
     */
    @Override
    public void setItemSelector(int index, Drawable drawable) {
        switch (index) {
            case 0: {
                ivCode1.setBackground(drawable);
                break;
            }
            case 1: {
                ivCode2.setBackground(drawable);
                break;
            }
            case 2: {
                ivCode3.setBackground(drawable);
                break;
            }
            case 3: {
                ivCode4.setBackground(drawable);
                break;
            }
            case 4: {
                ivCode5.setBackground(drawable);
                break;
            }
            case 5: {
                ivCode6.setBackground(drawable);
                break;
            }
        }
    }

    @Override
    public void showColorCodeErrorLayout() {
        // Shows the error widgets with whatever text tvError already holds, unlike the bonding and
        // SQL variants, which set the message first.
        tvRestartError.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.VISIBLE);
        ivCross.setVisibility(View.VISIBLE);
        btnRestartSetUp.setVisibility(View.VISIBLE);
        btnRestartSetUp.setVisibility(View.VISIBLE);
    }

    @Override
    public void showBondingErrorLayout() {

        // The message is loaded through the root view's context and set before the error widgets
        // become visible.
        tvError.setText(getContext().getString(R.string.intro_connect_bonding_error));
        tvRestartError.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.VISIBLE);
        ivCross.setVisibility(View.VISIBLE);
        btnRestartSetUp.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSqlAddErrorLayout() {

        tvError.setText(getContext().getString(R.string.intro_connect_sql_add_error));
        tvRestartError.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.VISIBLE);
        ivCross.setVisibility(View.VISIBLE);
        btnRestartSetUp.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        // GONE rather than INVISIBLE, so the code-entry widgets give up their layout space. The
        // error, restart and progress widgets are not touched here.
        ivCode1.setVisibility(View.GONE);
        ivCode2.setVisibility(View.GONE);
        ivCode3.setVisibility(View.GONE);
        ivCode4.setVisibility(View.GONE);
        ivCode5.setVisibility(View.GONE);
        ivCode6.setVisibility(View.GONE);
        ivGreen.setVisibility(View.GONE);
        ivBlue.setVisibility(View.GONE);
        ivIceBlue.setVisibility(View.GONE);
        ivRed.setVisibility(View.GONE);
        tvRemove.setVisibility(View.GONE);
        tvExplain.setVisibility(View.GONE);
        tvPersonalCode.setVisibility(View.GONE);
        btnSendCode.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        tvProgress.setVisibility(View.VISIBLE);
        // Indeterminate, so the bar animates without a progress value; nothing in this class hides
        // it again.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Accepts the same visibility constants as setIceBlueVisibility, letting the caller offer
     * sending only when it chooses.
     */
    @Override
    public void setCodeBtnVisibility(int visibility) {
        btnSendCode.setVisibility(visibility);
    }
}
