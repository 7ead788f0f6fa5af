/*
 * Lets the user enter a six-color personal code for a lock during setup, writes it to the lock
 * over Bluetooth and, for GPS locks, links the lock on the server before moving on. The color and
 * remove buttons drive addColor and removeColor over a six-slot list in which the one selected
 * slot is the next to fill, and the send button shows once the last slot holds a color. Sending
 * packs the six codes into three bytes and writes them either straight to the personal-code
 * characteristic or, for no-bond locks, wrapped by NoBondManager. Write results arrive through
 * onSuccess, onFailed and onNotifyStatus, and onColorCodeWriteSuccess then either finishes or
 * uploads the long-term key. A failed upload removes the stored lock and sends a delete-peer
 * command to the lock.
 */
package de.talrolor.haveltec.ilockit.screens.setup.colorcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.BondListener;
import com.cyritro.sweetblue.ReadWriteListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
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
import de.talrolor.haveltec.ilockit.network.UseCaseDevices;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrors;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpListener;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbRemoveLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.OnDatabaseTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * provides the functionalitiy to create a color code with the rgb colors
 */
public class SetUpCreateColorCodeFragment extends Fragment implements SetUpCreateColorCodeListener, OnDatabaseTask, SetUpCreateColorCodeViewMvc.Listener, NoBondManager.Listener, LEDevice.Listener {

    private static final String LOG_TAG = SetUpCreateColorCodeFragment.class.getName();

    /**
     * Singletons fetched in onCreateView; leManager is shut down before the setup restarts, and
     * leDevice performs every write and initDevice call here.
     */
    private LEManager leManager;
    private LEDevice leDevice;

    /**
     * Six slots once setUpList has run; 99 marks a slot with no color, 0 to 3 are green, blue, red
     * and ice blue, and the selected flag marks the slot the next color goes into.
     */
    private ArrayList<ColorCode> colors = new ArrayList<>();

    private SetUpCreateColorCodeViewMvc setUpCreateColorCodeViewMvc;

    /**
     * True while the GPS link request runs, so setUserVisibleHint does not reset the entered code
     * mid-upload; cleared when the upload throws or is cancelled.
     */
    private boolean isRequestRunning = false;

    private SetUpListener setUpListener;
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Stays null for bonded locks; it is only fetched in onSendCodeClicked for no-bond locks or in
     * onColorCodeWriteSuccess for GPS locks.
     */
    private NoBondManager noBondManager;

    /**
     * The three packed bytes of the last send, read again in onSuccess and onNotifyStatus to store
     * the personal code on the lock.
     */
    private byte[] data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        leManager = LEManagerImpl.getInstance();
        leDevice = LEDeviceImpl.getInstance();
        // The device is initialised before the listeners are registered on it, so callbacks reach
        // this fragment from the first write.
        leDevice.init();

        ((LEDeviceImpl) leDevice).registerSetUpCreateColorCodeListener(this);
        // Registered twice: the set-up color code listener delivers onColorCodeWriteSuccess, while
        // the general device listener delivers onSuccess and onFailed.
        leDevice.registerListener(this);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        setUpCreateColorCodeViewMvc = new SetUpCreateColorCodeViewMvcImpl(LayoutInflater.from(getContext()), container);
        setUpCreateColorCodeViewMvc.registerListener(this);

