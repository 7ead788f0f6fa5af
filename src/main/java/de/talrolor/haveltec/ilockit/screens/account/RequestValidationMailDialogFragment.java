/*
 * Asks for an email address and requests that an activation mail be sent to it. The request button
 * validates the input first for emptiness and then for format. A valid address disables both
 * buttons, shows an indeterminate progress bar and calls requestValidationMail. That method picks
 * the debug or regular base URL from the current user's dev flag and appends the encoded address.
 * It then queues a POST expecting a JSON object in reply. Either outcome shows a toast and
 * dismisses the dialog. The request queue is set in onCreateView and must exist before the request
 * is sent, which holds because sending starts only from that view's button.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.textfield.TextInputEditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Validator;
import de.talrolor.haveltec.ilockit.network.VolleyRequestQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * DialogFragment that displays a small view to ask for the mail to which the activation mail
 * should be send.
 */
public class RequestValidationMailDialogFragment extends DialogFragment {

    /**
     * Base URLs ending in "email=", filled in by the constructor; the encoded address is
     * concatenated onto whichever one is chosen.
     */
    private String url;
    private String debug_url;

    private TextInputEditText etMail;

    private VolleyRequestQueue queue;

    public RequestValidationMailDialogFragment() {
        this.url = "https://tracking.lockservice.example/api/users/activate?email=";
        this.debug_url = "https://testserver.lockservice.example/api/users/activate?email=";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_request_validation_mail, container, false);

        etMail = view.findViewById(R.id.dialog_fragment_request_validation_mail_email_et);
        ProgressBar progressBar = view.findViewById(R.id.dialog_fragment_request_validation_mail_progress);
        Button requestBtn = view.findViewById(R.id.dialog_fragment_request_validation_mail_btn);
        Button cancelBtn = view.findViewById(R.id.dialog_fragment_request_validation_mail_cancel_btn);

        requestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input is reported before format so each case gets a distinct error on the
                // field, and no request is sent in either case.
                if(etMail.getText().toString().isEmpty()){
                    etMail.setError(getString(R.string.input_error_mail_empty));
                }
                else if(!Validator.isEmailValid(etMail.getText().toString())){
                    etMail.setError(getString(R.string.input_error_mail_not_valid));
                }
                else {
                    // The buttons stay disabled for the rest of the dialog's life, because both
                    // listeners close the dialog rather than restoring them.
                    requestBtn.setEnabled(false);
                    cancelBtn.setEnabled(false);

                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                    // The text is read again here instead of being kept from the checks above; it
                    // cannot change in between because this all runs in one click callback.
                    requestValidationMail(etMail.getText().toString());
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // Uses the application context for the shared queue, so the queue does not hold this
        // dialog's activity.
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());

        return view;
    }

    private void requestValidationMail(String mail){
        String requestUrl;
        if(StartApplication.getUser_2().isDevUser()){
            requestUrl = debug_url + Uri.encode(mail);
        }
        else {
            requestUrl = url + Uri.encode(mail);
        }

        // Volley calls this only when the reply body parses as a JSON object; a reply that does
        // not parse is routed to the error listener instead.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog may be closed before the answer comes; then nothing is shown.
                if (!isAdded()) return;
                ToastHelper.makeToast(getActivity(), getString(R.string.toast_request_validation_mail_success), Toast.LENGTH_LONG, R.layout.custom_toast_info, R.id.custom_toast_container);
                getDialog().dismiss();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog may be closed before the answer comes; then nothing is shown.
                if (!isAdded()) return;
                ToastHelper.makeToast(getActivity(), getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                getDialog().dismiss();
            }
        };

        // The JSON body is null, so the address travels only in the query string of the POST.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUrl, null, responseListener, errorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The returned map replaces the request's headers, so Content-Type is the only
                // header this request adds.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return  headers;
            }
        };
        // The timeout is 5000 ms for the first attempt. The default retry count and backoff
        // multiplier of 1 give 10000 ms on a retry.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queuing returns at once; the listeners above run later, which is why each checks isAdded
        // before touching the activity or dialog.
        queue.addToRequestQueue(request);
    }
}
