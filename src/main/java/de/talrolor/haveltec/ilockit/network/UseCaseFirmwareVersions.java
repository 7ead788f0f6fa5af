/*
 * Downloads one JSON document of firmware version data and hands it to the registered Listener.
 * The caller's FirmwareVersionOptions is not sent. It is carried through the closure and returned
 * unchanged with the result, so the listener can tell what the reply was for. Unlike the other use
 * cases, no cookie is attached and no failure count is kept.
 */
package de.talrolor.haveltec.ilockit.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;

import org.json.JSONObject;

public class UseCaseFirmwareVersions {

    private VolleyRequestQueue queue;
    private Listener listener;

    public UseCaseFirmwareVersions() {
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }

    public void getFirmwareVersion(final FirmwareVersionOptions options) {

        JsonObjectRequest getFirmwareVersion = new JsonObjectRequest(
                Request.Method.GET, "https://meta.cyclevault.example/data.json", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // options is the same object passed to getFirmwareVersion, captured by
                        // this anonymous listener.
                        listener.onFirmwareVersionFetched(response, options);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFirmwareVersionError(error);
            }
        });

        getFirmwareVersion.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());

        queue.addToRequestQueue(getFirmwareVersion);
    }

    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        void onFirmwareVersionFetched(JSONObject version, FirmwareVersionOptions option);

        void onFirmwareVersionError(VolleyError error);
    }
}