        return setUpCreateColorCodeViewMvc.getRootView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every listener is dropped on stop and re-added in onResume, so a stopped fragment
        // receives no Bluetooth or view callbacks.
        setUpCreateColorCodeViewMvc.unregisterListener(this);
        if(leDevice != null) {
            leDevice.unregisterListener(this);
        }
        if(noBondManager != null) {
            noBondManager.unregisterListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpCreateColorCodeViewMvc.registerListener(this);
        if(leDevice != null) {
            leDevice.registerListener(this);
        }
        // noBondManager is non-null only after a send for a no-bond lock or after a write success
        // for a GPS lock, so before that only the view and device listeners come back.
        if(noBondManager != null) {
            noBondManager.registerListener(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement SetUpListener, only the error is logged and
            // setUpListener stays null.
            setUpListener = (SetUpListener) context;
        } catch (ClassCastException ex) {
            Log.e(LOG_TAG, "Activity dont impl. this interface", ex);
        }
    }

    /**
     * Moves the cursor one slot back and clears it. Example with slots 0 to 2 filled and slot 3
     * selected: at i = 2 slot 2 is not selected and slot 3 is, so slot 3 becomes empty and
     * unselected and slot 2 becomes empty and selected. The i == 5 branch is reached only when no
     * earlier slot broke the loop, i.e. all six are filled and none is selected.
     */
    private void removeColor() {
        for (int i = 0; i < colors.size(); i++) {
            /* final enty -> set always grey */
            if (i == 5) {
                colors.set(5, new ColorCode(99, true));
                updateItemSelector(5);
            }
            /* under constraint -> not accepting a backwards selection */
            else if ((i == 0) && (colors.get(i).isSelected())) {
                break;
            }
            /* found first selected item -> remove/reset it */
            else if (!colors.get(i).isSelected() && colors.get(i + 1).isSelected()) {
                // The i == 5 check comes first, so i + 1 here is at most 5.
                colors.set(i + 1, new ColorCode(99, false));

                colors.set(i, new ColorCode(99, true));
                updateItemSelector(i + 1);
                updateItemSelector(i);
                break;
            }
        }
    }

    /**
     * Fills the selected slot with the code and moves the selection one slot forward. Example:
     * slot 2 selected and red clicked gives slot 2 code 2 and selects slot 3. When all six are
     * filled, no slot is selected and the click changes nothing.
     */
    private void addColor(int code) {
        for (int i = 0; i < colors.size(); i++) {
            if (colors.get(i).isSelected()) {
                /* add new code */
                colors.set(i, new ColorCode(code, false));
                updateColorCode(i);

                // At slot 5 nothing is selected afterwards, which is the state removeColor treats
                // as a full code.
                if(i != 5) {
                    /* now wait for the next code */
                    colors.set(i + 1, new ColorCode(99, true));
                    updateItemSelector(i + 1);
                    // Without this break the loop would reach slot i + 1, find it selected and
                    // fill it with the same color too.
                    break;
                }
            }
        }
    }

    /**
     * sets the color or grey depending sets the selected draw. for the selector where the code will be entered
     *
     * @param position for updating the selected item
     */
    private void updateItemSelector(int position) {
        // Only the selector frame changes here; the color drawable is set separately by
        // updateColorCode.
        if (colors.get(position).isSelected()) {
            setUpCreateColorCodeViewMvc.setItemSelector(position, getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
        } else {
            setUpCreateColorCodeViewMvc.setItemSelector(position, getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
        }
    }

    /**
     * sets the color drawable for the item
     *
     * @param position for updating the selected item
     */
    private void updateColorCode(int position) {

        // Codes outside 0 to 3, such as the empty marker 99, match no case and leave the drawable
        // as it is.
        switch (colors.get(position).getCodeColor()) {
            case 0:
                setUpCreateColorCodeViewMvc.setColorCode(position, getResources().getDrawable(R.drawable.rounded_color_filled_green));
                break;
            case 1:
                setUpCreateColorCodeViewMvc.setColorCode(position, getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                break;
            case 2:
                setUpCreateColorCodeViewMvc.setColorCode(position, getResources().getDrawable(R.drawable.rounded_color_filled_red));
                break;
            case 3:
                setUpCreateColorCodeViewMvc.setColorCode(position, getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                break;
        }
    }

    /**
     * shows the error layout for a failed color code write
     */
    public void setColorCodeErrorLayout() {
        // Called from onFailed when a Bluetooth write fails; the error layout is shown before the
        // main view is hidden.
        setUpCreateColorCodeViewMvc.showColorCodeErrorLayout();
        hide();
    }

    /**
     * Called from the bond listener in onSuccess when bonding ends with a status other than
     * SUCCESS or ALREADY_BONDING_OR_BONDED.
     */
    public void setBondingErrorLayout() {
        setUpCreateColorCodeViewMvc.showBondingErrorLayout();
        hide();
    }


    /**
     * react on sql add error shows the error layout
     */
    public void setSqlAddErrorLayout() {
        setUpCreateColorCodeViewMvc.showSqlAddErrorLayout();
        hide();
    }

    private void hide() {
        setUpCreateColorCodeViewMvc.hide();
    }


    /**
     * sets the visibility of the btn which sends the code
     */
    private void setVisibilityOfTransferCodeBtn() {
        // Slots fill in order, so a color in slot 5 means all six are entered; removing a color
        // hides the button again.
        if (colors.get(5).getCodeColor() != 99) {
            setUpCreateColorCodeViewMvc.setCodeBtnVisibility(View.VISIBLE);
        } else {
            setUpCreateColorCodeViewMvc.setCodeBtnVisibility(View.INVISIBLE);
        }
    }

    /**
     * fills the list with six empty code entries
     */
    private void setUpList() {
        // Each call clears the list first and then adds six entries, so the list always holds six.
        colors.clear();
        // Only slot 0 starts selected, so the first color click fills slot 0.
        for (int i = 0; i < 6; i++) {
            /* first item is always selected */
            if (i == 0) {
                colors.add(i, new ColorCode(99, true));
            } else {
                colors.add(i, new ColorCode(99, false));
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs only when the page becomes visible on a resumed fragment; the view fields are set
        // by then because onCreateView has run.
        if (isVisibleToUser && isResumed()) {
            if (!isRequestRunning) {
                /* only show ice blue if no bond lock is selected */
                int visibility = StartApplication.getLock().isNoBond() ? View.VISIBLE : View.INVISIBLE;
                // Ice blue (code 3) is offered only for no-bond locks; bonded locks see the button
                // hidden.
                setUpCreateColorCodeViewMvc.setIceBlueVisibility(visibility);

                // Resets the list each time the page is shown, unless the server request is still
                // running.
                setUpList();
            }
        }
    }

    @Override
    public void onTaskCompleted(boolean b) {
        /* shut down the manager and restart the setup */
        leManager.shutdown();
        // The boolean result is ignored; setup always restarts with a fresh SetUpActivity and this
        // activity finishes.
        startActivity(new Intent(getActivity(), SetUpActivity.class));
        getActivity().finish();
    }

    @Override
    public void onGreenClicked() {
        // Every color handler passes its code to addColor and then re-evaluates the send button.
        addColor(0);
        setVisibilityOfTransferCodeBtn();
    }

    @Override
    public void onBlueClicked() {
        addColor(1);
        setVisibilityOfTransferCodeBtn();
    }

    @Override
    public void onRedClicked() {
        addColor(2);
        setVisibilityOfTransferCodeBtn();
    }

    @Override
    public void onIceBlueClicked() {
        addColor(3);
        setVisibilityOfTransferCodeBtn();
    }

    @Override
    public void onSendCodeClicked() {
        // An empty list, as before setUpList has run, gets the warning toast and nothing is sent.
        if(colors != null && (colors.size() != 6)){
            ToastHelper.makeToast(getActivity(), "Color code muss 6 stellen lang sein", 0, R.layout.custom_toast_warning, R.id.custom_toast_container);
            return;
        }

        // Each byte joins two codes as decimal digits. Example: green, blue, red, ice blue, green,
        // red are codes 0,1,2,3,0,2, giving "01", "23", "02" and the bytes 1, 23, 2.
        data = new byte[]{Byte.parseByte("" + (int) colors.get(0).getCodeColor().byteValue() + (int) colors.get(1).getCodeColor().byteValue()), Byte.parseByte("" + (int) colors.get(2).getCodeColor().byteValue() + (int) colors.get(3).getCodeColor().byteValue()),
                Byte.parseByte("" + (int) colors.get(4).getCodeColor().byteValue() + (int) colors.get(5).getCodeColor().byteValue())};

        // Bonded locks take the raw three bytes on the personal-code characteristic, and the
        // result comes back through onSuccess or onFailed.
        if(!StartApplication.getLock().isNoBond()) {
            leDevice.write(Constants.SERVICE, Constants.PERSONAL_CODE, data);
        } else {
            noBondManager = NoBondManagerImpl.getInstance();
            // Registered before the write so onNotifyStatus receives the WRITE_SUCCESS status that
            // follows it.
            noBondManager.registerListener(this);

            // The decoded auth id with the byte 18 appended, the personal-code command and the
            // three bytes are passed to noBondManager.response, and the returned bytes are what
            // goes to the lock.
            byte[] dataPin = noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_PERSONAL_CODE, data);

            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, dataPin);
        }
    }

    @Override
    public void onRestartSetUpClicked() {
        /* shut down the manager and go back to the start of the setup */
        leManager.shutdown();
        // Setup step index 0 is requested from the host activity after the Bluetooth manager is
        // shut down.
        setUpListener.skip(0);
    }

    @Override
    public void onRemoveClicked() {
        removeColor();
        setVisibilityOfTransferCodeBtn();
    }

    /**
     * callback if the writing of the pin was successfull
     */
    @Override
    public void onColorCodeWriteSuccess() {
        Log.d(LOG_TAG, "onColorCodeWriteSuccess: ");
        // Only GPS locks need the server link; the others go straight to step index 4.
        if(StartApplication.getLock().isGPS()){
            if(noBondManager == null) {
                noBondManager = NoBondManagerImpl.getInstance();
            }

            /* write ltk to server */
            isRequestRunning = true;
            // Progress is shown and the code view hidden while the server request runs.
            setUpCreateColorCodeViewMvc.showProgress();
            hide();
            try {
                uploadLtkForGps();
            } catch (Exception e) {
                /* remove the peer from the lock and report a general error */
                isRequestRunning = false;
                // The delete-peer command carries the decoded auth id as its payload, wrapped the
                // same way as the personal-code write.
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_DELETE_PEER, Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)));

                if (leDevice.getSetUpErrorCallback() != null) {
                    leDevice.getSetUpErrorCallback().generalError();
                }
            }
        }else{
            goToSuccessScreen();
        }
    }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        switch (status) {
            case WRITE_SUCCESS:
                // The code stored on the lock is formatted from the bytes of the last send, not
                // from the status.
                StartApplication.getLock().setPersCode(Utils.formatByteCode(data));
                leDevice.initDevice(StartApplication.getDevice());
                // The listener is dropped after the first success so a later status does not
                // trigger initDevice again.
                noBondManager.unregisterListener(this);
                break;
        }
    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers number, byte[] data) {

    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers number, byte[] data) {

    }

    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent e) {
        // Only writes to the personal-code characteristic are handled; other successful reads and
        // writes pass through.
        if (e.charUuid() == Constants.PERSONAL_CODE) {
            StartApplication.getLock().setPersCode(Utils.formatByteCode(data));

            // The lock has to be bonded before initDevice runs. A bond attempt that fails shows
            // the bonding error layout.
            if (!e.device().is(BleDeviceState.BONDED)) {
                e.device().bond(new BondListener() {
                    @Override
                    public void onEvent(BondEvent e) {
                        switch (e.status()) {
                            case SUCCESS:
                            case ALREADY_BONDING_OR_BONDED:
                                leDevice.initDevice(e.device());
                                break;
                            default:
                                setBondingErrorLayout();
                                break;
                        }
                    }
                });
            } else {
                leDevice.initDevice(e.device());
            }
        }
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        // Any failed read or write status ends this screen in the color code error layout.
        setColorCodeErrorLayout();
    }

