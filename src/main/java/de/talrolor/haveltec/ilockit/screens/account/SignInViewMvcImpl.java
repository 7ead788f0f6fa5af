/*
 * Inflates the sign-in layout and adapts it to SignInViewMvc. Taps on the sign-in button, the
 * forgotten-password text and the validation-mail text are each passed on to every registered
 * listener. The caller drives a modal progress dialog and the field errors back through the
 * interface methods. Field values are read from the edit texts on each call, so nothing is cached
 * between a tap and a later read.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SignInViewMvcImpl extends BaseObservableViewMvc<SignInViewMvc.Listener> implements SignInViewMvc {

    private TextInputEditText etMail;
    private TextInputEditText etPassword;
    private Button btnSignIn;
    private TextView tvPasswordForgot;
    private TextView tvRequestValidationMail;
    private ProgressDialog progressDialog;

    public SignInViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.fragment_sign_in, parent, false));

        // The dialog is built once against the root view's context and made non-cancelable, so
        // back presses and taps outside it don't close it; only stopProgress dismisses it.
        progressDialog = new ProgressDialog(this.getContext());
        progressDialog.setCancelable(false);

        etMail = findViewById(R.id.fragment_sign_in_textInputEditText_email);
        etPassword = findViewById(R.id.fragment_sign_in_textInputEditText_password);
        btnSignIn = findViewById(R.id.fragment_sign_in_btn);
        tvPasswordForgot = findViewById(R.id.fragment_sign_in_forgot_password);
        tvRequestValidationMail = findViewById(R.id.fragment_sign_in_request_validation_mail_tv);

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Each listener that is registered at click time gets the call, in the order
                // getListeners returns them.
                for (Listener listener : getListeners()) {
                    listener.onSignInClicked();
                }
            }
        });

        tvPasswordForgot.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onPasswordForgotClicked();
                }
            }
        });

        tvRequestValidationMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onRequestValidationMailClicked();
                }
            }
        });
    }

    @Override
    public void startProgress() {
        // The message is the sign-in label followed by an ellipsis, and the button stays disabled
        // so no further tap can start another attempt until stopProgress enables it again.
        progressDialog.setMessage(getContext().getString(R.string.sign_in_fragment_sign_in) + "...");
        progressDialog.show();
        btnSignIn.setEnabled(false);
    }

    @Override
    public void stopProgress() {
        progressDialog.dismiss();
        btnSignIn.setEnabled(true);
    }

    @Override
    public String getMail() {
        return etMail.getText().toString();
    }

    @Override
    public String getPassword() {
        return etPassword.getText().toString();
    }

    @Override
    public void showError(SignInSignUpErrors error) {
        // Only the four mail and password cases set an error; sign-up-only values such as
        // USER_NAME_EMPTY match no case and change nothing.
        switch (error) {
            case MAIL_EMPTY:
                etMail.setError(getContext().getString(R.string.input_error_mail_empty));
                break;
            case PASSWORD_EMPTY:
                etPassword.setError(getContext().getString(R.string.input_error_password_empty));
                break;
            case MAIL_NOT_VALID:
                etMail.setError(getContext().getString(R.string.input_error_mail_not_valid));
                break;
            case PASSWORD_NOT_VALID:
                etPassword.setError(getContext().getString(R.string.input_error_password_not_valid));
        }
    }

    @Override
    public boolean isMailEmpty() {
        // Only a zero-length text counts as empty; a field holding just spaces is not empty here.
        return etMail.getText().toString().isEmpty();
    }

    @Override
    public boolean isPasswordEmpty() {
        return etPassword.getText().toString().isEmpty();
    }
}
