/*
 * Turns the body of a failed Volley response into a message chosen by the device language.
 */
package de.talrolor.haveltec.ilockit.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilsNetwork {
    private static final String LOG_TAG = "NETWORK_UTILS";

    /**
     * Returns null without a response body. The body becomes a string in the platform default
     * charset; on German locales content_DE is read, otherwise content_EN. If the body is not JSON
     * or lacks the key, the raw body text is returned.
     */
    public static String parseVolleyError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        String errorDescription = null;
        if(networkResponse != null && error.networkResponse.data != null) {
            try {
                errorDescription = new String(error.networkResponse.data);
                JSONObject errorObj = new JSONObject(errorDescription);
                if(Locale.getDefault().getLanguage().equals("de"))
                    errorDescription = errorObj.getString("content_DE");
                else
                    errorDescription = errorObj.getString("content_EN");
            } catch (JSONException e) {
            }
        }
        return errorDescription;
    }
}