    private void uploadLtkForGps() throws Exception {
        Log.d(LOG_TAG, "uploadLtkForGps: ");
        UseCaseDevices useCaseDevices = new UseCaseDevices();

        // Encoded once and captured by the listener, so every retry sends the same long-term key.
        final String base64Key = Base64.encodeToString(leDevice.getLongTermKey(), Base64.NO_WRAP);

        useCaseDevices.registerListener(new UseCaseDevices.Listener() {
            @Override
            public void onDevicesFetched(JSONArray response) {

            }

            @Override
            public void onDeviceFetched(JSONArray jsonArray) {

            }

            @Override
            public void onDeviceLinked(JSONObject response) {
                Log.d(LOG_TAG, "onDeviceLinked: " + response);
                try {
                    DbUpdateLock dbUpdateLock = new DbUpdateLock();
                    // The server's id and expiry date are set on the lock before the database
                    // update is started; a missing field only prints the stack trace and no
                    // navigation follows.
                    StartApplication.getLock().setLockId(response.getString("id"));
                    StartApplication.getLock().setExpireDate(response.getString("expiryDate"));
                    dbUpdateLock.execute(StartApplication.getLock());
                    // The flag key is the lock name with "_DEVICE_LINKED" appended.
                    sharedPreferencesManager.save(StartApplication.getLock().getName() + "_DEVICE_LINKED", true);

                    Log.d(LOG_TAG, "onDeviceLinked: uploading lock config");
                    // Lock settings are uploaded right after linking, and the success step is
                    // requested next.
                    UseCaseSync.uploadAllSettings(StartApplication.getLock(), StartApplication.getUser_2(), StartApplication.getSettings());

                    goToSuccessScreen();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onKeySync() {

            }

            @Override
            public void onError(VolleyError error, int tries) {
                Log.e(LOG_TAG, "Network time: " + error.getNetworkTimeMs());
                // Retries depend on the tries count passed in by UseCaseDevices: with tries of 2
                // or less a retry is made, with 3 or more the setup is cancelled. Errors of other
                // types cancel at once.
                if (error instanceof AuthFailureError && tries <= 2) {
                    Log.e(LOG_TAG, "onError: AuthFailureError, trying again.");
                    Session session = new Session();
                    // A new session is requested with the stored TOKEN, and the link request is
                    // repeated only once newSessionFetched arrives.
                    session.getSession(sharedPreferencesManager.load("TOKEN", ""));
                    session.registerListener(new Session.Listener() {
                        @Override
                        public void newSessionFetched() {
                            useCaseDevices.setDevice(
                                    StartApplication.getLock().getName(),//description
                                    StartApplication.getLock().getUniqueGPSId(),//serial number
                                    Utils.byteArrayToHex(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)),//device_token
                                    StartApplication.getLock().getMacAddress(),//macaddress
                                    base64Key,//ltk
                                    StartApplication.getLock().getPersCode());//personal code
                        }
                    });
                } else if ((error instanceof ClientError || error instanceof TimeoutError) && tries <= 2) {
                    Log.e(LOG_TAG, "onError: TimeoutError/ ClientError, trying again.");
                    // Client and timeout errors repeat the request at once with the same arguments
                    // as the first attempt.
                    useCaseDevices.setDevice(
                            StartApplication.getLock().getName(),//description
                            StartApplication.getLock().getUniqueGPSId(),//serial number
                            Utils.byteArrayToHex(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)),//device_token
                            StartApplication.getLock().getMacAddress(),//macaddress
                            base64Key,//ltk
                            StartApplication.getLock().getPersCode());//personal code
                } else {
                    Log.e(LOG_TAG, "onError: too many tries (" + tries + ") or unknown error");
                    if (error instanceof ClientError) {
                        if (error.networkResponse != null) {
                            try {
                                // The error body is decoded with the charset named in the response
                                // headers, only for logging.
                                String json = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                Log.d(LOG_TAG, "Error network response data JSON: " + json);
                                error.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    cancelSetupWithFinishedBonding();
                }
                Log.e(LOG_TAG, "onError: ", error);
            }
        });
        // The link needs a stored lock with a GPS id; without one the setup is cancelled before
        // any request is sent.
        if(StartApplication.getLock() != null && StartApplication.getLock().getUniqueGPSId() != null) {
            useCaseDevices.setDevice(
                    StartApplication.getLock().getName(),//description
                    StartApplication.getLock().getUniqueGPSId(),//serial number
                    Utils.byteArrayToHex(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)),//device_token
                    StartApplication.getLock().getMacAddress(),//macaddress
                    base64Key,//ltk
                    StartApplication.getLock().getPersCode());//personal code
        }else{
            Log.e(LOG_TAG, "Error on starting linking lock on server! Lock data not complete!\nstored lock="+StartApplication.getLock());
            if(StartApplication.getLock() != null ){
                Log.e(LOG_TAG,"uniqueGpsId="+StartApplication.getLock().getUniqueGPSId());
            }
            cancelSetupWithFinishedBonding();
        }
    }

    private void cancelSetupWithFinishedBonding(){
        isRequestRunning = false;
        // Removes the lock row first; the delete-peer command and the general error follow only
        // after the removal completes.
        DbRemoveLock dbRemoveLock = new DbRemoveLock(new DbRemoveLock.DatabaseListener() {
            @Override
            public void onCompleted() {
                // The last selected device preference is cleared so the removed lock is not picked
                // again.
                SharedPreferencesManager.getInstance().remove("LAST_SELECTED_DEVICE");
                // noBondManager is non-null here because onColorCodeWriteSuccess fetches it before
                // the upload starts.
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_DELETE_PEER, Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)));

                if (leDevice.getSetUpErrorCallback() != null) {
                    leDevice.getSetUpErrorCallback().generalError();
                }
            }

            @Override
            public void onCancelled() {
                // A cancelled removal shows the SQL add error layout through the host activity.
                setUpListener.showErrorLayout(SetUpErrors.SQL_ADD);
            }
        });
        dbRemoveLock.execute(StartApplication.getLock().getId());
    }

    private void goToSuccessScreen() {
        // Setup step index 4 is requested from the host activity after a successful write or link.
        setUpListener.skip(4);
    }

    @Override
    public void onTaskStarted() {

    }

    @Override
    public void onTaskCanceled() {

    }
}
