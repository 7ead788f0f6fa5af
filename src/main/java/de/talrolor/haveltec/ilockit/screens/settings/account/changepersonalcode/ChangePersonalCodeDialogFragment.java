/*
 * Shows a full-screen dialog where the user taps colour swatches to fill a six-position code, then
 * writes that code to the lock over Bluetooth and stores it locally. The list colors holds the six
 * positions, and the entry flagged as selected is the next one to fill. addColor and removeColor
 * move that flag, and updateItemSelector and updateColorCode redraw the affected views to match.
 * The send button packs the code into three bytes and writes them either as a no-bond response or
 * to a plain characteristic. The matching callback, onNotifyStatus or onSuccess, then saves the
 * code, refreshes the host screen and closes the dialog; only the no-bond path also syncs the code
 * to the server.
 */
package de.talrolor.haveltec.ilockit.screens.settings.account.changepersonalcode;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.cyritro.sweetblue.ReadWriteListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.screens.setup.colorcode.ColorCode;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdatePersonalCode;

import java.util.ArrayList;

/**
 * Displays a {@link DialogFragment} for changing the personal code.
 */
public class ChangePersonalCodeDialogFragment extends DialogFragment
        implements LEDevice.Listener, NoBondManager.Listener {
    private static final String LOG_TAG = ChangePersonalCodeDialogFragment.class.getName();

    private ImageView ivCode1;
    private ImageView ivCode2;
    private ImageView ivCode3;
    private ImageView ivCode4;
    private ImageView ivCode5;
    private ImageView ivCode6;
    /**
     * Always six entries after setUpList; a code of 99 means the position is still empty, and the
     * selected flag marks the cursor.
     */
    private ArrayList<ColorCode> colors = new ArrayList<>();
    private Button btnSendCode;
    private Button btnCancel;
    /**
     * Keeps the three bytes last sent so the asynchronous success callbacks can store the same
     * code that was written.
     */
    private byte[] data;

    private LEDevice leDevice;
    /**
     * Only set when the current lock is a no-bond lock; it stays null otherwise, which onStart and
     * onStop check.
     */
    private NoBondManager noBondManager;

    /**
     * Android fragments need a public no-argument constructor so the framework can re-create them.
     */
    public ChangePersonalCodeDialogFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_color_picker, container, false);
        // Back presses and outside touches do not close the dialog; only the cancel button or a
        // successful write does.
        setCancelable(false);
        setUpList();

        // Must be assigned here because onStart, which runs after onCreateView, registers this
        // fragment on it.
        leDevice = LEDeviceImpl.getInstance();

        if(StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
        }

        ImageView redCode = view.findViewById(R.id.dialog_fragment_color_picker_red_iv);
        ImageView blueCode = view.findViewById(R.id.dialog_fragment_color_picker_blue_iv);
        ImageView greenCode = view.findViewById(R.id.dialog_fragment_color_picker_green_iv);
        ImageView iceBlue = view.findViewById(R.id.dialog_fragment_color_picker_ice_blue_iv);

        ivCode1 = view.findViewById(R.id.fragment_create_color_code_1_iv);
        ivCode2 = view.findViewById(R.id.fragment_create_color_code_2_iv);
        ivCode3 = view.findViewById(R.id.fragment_create_color_code_3_iv);
        ivCode4 = view.findViewById(R.id.fragment_create_color_code_4_iv);
        ivCode5 = view.findViewById(R.id.fragment_create_color_code_5_iv);
        ivCode6 = view.findViewById(R.id.fragment_create_color_code_6_iv);
        TextView tvRemove = view.findViewById(R.id.dialog_fragment_color_picker_remove_tv);
        btnSendCode = view.findViewById(R.id.dialog_fragment_color_picker_transfer_code_btn);
        btnCancel = view.findViewById(R.id.dialog_fragment_color_picker_cancel_btn);

        // Swatch taps pass codes 0 to 3 (green, blue, red, ice blue), the same numbers
        // updateColorCode maps back to drawables and the packing below turns into digits.
        greenCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addColor(0);
                setVisibilityOfTransferCodeBtn();
            }
        });

        blueCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addColor(1);
                setVisibilityOfTransferCodeBtn();
            }
        });

        redCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addColor(2);
                setVisibilityOfTransferCodeBtn();
            }
        });

        setUpIceBlueCode(iceBlue);

        tvRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeColor();
                setVisibilityOfTransferCodeBtn();
            }
        });

        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each pair of colour digits is packed as a decimal number into one byte
                byte pair1 = Byte.parseByte(colors.get(0).getCodeColor().byteValue() + ""
                        + colors.get(1).getCodeColor().byteValue());
                byte pair2 = Byte.parseByte(colors.get(2).getCodeColor().byteValue() + ""
                        + colors.get(3).getCodeColor().byteValue());
                byte pair3 = Byte.parseByte(colors.get(4).getCodeColor().byteValue() + ""
                        + colors.get(5).getCodeColor().byteValue());
                data = new byte[]{pair1, pair2, pair3};

                // A no-bond lock gets the code wrapped by noBondManager.response with the decoded
                // auth id plus a trailing byte, and reports success through onNotifyStatus; other
                // locks get the raw three bytes on PERSONAL_CODE and report through onSuccess.
                if(StartApplication.getLock().isNoBond()) {
                    leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                            noBondManager.response(
                                    Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[] {18}),
                                    Commands.RESPONSE_PERSONAL_CODE, data),
                            ChangePersonalCodeDialogFragment.this);
                } else {
                    leDevice.write(Constants.SERVICE,
                            Constants.PERSONAL_CODE, data,
                            ChangePersonalCodeDialogFragment.this);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().cancel();
            }
        });

        return view;
    }

    /**
     * Shows the ice blue colour only for no-bond locks and registers its click handler.
     * @param iceBlue view of the ice blue colour
     */
    private void setUpIceBlueCode(ImageView iceBlue) {
        // INVISIBLE rather than GONE keeps the swatch's space in the layout, so the other swatches
        // stay in place for bonded locks.
        iceBlue.setVisibility((StartApplication.getLock().isNoBond() ? View.VISIBLE : View.INVISIBLE));
        iceBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColor(3);
                setVisibilityOfTransferCodeBtn();
            }
        });
    }

    /**
     * Moves the cursor back one position and clears it. If the code is full, no entry is selected,
     * so the loop reaches i == 5 and re-opens position 5. If the cursor is at k > 0, the check at
     * i = k - 1 clears position k and puts the cursor on k - 1; e.g. with positions 0 to 2 filled
     * and the cursor at 3, position 2 is emptied and selected. A cursor at 0 means nothing to
     * remove.
     */
    private void removeColor(){
        for (int i = 0; i < colors.size(); i++) {
            if (i == 5) {
                colors.set(5, new ColorCode(99, true));
                // updateItemSelector replaces the colour fill with the stroke drawable, which is
                // what visually erases the removed colour.
                updateItemSelector(5);
            } else {
                if (i == 0 && colors.get(i).isSelected()) {
                    break;
                }
                if (!colors.get(i).isSelected() && colors.get(i + 1).isSelected()) {
                    colors.set(i + 1, new ColorCode(99, false));
                    colors.set(i, new ColorCode(99, true));
                    updateItemSelector(i + 1);
                    updateItemSelector(i);
                    break;
                }
            }
        }
    }

    /**
     * Adds a color to the list of selected colours and sets the selection mark to the next position.
     * @param colorNumber number that uniquely identifies the color
     */
    private void addColor(int colorNumber){
        // Fills the selected position with the tapped colour and moves the cursor one position on;
        // e.g. cursor at 2 and blue tapped gives code 1 at position 2 and the cursor at 3. Once
        // position 5 is filled, no entry is selected, so further taps change nothing until
        // removeColor re-opens a position.
        for(int i = 0; i < colors.size(); i++){
            if(colors.get(i).isSelected()){
                colors.set(i, new ColorCode(colorNumber, false));
                updateColorCode(i);
                if(i != 5) {
                    colors.set(i + 1, new ColorCode(99, true));
                    updateItemSelector(i + 1);
                }
                break;
            }
        }
    }

    /**
     * Sets the selection indicator of a specific color to the active or inactive state.
     * @param position position of the displayed selection indicator
     */
    private void updateItemSelector(int position){
        // Positions 0 to 5 map to ivCode1 to ivCode6; any other value leaves every view unchanged.
        if(position == 0){
            if(colors.get(position).isSelected()){
                ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if(position == 1){
            if(colors.get(position).isSelected()){
                ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if(position == 2){
            if(colors.get(position).isSelected()){
                ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if(position == 3){
            if(colors.get(position).isSelected()){
                ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if(position == 4){
            if(colors.get(position).isSelected()){
                ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if(position == 5){
            if(colors.get(position).isSelected()){
                ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        }
    }

    /**
     * Draws the fill for a position whose code is 0 to 3; the empty code 99 matches no case and
     * leaves the current background as it is.
     */
    private void updateColorCode(int position){
        int code = colors.get(position).getCodeColor();
        switch (code){
            case 0:
                setColorCode(position, getResources().getDrawable(R.drawable.rounded_color_filled_green));
                break;
            case 1:
                setColorCode(position, getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                break;
            case 2:
                setColorCode(position, getResources().getDrawable(R.drawable.rounded_color_filled_red));
                break;
            case 3:
                setColorCode(position, getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                break;
        }
    }

    /**
     * Shows a colour drawable at a position of the code.
     * @param colorCode position of the code field
     * @param colorId drawable of the colour to show
     */
    private void setColorCode(int colorCode, Drawable colorId){
        switch (colorCode){
            case 0:
                ivCode1.setBackground(colorId);
                break;
            case 1:
                ivCode2.setBackground(colorId);
                break;
            case 2:
                ivCode3.setBackground(colorId);
                break;
            case 3:
                ivCode4.setBackground(colorId);
                break;
            case 4:
                ivCode5.setBackground(colorId);
                break;
            case 5:
                ivCode6.setBackground(colorId);
                break;
        }
    }

    /**
     * If the passcode is complete, the submit button is shown.
     */
    private void setVisibilityOfTransferCodeBtn(){
        // Position 5 is filled last, so a non-empty last position means the whole code is entered.
        // Send and cancel swap places, so exactly one of them is visible.
        if(colors.get(5).getCodeColor() != 99){
            btnSendCode.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);
        } else {
            btnSendCode.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        }
    }

    private void setUpList(){
        // 99 marks an empty code position
        for(int i = 0; i < 6; i++){
            if(i == 0){
                colors.add(i, new ColorCode(99, true));
            }else {
                colors.add(i, new ColorCode(99, false));
            }
        }
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to fill the screen in both directions each time it resumes.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are held only while the fragment is started, so write results that arrive
        // after onStop are not delivered here.
        leDevice.registerListener(this);
        if(noBondManager != null)
            noBondManager.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        leDevice.unregisterListener(this);
        if(noBondManager != null)
            noBondManager.unregisterListener(this);
    }

    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent) {
        // Callbacks from other characteristics are ignored; only the PERSONAL_CODE write of the
        // bonded path completes the change.
        if(readWriteEvent.charUuid() == Constants.PERSONAL_CODE){
            // Stores the code in the format produced by Utils.formatByteCode, then persists the
            // lock in the database through DbUpdatePersonalCode.
            StartApplication.getLock().setPersCode(Utils.formatByteCode(data));
            new DbUpdatePersonalCode().execute(StartApplication.getLock());
            // The layout is refreshed only when the dialog is hosted by the settings account
            // screen; other hosts just see the dialog close.
            if(getContext() instanceof SettingsMyILockItActivity){
                ((SettingsMyILockItActivity) getContext()).setLayout();
            }
            getDialog().cancel();
        }
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        // Either way the dialog stays open, so the user can tap send again.
        if(status == ReadWriteListener.Status.NOT_CONNECTED){
            ToastHelper.makeToast(getActivity(),
                    getString(R.string.snackbar_settings_not_connected_text),
                    Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        } else {
            ToastHelper.makeToast(getActivity(),
                    getString(R.string.toast_some_error_occurred),
                    Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        }
    }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        // Any other status is ignored, leaving the dialog open.
        if (status == NoBondStatus.WRITE_SUCCESS) {
            StartApplication.getLock().setPersCode(Utils.formatByteCode(data));
            new DbUpdatePersonalCode().execute(StartApplication.getLock());

            // Only this no-bond path pushes the new code to the server. The listener handles
            // errors only, and its other callbacks do nothing.
            final UseCaseSync useCaseSync = new UseCaseSync();
            useCaseSync.registerListener(new UseCaseSync.Listener() {
                @Override
                public void onSettingsSynchronized() {
                    //not implemented
                }

                @Override
                public void onNickNameSynchronized() {
                    //not implemented
                }

                @Override
                public void onColorCodeSynchronized() {
                    //not implemented
                }

                @Override
                public void onError(final VolleyError error, final int errorTries) {
                    // On an authentication failure, while errorTries is at most 2, it fetches a
                    // new session with the stored token and repeats the same colour-code sync once
                    // the session arrives; other errors are dropped.
                    if ((error instanceof AuthFailureError) && (errorTries <= 2)) {
                        Session session = new Session();
                        session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                        session.registerListener(new Session.Listener() {
                            @Override
                            public void newSessionFetched() {
                                useCaseSync.syncColorCode(StartApplication.getLock().getLockId(),
                                        StartApplication.getLock().getAuthId(),
                                        StartApplication.getLock().getPersCode());
                            }
                        });
                    }
                }
            });

            // Reads the code back from the lock object, which was updated just above, so the
            // server receives the value that was written.
            useCaseSync.syncColorCode(
                    StartApplication.getLock().getLockId(), StartApplication.getLock().getAuthId(),
                    StartApplication.getLock().getPersCode());

            if (getContext() instanceof SettingsMyILockItActivity) {
                ((SettingsMyILockItActivity) getContext()).setLayout();
            }
            // The dialog closes without waiting for the server sync, whose result is handled only
            // by the listener above.
            getDialog().cancel();
        }
    }

    @Override
    public void onNotifyGeneralInputOutput(final NoBondCommandNumbers cmdNum, final byte[] data) {
        //not implemented
    }

    /**
     * Incoming user I/O notifications are not needed here, because this dialog relies only on the
     * WRITE_SUCCESS status.
     */
    @Override
    public void onNotifyUserInputOutput(final NoBondCommandNumbers cmdNum, final byte[] data) {
        //not implemented
    }
}
