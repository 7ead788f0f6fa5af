/*
 * Asks for an email address and requests a password reset for it from the server. The reset button
 * checks the input first for emptiness and then for format. Only a valid address locks the dialog
 * and starts the request. The request is a GET with the encoded address appended to a base URL.
 * The base URL is the debug one when the current user is a dev user. Success and failure each show
 * a toast and close the dialog, so the disabled buttons are never re-enabled. The queue is fetched
 * in onCreateView, which must run before resetPassword; it does, since resetPassword is only
 * called from a button inside that view.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Validator;
import de.talrolor.haveltec.ilockit.network.VolleyRequestQueue;

/**
 * DialogFragment that displays a small view to ask for the mail with which the user's new password
 * should received.
 */
public class ForgotPasswordDialogFragment extends DialogFragment {

    private static final String LOG_TAG = ForgotPasswordDialogFragment.class.getCanonicalName();

    private TextInputEditText etEmail;
    private String url;
    private String debug_url;

    private VolleyRequestQueue queue;

    public ForgotPasswordDialogFragment() {
        // Both base URLs end in "email=", so resetPassword appends the encoded address directly
        // with no separator.
        this.url = "https://tracking.lockservice.example/api/users/password?email=";
        this.debug_url = "https://testserver.lockservice.example/api/users/password?email=";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_forgot_password, container, false);
        etEmail = view.findViewById(R.id.dialog_fragment_forgot_password_email_et);

        ProgressBar progressBar = view.findViewById(R.id.dialog_fragment_forgot_password_progress);
        Button resetBtn = view.findViewById(R.id.dialog_fragment_forgot_password_reset_btn);
        Button cancelBtn = view.findViewById(R.id.dialog_fragment_forgot_password_cancel_btn);

        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty check comes first so a blank field gets its own message rather than
                // the generic invalid-format one.
                if(etEmail.getText().toString().isEmpty()){
                    etEmail.setError(getString(R.string.input_error_mail_empty));
                }
                else if(!Validator.isEmailValid(etEmail.getText().toString())){
                    etEmail.setError(getString(R.string.input_error_mail_not_valid));
                }
                else {
                    // Disabling both buttons stops a second request or a cancel while one is in
                    // flight; both response paths dismiss the dialog instead of re-enabling them.
                    resetBtn.setEnabled(false);
                    cancelBtn.setEnabled(false);

                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                    resetPassword(etEmail.getText().toString());
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // The shared queue is obtained with the application context, which outlives this dialog.
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());

        return view;
    }

    private void resetPassword(String mail){
        String requestUrl;
        // The dev-user flag is read at send time, so the target server follows the user state at
        // the moment of the click.
        if(StartApplication.getUser_2().isDevUser()){
            requestUrl = debug_url + Uri.encode(mail);
        }
        else {
            requestUrl = url + Uri.encode(mail);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog may be closed before the answer comes; then nothing is shown.
                if (!isAdded()) return;
                // The raw response body is only logged; its content does not affect what the user
                // sees.
                Log.d(LOG_TAG, "onResponse: " + response);
                ToastHelper.makeToast(getActivity(), getString(R.string.toast_forgot_password_success), Toast.LENGTH_LONG, R.layout.custom_toast_info, R.id.custom_toast_container);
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

        StringRequest request = new StringRequest(Request.Method.GET, requestUrl, responseListener, errorListener);
        // Each attempt times out after 5000 ms. With Volley's default backoff multiplier of 1, a
        // retry's timeout grows by its own length: 5000 ms, then 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.addToRequestQueue(request);
    }
}
