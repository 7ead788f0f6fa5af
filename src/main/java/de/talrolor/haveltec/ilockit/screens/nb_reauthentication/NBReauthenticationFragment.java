/*
 * Searches for the stored lock over Bluetooth LE, connects to it, and waits for the no-bond
 * manager to report that bonding finished before showing the button that moves the host on. A
 * ten-second scan starts from setUserVisibleHint or the search-again button. The scan filter lets
 * through only the stored device's MAC, and the discovery listener sets iliFound and connects. A
 * manager state listener treats the end of a scan with iliFound still false as a failed search. On
 * BONDING_COMPLETED, GPS locks first upload their long-term key to the server, and the success
 * button appears only after that sync. Failures go to the host through
 * NBReauthenticationListener.errors.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.cyritro.sweetblue.BleManagerState;
import com.cyritro.sweetblue.DeviceConnectListener;
import com.cyritro.sweetblue.DiscoveryListener;
import com.cyritro.sweetblue.ManagerStateListener;
import com.cyritro.sweetblue.ScanFilter;
import com.cyritro.sweetblue.ScanOptions;
import com.cyritro.sweetblue.utils.Interval;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseDevices;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class NBReauthenticationFragment extends Fragment implements NoBondManager.Listener {

    private static final String LOG_TAG = NBReauthenticationFragment.class.getName();

    private TextView tvState;
    private Button btnSuccess;
    private Button btnSearchAgain;
    private GifImageView gif;
    private TextView tvBePatient;
    private LEManager leManager;
    private NoBondManager noBondManager;
    /**
     * Host activity, cast in onAttach; it stays null if the host does not implement the interface.
     */
    private NBReauthenticationListener nbReauthenticationListener;
    /**
     * Set when the lock is discovered; the state listener reads it when scanning stops to tell a
     * found lock from a failed search.
     */
    private boolean iliFound;
    private SharedPreferencesManager sharedPreferencesManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_nb_reauthentication, container, false);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        tvState = view.findViewById(R.id.fragment_nb_reauthentication_tv);
        btnSuccess = view.findViewById(R.id.fragment_nb_reauthentication_success_btn);
        btnSearchAgain = view.findViewById(R.id.fragment_nb_reauthentication_restart_scan_btn);
        gif = view.findViewById(R.id.fragment_nb_reauthentication_gif);
        tvBePatient = view.findViewById(R.id.fragment_nb_reauthentication_be_patient_tv);

        leManager = LEManagerImpl.getInstance();

        noBondManager = NoBondManagerImpl.getInstance();
        // Registered here so onNotifyStatus receives the bonding result; it is removed only on the
        // paths that show the success button.
        noBondManager.registerListener(this);

        // Installed on the shared manager; onDestroyView sets it back to null.
        leManager.getSweetBlueManager().setListener_State(new ManagerStateListener() {
            @Override
            public void onEvent(StateEvent e) {
                // Leaving SCANNING without a discovery, for example when the ten-second scan runs
                // out, counts as a failed search: the retry button and error layout are shown and
                // the host gets SEARCH.
                if(e.didExit(BleManagerState.SCANNING) && !iliFound){
                    btnSearchAgain.setVisibility(View.VISIBLE);
                    showSearchErrorLayout();
                    nbReauthenticationListener.errors(NBReauthenticationErrors.SEARCH);
                }
            }
        });

        btnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nbReauthenticationListener.goToPage(4);
            }
        });

        btnSearchAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides the host's bottom buttons and restores the searching layout before
                // scanning again.
                nbReauthenticationListener.hideBottomButtons();
                showSearchLayout();
                search();
            }
        });

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The search starts only when the page becomes visible while the fragment is resumed, so a
        // page created off-screen does not start scanning.
        if(isVisibleToUser && isResumed()){
            search();
        }
    }

    /**
     * The error, searching and success layouts swap the same image and text views; they call
     * getContext(), so they must run while the fragment is attached.
     */
    private void showSearchErrorLayout(){
        btnSearchAgain.setVisibility(View.VISIBLE);
        tvBePatient.setVisibility(View.GONE);
        gif.setImageResource(R.drawable.kreuz);
        tvState.setText(getContext().getString(R.string.intro_connect_not_found_error));
    }

    private void showSearchLayout(){
        btnSearchAgain.setVisibility(View.GONE);
        tvBePatient.setVisibility(View.VISIBLE);
        gif.setImageResource(R.drawable.lupe_suche);
        tvState.setText(getContext().getString(R.string.intro_connect_search_for_i_lock_it));
    }

    private void showConnectSuccessLayout(){
        tvState.setText(getContext().getString(R.string.intro_connect_to_i_lock_it));
        gif.setImageResource(R.drawable.haken);
        tvBePatient.setVisibility(View.GONE);
    }

    /**
     * Scans for ten seconds; the filter acknowledges only advertisements whose MAC equals the
     * stored device's, and a discovery then connects to that device.
     */
    private void search(){
        leManager.scan(new ScanOptions()
                .withScanFilter(new ScanFilter() {
                    @Override
                    public Please onEvent(ScanEvent e) {
                        if(e.macAddress().equals(StartApplication.getDevice().getMacAddress())){
                            return Please.acknowledge();
                        }else {
                            return Please.ignore();
                        }

                    }
                })
                .withDiscoveryListener(new DiscoveryListener() {
                    @Override
                    public void onEvent(final DiscoveryEvent e) {
                        // A DISCOVERED event, or a REDISCOVERED event for the stored device, marks
                        // the lock found and starts the connect.
                        if (e.was(DiscoveryListener.LifeCycle.DISCOVERED) || e.was(DiscoveryListener.LifeCycle.REDISCOVERED) && e.device().equals(StartApplication.getDevice())) {

                            iliFound = true;
                            StartApplication.getDevice().connect(new DeviceConnectListener() {
                                @Override
                                public void onEvent(ConnectEvent e) {
                                    // On success the success layout is shown, the shared no-bond
                                    // manager is flagged as reauthenticated, and only then are its
                                    // service channels subscribed.
                                    if(e.wasSuccess()){

                                        Log.d(LOG_TAG, "onEvent: connect success");
                                        showConnectSuccessLayout();
                                        NoBondManagerImpl.getInstance().isReauthenticated = true;
                                        noBondManager.subscribeServiceChannels();

                                    }else{
                                        // While the library is still retrying nothing happens;
                                        // only a final failure disconnects the device and reports
                                        // GENERAL.
                                        if(!e.isRetrying()){
                                            e.device().disconnect();
                                            nbReauthenticationListener.errors(NBReauthenticationErrors.GENERAL);
                                        }
                                    }
                                }
                            });
                        }
                    }
                })
                .scanFor(Interval.TEN_SECS));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // If the host does not implement the interface, the cast fails, the error is only logged,
        // and the listener stays null.
        try {
            nbReauthenticationListener = (NBReauthenticationListener) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "onAttach: activity dosent impl. this interface", e);
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the manager-wide state listener so a scan ending after the view is gone does not
        // touch its buttons.
        leManager.getSweetBlueManager().setListener_State(null);
        super.onDestroyView();
    }

    /**
     * Input and output notifications are not used on this screen; only status changes matter.
     */
    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers commandNumbers, byte[] data) {

    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers commandNumbers, byte[] data) {

    }

    @Override
    public void onNotifyStatus(NoBondStatus noBondStatus) {
        if(noBondStatus == NoBondStatus.BONDING_COMPLETED){
            // later reconnects are the service's; this search's connect listener must not pair again
            StartApplication.getDevice().popListener_Connect();
            // GPS locks need the new long-term key on the server before finishing; any exception
            // thrown while starting the upload is reported as GENERAL.
            if(StartApplication.getLock().isGPS()){
                try {
                    uploadLtkForGps();
                }catch (Exception e){
                    nbReauthenticationListener.errors(NBReauthenticationErrors.GENERAL);
                }
            }else{
                // Other locks finish at once: the success button appears and this fragment stops
                // listening to the no-bond manager.
                btnSuccess.setVisibility(View.VISIBLE);
                noBondManager.unregisterListener(this);
            }
        }
    }


    /**
     * Sends the lock's long-term key to the server together with the lock id, auth id and MAC; the
     * key is encoded as Base64 without line breaks, while the auth id is stored as Base64 and sent
     * as hex.
     */
    private void uploadLtkForGps()throws Exception{
        Log.d(LOG_TAG, "uploadLtkForGps: ");
        UseCaseDevices useCaseDevices = new UseCaseDevices();
        final String base64Key = Base64.encodeToString(StartApplication.getLock().getLongTermKey(), Base64.NO_WRAP);
        useCaseDevices.putKey(StartApplication.getLock().getLockId(), Utils.byteArrayToHex(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)), StartApplication.getLock().getMacAddress(), base64Key);
        // The listener is registered after putKey is called; only onKeySync and onError matter
        // here.
        useCaseDevices.registerListener(new UseCaseDevices.Listener() {
            @Override
            public void onDevicesFetched(JSONArray jsonArray) {}
            @Override
            public void onKeySync() {
                btnSuccess.setVisibility(View.VISIBLE);
                noBondManager.unregisterListener(NBReauthenticationFragment.this);
            }

            @Override
            public void onError(VolleyError volleyError, int connectionTries) {
                // An auth failure after at most two tries fetches a new session from the saved
                // TOKEN and resends the same key once the session arrives. For example,
                // connectionTries 2 retries, while 3 reports GENERAL, as does any other error;
                // every error is logged either way.
                if(volleyError instanceof AuthFailureError && connectionTries <= 2){
                    Session session = new Session();
                    session.getSession(sharedPreferencesManager.load("TOKEN", ""));
                    session.registerListener(new Session.Listener() {
                        @Override
                        public void newSessionFetched() {
                            useCaseDevices.putKey(StartApplication.getLock().getLockId(), Utils.byteArrayToHex(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)), StartApplication.getLock().getMacAddress(), base64Key);
                        }
                    });
                }else{
                    nbReauthenticationListener.errors(NBReauthenticationErrors.GENERAL);
                }
                Log.e(LOG_TAG, "onError: ", volleyError);
            }

            @Override
            public void onDeviceFetched(JSONArray jsonArray) {}

            @Override
            public void onDeviceLinked(JSONObject jsonObject) {}
        });
    }
}
