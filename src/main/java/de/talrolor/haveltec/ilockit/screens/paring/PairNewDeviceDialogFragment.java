/*
 * A dialog that puts the connected lock into pairing mode for a new device and then returns the
 * user to the home screen. The pair button writes to the lock through the shared LEDevice. For
 * no-bond locks the payload is built by NoBondManager from the stored auth id; other locks get a
 * single raw byte on a separate characteristic. As an LEDevice.Listener, the dialog reacts when
 * the write succeeds: it stops the long-running service and the device state listeners,
 * disconnects, and swaps the pair and cancel buttons for OK. A failed write shows an error text.
 * OK restarts HomeActivity and finishes the current activity.
 */
package de.talrolor.haveltec.ilockit.screens.paring;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.cyritro.sweetblue.ReadWriteListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.helper.UtilsNavigator;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

public class PairNewDeviceDialogFragment extends DialogFragment implements LEDevice.Listener {
    private TextView tvPariNewDevice;
    private Button btnPair;
    private Button btnCancel;
    private Button btnOk;
    private ConstraintLayout container;
    private LEDevice leDevice;
    /**
     * Assigned only for no-bond locks and used only on the no-bond branch of the pair button, so
     * it stays null for other locks.
     */
    private NoBondManager noBondManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.teach_new_device_dialog, parent, false);
        tvPariNewDevice = view.findViewById(R.id.dialog_fragment_teach_new_device_tv);
        btnPair = view.findViewById(R.id.dialog_fragment_teach_new_device_btn);
        btnCancel = view.findViewById(R.id.dialog_fragment_teach_new_device_cancel_btn);
        btnOk = view.findViewById(R.id.dialog_fragment_teach_new_device_ok_btn);
        container = view.findViewById(R.id.layout_container);
        leDevice = LEDeviceImpl.getInstance();
        // The listener is registered on every onCreateView and onStart and removed in onStop.
        leDevice.registerListener(this);
        if (StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
        }
        // With the dialog not cancelable, the back key and taps outside do not close it; only the
        // cancel and OK buttons dismiss it.
        getDialog().setCancelable(false);

        // The explanatory text depends on the lock model; both texts are later replaced by the
        // success or error text.
        if (StartApplication.getLock().isILockITPlus()) {
            tvPariNewDevice.setText(R.string.settings_new_device_plus_text);
        } else {
            tvPariNewDevice.setText(R.string.settings_new_device_text);
        }

        btnPair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StartApplication.getLock().isNoBond()) {
                    // The no-bond payload takes the Base64-decoded auth id, appends one byte, and
                    // passes it with RESPONSE_DEVICE_SETTINGS and a one-byte argument to
                    // noBondManager.response. The result is written to USER_INPUT_OUTPUT on
                    // AUTH_SERVICE.
                    leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                            noBondManager.response(
                                    Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{
                                            18
                                    }),
                                    Commands.RESPONSE_DEVICE_SETTINGS,
                                    new byte[]{
                                            5
                                    }));
                } else {
                    // Locks without no-bond get the same one-byte value written unwrapped to
                    // OTHERS on SERVICE.
                    leDevice.write(Constants.SERVICE, Constants.OTHERS, new byte[]{5});
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getContext(), HomeActivity.class);
                // The boolean extra is set under the key DONT_RECONNECT_AUTO_ID for HomeActivity,
                // since the lock was just disconnected in onSuccess.
                intent.putExtra("DONT_RECONNECT_AUTO_ID", true);
                startActivity(intent);
                // The hosting activity is finished so the user lands on the new HomeActivity, and
                // then the dialog itself is dismissed.
                getActivity().finish();
                getDialog().dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // leDevice is null before onCreateView, hence the check.
        if (leDevice != null) {
            leDevice.registerListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (leDevice != null){
            // Unregistering while stopped keeps write results from reaching onSuccess or onFailed
            // and changing views of a dialog that is not visible.
            leDevice.unregisterListener(this);
        }
    }

    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent e) {
        // Both characteristics the pair button can write to are matched here, so either branch of
        // the pair click ends in the same success handling.
        if (e.charUuid() == Constants.OTHERS || e.charUuid() == Constants.USER_INPUT_OUTPUT) { // In case lock pairing mode gets set successfully
            // The long-running service and the state listeners are stopped before the disconnect,
            // and only then is the dialog switched to its success state, with just the OK button
            // left.
            UtilsNavigator.stopLongRunningService(getActivity());
            leDevice.getLEDeviceState().stopAllListeners();
            StartApplication.getDevice().disconnect();
            tvPariNewDevice.setText(getString(R.string.teach_device_success_text));
            btnPair.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);
            btnOk.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        // Any failed read or write shows the generic error text. The button visibility is
        // unchanged, so pair and cancel stay available.
        tvPariNewDevice.setText(getString(R.string.toast_some_error_occurred));
    }
}
