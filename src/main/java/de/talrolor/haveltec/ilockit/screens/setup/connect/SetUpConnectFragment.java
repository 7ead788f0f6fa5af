/*
 * Runs the connect step of the set-up: it turns Bluetooth on, scans for and connects to the lock,
 * and turns device and view events into screen changes or navigation. onCreateView initialises the
 * shared LE manager and registers this fragment with the LEDeviceImpl singleton, so device
 * callbacks arrive through SetUpConnectListener. It also builds the view, whose button clicks come
 * back through SetUpConnectViewMvc.Listener. Scanning begins once the page is visible and resumed
 * and the BLE enabler succeeds. Each error shown on the view is also reported to the host activity
 * through SetUpListener, which onAttach must have set beforehand.
 */
package de.talrolor.haveltec.ilockit.screens.setup.connect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyritro.sweetblue.utils.BleSetupHelper;

import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrors;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpLayoutViews;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpListener;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.OnDatabaseTask;

/**
 * this Fragment is responsible for scanning and connecting with i-Lock it
 */
public class SetUpConnectFragment extends Fragment implements SetUpConnectListener, OnDatabaseTask, SetUpConnectViewMvc.Listener {

    private static final String LOG_TAG = SetUpConnectFragment.class.getCanonicalName();
    private SetUpConnectViewMvc setUpConnectViewMvc;
    private LEManager leManager;
    /**
     * The last color code received through onColorCodeSelected; in this class it is only stored
     * and logged.
     */
    private String code;
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * The host activity, cast in onAttach; it stays null if the activity does not implement
     * SetUpListener.
     */
    private SetUpListener setUpListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The LE manager and the device are singletons. init receives the context before toggleBLE
        // or any scan, and registering this fragment on the device routes its state, code and
        // success callbacks here.
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        leManager = LEManagerImpl.getInstance();
        leManager.init(getContext());
        LEDeviceImpl leDevice = LEDeviceImpl.getInstance();
        leDevice.registerSetUpConnectListener(this);
        leManager.toggleBLE(true);
        // The view is built from the fragment's context without attaching it to container, and
        // this fragment listens to its clicks.
        setUpConnectViewMvc = new SetUpConnectViewMvcImpl(LayoutInflater.from(getContext()), container);
        setUpConnectViewMvc.registerListener(this);
        return setUpConnectViewMvc.getRootView();
    }

    /**
     * Each set...Layout helper updates this fragment's view and also reports the matching
     * SetUpErrors or SetUpLayoutViews value to the activity, so the two stay in step.
     */
    private void setLocationPermissionErrorLayout() {
        setUpConnectViewMvc.showLocationPermissionErrorLayout();
        setUpListener.showErrorLayout(SetUpErrors.LOCATION_PERMISSION);
    }

    private void setSearchLayout() {
        setUpConnectViewMvc.showSearchLayout();
        setUpListener.showLayout(SetUpLayoutViews.SEARCH_VIEW);
    }

    /**
     * onAttach runs before onCreateView, so setUpListener is set before any layout helper can run.
     * A failed cast is only logged.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            setUpListener = (SetUpListener) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "The activity does not implement the listener", e);
        }
    }

    /**
     * The view listener is removed here and added again in onResume, so clicks are forwarded only
     * while the fragment is between resume and stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        setUpConnectViewMvc.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpConnectViewMvc.registerListener(this);
    }

    public void setSearchErrorLayout() {
        setUpConnectViewMvc.showSearchErrorLayout();
        setUpListener.showErrorLayout(SetUpErrors.SEARCH);
    }

    public void setBondingErrorLayout() {
        setUpConnectViewMvc.showBondingErrorLayout();
        setUpListener.showErrorLayout(SetUpErrors.BONDING);
    }

    public void setSqlAddErrorLayout() {
        setUpConnectViewMvc.showSqlAddErrorLayout();
        setUpListener.showErrorLayout(SetUpErrors.SQL_ADD);
    }

    /**
     * Scanning is stopped when the fragment is destroyed; the LE manager itself is only shut down
     * in onTaskCompleted.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        leManager.stopAllScanning();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Scanning starts only when the page is both visible and resumed. scanAndConnect is called
     * only if the enabler reports success; otherwise the location permission error is shown on
     * both the view and the activity.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            BleSetupHelper.runEnabler(leManager.getSweetBlueManager(), getActivity(), bleEnablerResult -> {
                if (bleEnablerResult.getSuccessful()) {
                    leManager.scanAndConnect();
                } else {
                    setLocationPermissionErrorLayout();
                }
            });
        }
    }

    @Override
    public void onColorCodeSelected(String colorCode) {
        Log.i(LOG_TAG, "colorCode: " + colorCode);
        this.code = colorCode;
    }

    @Override
    public void onStateUpdateReceived(String stateText) {
        setUpConnectViewMvc.setStateText(stateText);
    }

    /**
     * Marks the data-model load as tried and successful in StartApplication before the success
     * view appears; hw2 is passed through to the view.
     */
    @Override
    public void onConnectSuccess(boolean hw2) {
        StartApplication.setIsLoadDataModelTried(true);
        StartApplication.setIsLoadDataModelWasSuccess(true);
        setUpConnectViewMvc.showSuccessLayout(hw2);
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskCanceled() {
    }

    /**
     * Shuts down the LE manager before starting HomeActivity and finishing the current activity.
     */
    @Override
    public void onTaskCompleted(boolean isILockItPlus) {
        leManager.shutdown();
        startActivity(new Intent(getActivity(), HomeActivity.class));
        getActivity().finish();
    }

    public void setOldAppVersion() {
        setUpConnectViewMvc.showOldAppVersionLayout();
        setUpListener.showErrorLayout(SetUpErrors.OLD_VERSION);
    }

    @Override
    public void onForwardClicked() {
        setUpListener.skip(3);
    }

    /**
     * The host is cast to SetUpActivity and flagged as successfully set up before HomeActivity
     * starts and the set-up activity finishes.
     */
    @Override
    public void onSuccessClicked() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        ((SetUpActivity) getActivity()).setSuccesfullySetUp(true);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Unlike the visibility path, a retry switches back to the search layout, and reports it to
     * the activity, before scanning again.
     */
    @Override
    public void onSearchAgainClicked() {
        BleSetupHelper.runEnabler(leManager.getSweetBlueManager(), getActivity(), bleEnablerResult -> {
            if (bleEnablerResult.getSuccessful()) {
                setSearchLayout();
                leManager.scanAndConnect();
            } else {
                setLocationPermissionErrorLayout();
            }
        });
    }

    @Override
    public void onRestartSetUpClicked() {
        // Starts a fresh SetUpActivity and copies FIRST_I_LOCK_IT and PERMISSIONS_GRANTED only
        // when FIRST_I_LOCK_IT is true in the current extras. For example, extras
        // {FIRST_I_LOCK_IT=true, PERMISSIONS_GRANTED=false} take the first branch and pass both
        // flags on unchanged. Without extras, or with FIRST_I_LOCK_IT false or absent, the new
        // activity gets no extras. The current activity is not finished here.
        Intent intent = new Intent(getActivity(), SetUpActivity.class);
        if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && !getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
            intent.putExtra("FIRST_I_LOCK_IT", true);
            intent.putExtra("PERMISSIONS_GRANTED", false);
            getActivity().startActivity(intent);
        } else if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
            intent.putExtra("FIRST_I_LOCK_IT", true);
            intent.putExtra("PERMISSIONS_GRANTED", true);
            getActivity().startActivity(intent);
        } else {
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onGoToPlayStoreClicked() {
        Utils.goToAppStore(getContext());
    }

}
