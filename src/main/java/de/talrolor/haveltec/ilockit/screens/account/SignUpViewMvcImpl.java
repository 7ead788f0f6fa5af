/*
 * Inflates the sign-up layout and adapts it to SignUpViewMvc. Button taps and each change of the
 * consent box's checked state go to every registered listener. The fragment reads the four edit
 * texts, sets errors and turns an inline progress bar on and off. showError also records the field
 * it flagged in currentErrorView, which the fragment uses to focus that field right after. The
 * consent line is put together from a resource prefix, the two anchor strings and a resource
 * connector, then shown as HTML.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SignUpViewMvcImpl extends BaseObservableViewMvc<SignUpViewMvc.Listener> implements SignUpViewMvc {

    private TextInputEditText etUserName;
    private TextInputEditText etMail;
    private TextInputEditText etPassword;
    private TextInputEditText etConfirmPassword;
    private Button btnSignUp;
    private TextView tvSuccess;
    private ProgressBar progressBar;
    private CheckBox cbPrivacyAndAGB;
    private TextView tvPrivacyAndAGB;

    /**
     * The field flagged by the latest showError call; it is null until the first error, and
     * nothing in this class clears it once the user corrects the input.
     */
    private View currentErrorView;

    public SignUpViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.fragment_sign_up, parent, false));

        etUserName = findViewById(R.id.fragment_sign_up_user_name_textInputEditText);
        etMail = findViewById(R.id.fragment_sign_up_email_textInputEditText);
        etPassword = findViewById(R.id.fragment_sign_up_password_textInputEditText);
        etConfirmPassword = findViewById(R.id.fragment_sign_up_confirm_password_textInputEditText);
        btnSignUp = findViewById(R.id.fragment_sign_up_btn);
        tvSuccess = findViewById(R.id.fragment_sign_up_success_txt);
        progressBar = findViewById(R.id.fragment_sign_up_progress);
        cbPrivacyAndAGB = findViewById(R.id.fragment_sign_up_agb_privacy_cb);
        tvPrivacyAndAGB = findViewById(R.id.fragment_sign_up_agb_privacy_tv);

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onSignUpClicked();
                }
            }
        });

        cbPrivacyAndAGB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Fires on user taps and on programmatic changes alike, and passes the new checked
            // state straight through.
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                for (Listener listener : getListeners()) {
                    listener.onPrivacyAndAGBCheckBoxClicked(b);
                }
            }
        });
    }

    @Override
    public void showSuccess() {
        // Only makes the success text visible; nothing here hides it again or clears the form.
        tvSuccess.setVisibility(View.VISIBLE);
    }

    @Override
    public void setPrivacyAndAGBText(String tos, String privacy) {

        // The text is built in this order: the prefix resource, a space, the terms anchor, a
        // space, the "and" resource, a space and the privacy anchor.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getContext().getString(R.string.sign_up_fragment_i_agree_to_the));
        spannableStringBuilder.append(" " + tos + " ");

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

            }
        };

        spannableStringBuilder.setSpan(clickableSpan,
                spannableStringBuilder.length() - tos.length(),
                spannableStringBuilder.length(), 0);

        spannableStringBuilder.append(getContext().getString(R.string.and));

        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.BLACK),
                32, spannableStringBuilder.length(), 0);

        spannableStringBuilder.append(" " + privacy);

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

            }
        };

        spannableStringBuilder.setSpan(clickableSpan2,
                spannableStringBuilder.length() - privacy.length(),
                spannableStringBuilder.length(), 0);

        tvPrivacyAndAGB.setMovementMethod(LinkMovementMethod.getInstance());
        // The builder's characters are turned into a String and parsed by Html.fromHtml, so the
        // anchor tags become URL links in the shown text; the LinkMovementMethod set above is what
        // lets taps on those links open them.
        tvPrivacyAndAGB.setText(Html.fromHtml(spannableStringBuilder.toString()),
                TextView.BufferType.SPANNABLE);
    }

    @Override
    public void startProgress() {
        // Shows an indeterminate spinner and disables the button, so no second request can be sent
        // until stopProgress.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        btnSignUp.setEnabled(false);
    }

    @Override
    public void stopProgress() {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the form does not
        // shift when progress ends.
        progressBar.setVisibility(View.INVISIBLE);
        btnSignUp.setEnabled(true);
    }

    @Override
    public void showError(SignInSignUpErrors error) {
        // Each case sets the message on its field and records that field for focusing.
        // PASSWORD_NOT_EQUAL marks both password fields but records the first one.
        // PASSWORD_CONFIRMATION_EMPTY uses the password-empty message on the confirmation field.
        switch (error) {
            case USER_NAME_EMPTY:
                etUserName.setError(getContext().getString(R.string.input_error_user_name_empty));
                currentErrorView = etUserName;
                break;
            case MAIL_EMPTY:
                etMail.setError(getContext().getString(R.string.input_error_mail_empty));
                currentErrorView = etMail;
                break;
            case PASSWORD_EMPTY:
                etPassword.setError(getContext().getString(R.string.input_error_password_empty));
                currentErrorView = etPassword;
                break;
            case MAIL_NOT_VALID:
                etMail.setError(getContext().getString(R.string.input_error_mail_not_valid));
                currentErrorView = etMail;
                break;
            case PASSWORD_NOT_VALID:
                etPassword.setError(getContext().getString(R.string.input_error_password_not_valid));
                currentErrorView = etPassword;
                break;
            case PASSWORD_NOT_EQUAL:
                etPassword.setError(getContext().getString(R.string.input_error_password_not_equal));
                etConfirmPassword.setError(getContext().getString(R.string.input_error_password_not_equal));
                currentErrorView = etPassword;
                break;
            case PASSWORD_CONFIRMATION_EMPTY:
                etConfirmPassword.setError(getContext().getString(R.string.input_error_password_empty));
                currentErrorView = etConfirmPassword;
                break;
        }
    }

    @Override
    public View getCurrentErrorView() {
        // Returns whatever showError last recorded, so callers must call showError first or they
        // get null.
        return currentErrorView;
    }

    @Override
    public String getUserName() {
        // Each getter reads the field's current text on each call, with no trimming.
        return etUserName.getText().toString();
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
    public String getConfirmationPassword() {
        return etConfirmPassword.getText().toString();
    }

    @Override
    public boolean isUserNameEmpty() {
        // Empty means zero length; text made only of spaces counts as filled.
        return etUserName.getText().toString().isEmpty();
    }

    @Override
    public boolean isMailEmpty() {
        return etMail.getText().toString().isEmpty();
    }

    @Override
    public boolean isPasswordEmpty() {
        return etPassword.getText().toString().isEmpty();
    }

    @Override
    public boolean isPasswordConfirmationEmpty() {
        return etConfirmPassword.getText().toString().isEmpty();
    }
}
