/*
 * Shows the current lock's position history and keeps it updated while the screen is visible.
 * onCreate wires the view, a list adapter and the positions use case, then asks the server for
 * positions, whose results arrive in onPositionsFetched. Between onStart and onStop a WebSocket
 * client streams new positions and the device's online state, and both are posted to the UI
 * thread. The filter dialog and a lock switch each clear the list and reload. loadPositions
 * remembers the last range so that an authentication failure can repeat the same request after a
 * new session.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.network.LiveTrackingClient;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCasePositions;
import de.talrolor.haveltec.ilockit.screens.common.model.LiveTrackingData;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.map.MapDialogFragment;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Live tracking of the current GPS lock: its position history from the server, new positions and
 * the online state over the WebSocket, and the dialogs that help to find the lock nearby.
 */
public class LiveTrackingActivity extends BaseNavDrawerActivity implements LiveTrackingViewMvc.Listener,
        LiveTrackingClient.Listener, UseCasePositions.Listener, LiveTrackingAdapter.OnItemClickListener,
        LiveTrackingFilterDialogFragment.Listener {

    private static final String LOG_TAG = LiveTrackingActivity.class.getName();
    /**
     * Chosen in openSocket: dev users connect to the second endpoint, everyone else to this one.
     */
    private static final String SOCKET_URL = "wss://prod.cyclevault.example/api/socket";
    private static final String DEBUG_SOCKET_URL = "wss://staging.cyclevault.example/api/socket";
    private static final int DEFAULT_DAYS_BACK = 14;

    private LiveTrackingViewMvc liveTrackingViewMvc;
    private LiveTrackingAdapter adapter;
    private UseCasePositions useCasePositions;
    private LiveTrackingClient liveTrackingClient;
    /**
     * Days back that the filter dialog opens with; a lock switch resets it to the default.
     */
    private int minusDays = DEFAULT_DAYS_BACK;
    /**
     * Last requested range, kept so onError can repeat the same request; both null means the
     * server's default range.
     */
    private String fromDate;
    private String toDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        liveTrackingViewMvc = new LiveTrackingViewMvcImpl(LayoutInflater.from(this), null);
        liveTrackingViewMvc.registerListener(this);

        // Newest position first.
        adapter = new LiveTrackingAdapter(this, new ArrayList<>(), (a, b) -> b.getDateTime().compareTo(a.getDateTime()));
        adapter.registerListener(this);
        liveTrackingViewMvc.setAdapter(adapter);

        useCasePositions = new UseCasePositions();
        useCasePositions.registerListener(this);

        setUpLayout();
        setContentView(liveTrackingViewMvc.getRootView());

        // Without a range the server returns the last two weeks.
        loadPositions(null, null);
    }

    private void setUpLayout() {
        Lock lock = StartApplication.getLock();
        // The nickname is preferred; the stored name is shown only when no nickname is set.
        setToolbarText(getString(R.string.activity_live_tracking), lock.getNickName() == null ? lock.getName() : lock.getNickName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The socket exists only while the screen is visible; onStop closes it again.
        openSocket();
    }

    @Override
    protected void onStop() {
        super.onStop();
        closeSocket();
    }

    private void openSocket() {
        Lock lock = StartApplication.getLock();
        // Non-GPS locks and locks without a lock id get no socket, which leaves the client null so
        // closeSocket does nothing.
        if (!lock.isGPS() || lock.getLockId() == null) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        // The session cookie goes along as a header only when one is stored.
        if (StartApplication.getCookie() != null) {
            headers.put("Cookie", StartApplication.getCookie());
        }
        String url = StartApplication.getUser_2().isDevUser() ? DEBUG_SOCKET_URL : SOCKET_URL;
        liveTrackingClient = new LiveTrackingClient(URI.create(url), headers, lock.getLockId());
        liveTrackingClient.registerListener(this);
        liveTrackingClient.connect();
    }

    private void closeSocket() {
        if (liveTrackingClient != null) {
            liveTrackingClient.close();
            // Cleared so that a second close, or a close before any open, is skipped.
            liveTrackingClient = null;
        }
    }

    private void loadPositions(String from, String to) {
        // Stored before the request so that a retry in onError asks for the same range.
        fromDate = from;
        toDate = to;
        useCasePositions.getPositions(StartApplication.getLock().getLockId(), from, to);
    }

    @Override
    public void onLockSwitched() {
        super.onLockSwitched();
        // Only GPS locks are tracked; for another lock the screen gives way to home.
        if (!StartApplication.getLock().isGPS()) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        setUpLayout();
        // Emptied before reloading so that positions of the previous lock do not mix with the new
        // ones.
        adapter.getSortedList().clear();
        minusDays = DEFAULT_DAYS_BACK;
        loadPositions(null, null);
        // Closed first so the client for the old lock id is dropped before one for the new lock
        // connects.
        closeSocket();
        openSocket();
    }

    @Override
    public void onBackPressed() {
        // Back always leads to home and replaces this screen, rather than returning to whatever
        // was below it.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    //region view callbacks
    @Override
    public void onFilterClicked() {
        // The dialog opens on the current day count, and its choice comes back through
        // onFilterChanged.
        LiveTrackingFilterDialogFragment fragment = LiveTrackingFilterDialogFragment.newInstance(minusDays);
        fragment.registerListener(this);
        ShowDialogHelper.showDialog(fragment, this, "TAG_LIVE_TRACKING_FILTER");
    }

    @Override
    public void onSignalSoundClicked() {
        // Without a device object the click does nothing; the close-location button follows the
        // same rule.
        if (StartApplication.getDevice() != null) {
            ShowDialogHelper.showDialog(new LiveTrackingSignalSoundDialogFragment(), this, "TAG_LIVE_TRACKING_SIGNAL_SOUND");
        }
    }

    @Override
    public void onCloseLocationClicked() {
        if (StartApplication.getDevice() != null) {
            ShowDialogHelper.showDialog(new LiveTrackingCloseLocationDialogFragment(), this, "TAG_LIVE_TRACKING_CLOSE_LOCATION");
        }
    }

    @Override
    public void onFilterChanged(int minusDays) {
        this.minusDays = minusDays;
        // Minutes only, with a literal Z, since both instants are taken in UTC.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'");
        // With minusDays 3, the start is midnight UTC three calendar days back, so the range
        // covers three full days plus the part of today up to now.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        adapter.getSortedList().clear();
        // From the start of the chosen day (0 = today) until now.
        loadPositions(now.toLocalDate().minusDays(minusDays).atStartOfDay(ZoneOffset.UTC).format(formatter), now.format(formatter));
    }

    @Override
    public void onItemClicked(LiveTrackingData liveTrackingData) {
        // MapDialogFragment takes longitude before latitude.
        ShowDialogHelper.showDialog(MapDialogFragment.newInstance(liveTrackingData.getLongitude(), liveTrackingData.getLatitude()),
                this, "TAG_LIVE_TRACKING_MAP");
    }
    //endregion

    //region positions
    @Override
    public void onPositionsFetched(JSONArray array) {
        List<LiveTrackingData> positions = new ArrayList<>();
        // An empty array adds nothing; a malformed entry is logged and skipped while the others
        // are still added.
        for (int i = 0; i < array.length(); i++) {
            try {
                positions.add(LiveTrackingClient.parsePosition(array.getJSONObject(i)));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "onPositionsFetched: skipping position " + i, e);
            }
        }
        // All parsed positions go to the adapter in one call instead of one call per position.
        adapter.add(positions);
    }

    @Override
    public void onPositionUploaded() {
    }

    @Override
    public void onError(VolleyError error, int errorTries) {
        Log.e(LOG_TAG, "onError: ", error);
        // Authentication failures are retried while errorTries is at most 2: a new session is
        // opened from the stored token and, once it reports back, the remembered range is
        // reloaded. Any other error, and any further auth failure, shows an error toast instead.
        if (error instanceof AuthFailureError && errorTries <= 2) {
            Session session = new Session();
            session.getSession(SharedPreferencesManager.getInstance().load(SharedPreferencesManager.TOKEN_SP, ""));
            session.registerListener(() -> loadPositions(fromDate, toDate));
        } else {
            ToastHelper.makeToast(this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT,
                    R.layout.custom_toast_error, R.id.custom_toast_container);
        }
    }
    //endregion

    //region socket (called on the socket thread)
    @Override
    public void onLocationChanged(LiveTrackingData liveTrackingData) {
        // Socket callbacks run off the main thread, so changes to the adapter and the view are
        // posted to the UI thread.
        runOnUiThread(() -> adapter.add(liveTrackingData));
    }

    @Override
    public void onDeviceStateChanged(boolean isOnline) {
        runOnUiThread(() -> liveTrackingViewMvc.setDeviceOnline(isOnline));
    }

    @Override
    public void onOpen() {
        Log.d(LOG_TAG, "onOpen: live tracking socket open");
    }

    @Override
    public void onClosed() {
        Log.d(LOG_TAG, "onClosed: live tracking socket closed");
    }
    //endregion
}
