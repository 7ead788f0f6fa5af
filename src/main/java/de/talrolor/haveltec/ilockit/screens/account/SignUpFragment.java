/*
 * Runs the sign-up screen: it creates the sign-up view, listens for the button and the consent
 * checkbox, checks the form in a fixed order and, once every check passes, posts the new user as
 * JSON through the shared Volley queue. The consent flag is kept here from checkbox events and is
 * read only when the button is tapped. register starts the view's progress state, and the response
 * callbacks stop it again, then either show the success text or turn the Volley error type into a
 * toast. Each request picks its endpoint from the stored user's dev flag.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.helper.Validator;
import de.talrolor.haveltec.ilockit.network.UtilsNetwork;
import de.talrolor.haveltec.ilockit.network.VolleyRequestQueue;
import de.talrolor.haveltec.ilockit.screens.common.model.User;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.ZonedDateTime;

public class SignUpFragment extends Fragment implements SignUpViewMvc.Listener {

    private static final String LOG_TAG = SignUpFragment.class.getCanonicalName();

    private SignUpViewMvc signUpViewMvc;

    private VolleyRequestQueue queue;

    /**
     * Two endpoints for the same user resource: register posts to debug_url when the stored user
     * is a dev user and to url otherwise.
     */
    private String url = "https://tracking.example/api/users";
    private String debug_url = "https://testserver.example/api/users";

    /**
     * Mirrors the consent checkbox; it starts false, so sign-up stays blocked until a checked
     * event arrives through onPrivacyAndAGBCheckBoxClicked.
     */
    private boolean isPrivacyAndAGBAccepted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        signUpViewMvc = new SignUpViewMvcImpl(LayoutInflater.from(getContext()), container);
        signUpViewMvc.registerListener(this);

        // Each link is an HTML anchor built from a URL resource and a label resource; the view
        // parses the joined text as HTML, which turns these anchors into tappable links.
        String linkPrivacy = "<a href=\"" + getString(R.string.info_data_privacy_url) + "\">" + getString(R.string.info_data_privacy) + "</a>";
        String linkTos = "<a href=\"" + getString(R.string.info_terms_url) + "\">" + getString(R.string.info_terms) + "</a>";

        signUpViewMvc.setPrivacyAndAGBText(linkTos, linkPrivacy);

        // The queue comes from the shared VolleyRequestQueue, fetched with the application context
        // rather than the fragment's.
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());

        return signUpViewMvc.getRootView();

    }

    @Override
    public void onSignUpClicked() {


        // Connectivity is checked before any field, so with no network the user sees only the
        // no-connection toast, even when the form is incomplete.
        if (Utils.isNetworkAvailable(getContext())) {

            // Each tap reports only the first failing check, and the empty checks come before the
            // format checks: an empty mail gives MAIL_EMPTY, and only a non-empty mail reaches
            // Validator.isEmailValid. Each branch calls showError before requestFocus because
            // getCurrentErrorView returns the field that showError has just recorded.
            if (signUpViewMvc.isUserNameEmpty()) {
                signUpViewMvc.showError(SignInSignUpErrors.USER_NAME_EMPTY);
                requestFocus(signUpViewMvc.getCurrentErrorView());
            } else if (signUpViewMvc.isMailEmpty()) {
                signUpViewMvc.showError(SignInSignUpErrors.MAIL_EMPTY);
                requestFocus(signUpViewMvc.getCurrentErrorView());
            } else if (signUpViewMvc.isPasswordEmpty()) {
                signUpViewMvc.showError(SignInSignUpErrors.PASSWORD_EMPTY);
                requestFocus(signUpViewMvc.getCurrentErrorView());
            } else if (signUpViewMvc.isPasswordConfirmationEmpty()) {
                signUpViewMvc.showError(SignInSignUpErrors.PASSWORD_CONFIRMATION_EMPTY);
                requestFocus(signUpViewMvc.getCurrentErrorView());
            } else if (!Validator.isEmailValid(signUpViewMvc.getMail())) {
                signUpViewMvc.showError(SignInSignUpErrors.MAIL_NOT_VALID);
                requestFocus(signUpViewMvc.getCurrentErrorView());
            } else if (!Validator.isPasswordValid(signUpViewMvc.getPassword())) {
                signUpViewMvc.showError(SignInSignUpErrors.PASSWORD_NOT_VALID);
                requestFocus(signUpViewMvc.getCurrentErrorView());
            } else if (!Validator.equalPassword(signUpViewMvc.getPassword(), signUpViewMvc.getConfirmationPassword())) {
                signUpViewMvc.showError(SignInSignUpErrors.PASSWORD_NOT_EQUAL);
                requestFocus(signUpViewMvc.getCurrentErrorView());
            } else if (!isPrivacyAndAGBAccepted) {
                ToastHelper.makeToast(getActivity(), getString(R.string.toast_please_agree_tos_and_privacy_policy), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
            }  else {

                try {

                    // The user carries the entered name, mail and password, plus the device's
                    // current zone id and the default locale's language code in upper case; for
                    // example "de" becomes "DE".
                    register(new User(
                            signUpViewMvc.getUserName(),
                            signUpViewMvc.getMail(),
                            signUpViewMvc.getPassword(),
                            ZonedDateTime.now().getZone().getId(),
                            Locale.getDefault().getLanguage().toUpperCase()));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        } else {
            ToastHelper.makeToast(getActivity(), getString(R.string.no_network_connection), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
        }
    }

    @Override
    public void onPrivacyAndAGBCheckBoxClicked(boolean b) {
        // Called on each change of the checkbox's checked state, so the flag follows the box's
        // latest state.
        isPrivacyAndAGBAccepted = b;
    }

    /**
     * Moves focus to the given field and, only when the field takes focus, asks the window to keep
     * the soft keyboard shown; view must not be null, so showError has to have recorded an error
     * field first.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void register(final User user) throws JSONException {
        // Progress starts before the request is built; each response callback below calls
        // stopProgress, which turns it off and enables the button again.
        signUpViewMvc.startProgress();

        // The body is made by serialising the user with Gson and parsing that string into a
        // JSONObject, which is where a JSONException can arise.
        Gson gson = new Gson();

        JsonObjectRequest jsonObjRequest;

        // The two branches build the same request apart from the URL: when the stored user is a
        // dev user the request goes to debug_url, otherwise to url.
        if(StartApplication.getUser_2().isDevUser())
            jsonObjRequest = new JsonObjectRequest(Request.Method.POST, debug_url, new JSONObject(gson.toJson(user)),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(LOG_TAG, "onResponse: " + response.toString());

                            // Success shows the confirmation text before progress stops; the
                            // response body is only logged.
                            signUpViewMvc.showSuccess();

                            signUpViewMvc.stopProgress();

                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.e(LOG_TAG, "onErrorResponse: ", error);

                            // Progress stops before the isAdded check, so the view is reset even
                            // when no toast follows.
                            signUpViewMvc.stopProgress();

                            // The screen may be left before the answer comes; then no toast is shown.
                            if (!isAdded()) return;

                            // The order of the tests matters: in Volley ClientError is a subclass
                            // of ServerError and NoConnectionError a subclass of NetworkError, so
                            // testing the parent types first would catch those cases and show the
                            // wrong message.
                            if (error instanceof ClientError) {
                                // Client errors get a message built from the error by
                                // UtilsNetwork.parseVolleyError rather than a fixed string.
                                ToastHelper.makeToast(getActivity(), UtilsNetwork.parseVolleyError(error), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                ToastHelper.makeToast(getActivity(), getString(R.string.server_error_no_connection_to_server), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            } else if (error instanceof ServerError) {
                                /*
                                * Indicates that the server responded with an error response. This
                                * represents most HTTP 4xx and 5xx error codes */
                                ToastHelper.makeToast(getActivity(), getString(R.string.server_error_server_could_not_be_found), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            } else if (error instanceof NetworkError) {
                                /*Indicates that there was a network error when performing a Volley
                                 * request. */
                                ToastHelper.makeToast(getActivity(), getString(R.string.no_network_connection), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            } else if (error instanceof ParseError) {
                                /*Indicates that the server's response could not be parsed. */
                                ToastHelper.makeToast(getActivity(), getString(R.string.server_error_parsing), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            } else {
                                // Any other VolleyError, such as an authentication failure, falls
                                // back to a generic message.
                                ToastHelper.makeToast(getActivity(), getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            }

                        }
                    });
        else
            jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(gson.toJson(user)),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Handled the same way as in the debug branch above, for requests sent
                            // to url.
                            Log.d(LOG_TAG, "onResponse: " + response.toString());

                            signUpViewMvc.showSuccess();

                            signUpViewMvc.stopProgress();

                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.e(LOG_TAG, "onErrorResponse: ", error);

                            signUpViewMvc.stopProgress();

                            // Same guard as in the debug branch: once the fragment is detached, no
                            // toast is attempted.
                            if (!isAdded()) return;

                            if (error instanceof ClientError) {
                                ToastHelper.makeToast(getActivity(), UtilsNetwork.parseVolleyError(error), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                ToastHelper.makeToast(getActivity(), getString(R.string.server_error_no_connection_to_server), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            } else if (error instanceof ServerError) {
                                /*
                                * Indicates that the server responded with an error response. This
                                * represents most HTTP 4xx and 5xx error codes */
                                ToastHelper.makeToast(getActivity(), getString(R.string.server_error_server_could_not_be_found), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            } else if (error instanceof NetworkError) {
                                /*Indicates that there was a network error when performing a Volley
                                 * request. */
                                ToastHelper.makeToast(getActivity(), getString(R.string.no_network_connection), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            } else if (error instanceof ParseError) {
                                /*Indicates that the server's response could not be parsed. */
                                ToastHelper.makeToast(getActivity(), getString(R.string.server_error_parsing), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            } else {
                                ToastHelper.makeToast(getActivity(), getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                            }

                        }
                    });

        // The first attempt times out after 5000 ms and one retry follows; Volley adds the current
        // timeout times the multiplier, so the retry waits 5000 + 5000 × 1.0 = 10000 ms, up to
        // about 15 s in all before the error listener runs.
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                1.0F));

        // Access the RequestQueue through your singleton class.
        queue.addToRequestQueue(jsonObjRequest);
    }
}
