/*
 * Connects a WebSocket to the live tracking server and forwards updates for one device to a
 * registered Listener. The constructor rewrites the server URI through
 * VolleyRequestQueue.toServerUrl. onMessage parses each JSON message and reports the first
 * matching position and the device's online state. Open and close events are passed on as they
 * arrive. parsePosition is public and static, so it can be used without a connection.
 * registerListener must be called before the connection opens, because every callback uses the
 * listener without a null check.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import de.talrolor.haveltec.ilockit.screens.common.model.LiveTrackingData;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

public class LiveTrackingClient extends WebSocketClient {
    private static final String LOG_TAG = LiveTrackingClient.class.getName();

    private Listener listener;
    /**
     * Kept as text and parsed with Integer.valueOf at each comparison, so it must hold a decimal
     * number. A NumberFormatException is not caught by onMessage's JSONException handler.
     */
    private String deviceId;

    public interface Listener {
        void onLocationChanged(LiveTrackingData liveTrackingData);
        void onDeviceStateChanged(boolean isOnline);

        void onOpen();

        void onClosed();
    }

    public LiveTrackingClient(URI serverUri, Map<String, String> httpHeaders, String deviceId) {
        super(toServerUri(serverUri), httpHeaders);
        this.deviceId = deviceId;
    }

    /**
     * With server.url set (see VolleyRequestQueue.toServerUrl), the socket goes to its host on the
     * next port, as ws (http) or wss (https).
     */
    private static URI toServerUri(URI uri) {
        String url = VolleyRequestQueue.toServerUrl(uri.toString());
        // An unchanged URL means no server override applies, so the original URI is used as given.
        if (url.equals(uri.toString())) {
            return uri;
        }
        URI server = URI.create(url);
        // Replacing "http" with "ws" turns http into ws and https into wss, and the port becomes
        // the next one. For example, https on port 8082 becomes wss on port 8083, with the path
        // and query kept.
        return URI.create(server.getScheme().replace("http", "ws") + "://" + server.getHost() + ":"
                + (server.getPort() + 1) + server.getRawPath() + (server.getRawQuery() == null ? "" : "?" + server.getRawQuery()));
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.d(LOG_TAG, "web socket connection open");
        listener.onOpen();
    }

    /**
     * A position as the socket and the position history send it; deviceTime is UTC.
     */
    public static LiveTrackingData parsePosition(JSONObject position) throws JSONException {
        // latitude, longitude, attributes.sat, deviceTime and protocol must all be present, or
        // JSONException is thrown.
        return new LiveTrackingData(
                position.getDouble("latitude"),
                position.getDouble("longitude"),
                position.getJSONObject("attributes").getInt("sat"),
                ZonedDateTime.ofInstant(LocalDateTime.parse(position.getString("deviceTime").substring(0,19)), ZoneOffset.UTC,
                        ZonedDateTime.now().getZone()),
                position.getString("protocol"));
    }

    @Override
    public void onMessage(String message) {
        JSONObject json;
        try {
            json = new JSONObject(message);
            Log.d(LOG_TAG, "onMessage: " + json);
            // Only the first position whose deviceId matches is reported. Later entries in the
            // array are ignored.
            if (json.has("positions")) {
                for (int i = 0; i < json.getJSONArray("positions").length(); i++) {
                    if (json.getJSONArray("positions").getJSONObject(i).getInt("deviceId") == Integer.valueOf(deviceId)) {
                        listener.onLocationChanged(parsePosition(json.getJSONArray("positions").getJSONObject(i)));
                        break;
                    }
                }
            }
            // One message may carry both arrays, and devices are handled after positions. Any
            // status other than "online" is reported as offline.
            if (json.has("devices")) {
                for (int i = 0; i < json.getJSONArray("devices").length(); i++) {
                    if (json.getJSONArray("devices").getJSONObject(i).getInt("id") == Integer.valueOf(deviceId)) {
                        if (json.getJSONArray("devices").getJSONObject(i).getString("status").equals("online")) {
                            listener.onDeviceStateChanged(true);
                        } else {
                            listener.onDeviceStateChanged(false);
                        }
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.w(LOG_TAG, "web socket connection closed \ncode: " + code + "\nreason: " + reason);
        // Forwarded to the listener on every close, whether it was started locally or remotely.
        listener.onClosed();
    }

    @Override
    public void onError(Exception ex) {
    }

    /**
     * Sets the device whose positions and state are reported to the listener.
     * @param deviceId id of the tracked device
     */
    public void setDeviceId(String deviceId) {
        // The new id takes effect from the next message.
        this.deviceId = deviceId;
    }

    public void registerListener(Listener listener) {
        this.listener = listener;
    }
}
