/*
 * Drives the sign-in form through two chained network calls. A click checks connectivity and the
 * fields, then calls UseCaseAccount.signIn. The answer is stored in the preferences and in
 * StartApplication, after which UseCaseDevices.getDevices runs and the fetched devices are written
 * to the database as Lock rows. Success and failure of the device fetch both end in finishSignIn,
 * which stops the progress and notifies the hosting SignInSignUpActivity. A failed sign-in or an
 * unreadable answer stops earlier with an error toast. The fragment listens to both use cases, so
 * the empty overrides are callbacks this screen does not need.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.helper.Validator;
import de.talrolor.haveltec.ilockit.network.UseCaseAccount;
import de.talrolor.haveltec.ilockit.network.UseCaseDevices;
import de.talrolor.haveltec.ilockit.network.UtilsNetwork;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateLocks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in tab: signs the user in, keeps the account in the preferences, stores the account's GPS
 * locks and returns to home.
 */
public class SignInFragment extends Fragment implements SignInViewMvc.Listener, UseCaseAccount.Listener,
        UseCaseDevices.Listener {

    private static final String LOG_TAG = SignInFragment.class.getCanonicalName();

    private SignInViewMvc signInViewMvc;
    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        signInViewMvc = new SignInViewMvcImpl(LayoutInflater.from(getContext()), container);
        signInViewMvc.registerListener(this);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        return signInViewMvc.getRootView();
    }

    /**
     * Checks run in a fixed order and the first failure wins: network, empty mail, empty password,
     * then mail format. The password is only checked for emptiness here, not with
     * Validator.isPasswordValid.
     */
    @Override
    public void onSignInClicked() {
        if (!Utils.isNetworkAvailable(getContext())) {
            showErrorToast(getString(R.string.no_network_connection));
        } else if (signInViewMvc.isMailEmpty()) {
            signInViewMvc.showError(SignInSignUpErrors.MAIL_EMPTY);
        } else if (signInViewMvc.isPasswordEmpty()) {
            signInViewMvc.showError(SignInSignUpErrors.PASSWORD_EMPTY);
        } else if (!Validator.isEmailValid(signInViewMvc.getMail())) {
            signInViewMvc.showError(SignInSignUpErrors.MAIL_NOT_VALID);
        } else {
            signInViewMvc.startProgress();
            // The sign-in form must not carry a null token; an empty one means none is known.
            String firebaseToken = sharedPreferencesManager.load(SharedPreferencesManager.FIREBASE_TOKEN_SP, "");
            UseCaseAccount useCaseAccount = new UseCaseAccount();
            useCaseAccount.registerListener(this);
            // The mail is trimmed before sending, matching the trimmed check in
            // Validator.isEmailValid; the password is sent as typed.
            useCaseAccount.signIn(new User(null, signInViewMvc.getMail().trim(), signInViewMvc.getPassword(), null, null),
                    firebaseToken);
        }
    }

    @Override
    public void onPasswordForgotClicked() {
        ShowDialogHelper.showDialog(new ForgotPasswordDialogFragment(), getActivity(), "TAG_FORGOT_PASSWORD");
    }

    @Override
    public void onRequestValidationMailClicked() {
        ShowDialogHelper.showDialog(new RequestValidationMailDialogFragment(), getActivity(), "TAG_REQUEST_VALIDATION_MAIL");
    }

    //region account
    /**
     * The answer is the account: {"id", "email", "token", "devUser"}. The session cookie is
     * already stored by UseCaseAccount.
     */
    @Override
    public void onSignIn(String response) {
        try {
            JSONObject account = new JSONObject(response);
            // getLong and getString throw when id or token is missing, which leads into the catch
            // block. A missing email falls back to the typed mail, and a missing devUser to false.
            long userId = account.getLong("id");
            String mail = account.optString("email", signInViewMvc.getMail().trim());
            boolean isDevUser = account.optBoolean("devUser", false);

            sharedPreferencesManager.save(SharedPreferencesManager.TOKEN_SP, account.getString("token"));
            sharedPreferencesManager.save("USER_ID", userId);
            sharedPreferencesManager.save("USER_MAIL", mail);
            sharedPreferencesManager.save(SharedPreferencesManager.DEV_USER_SP, isDevUser);
            // StartApplication gets the same id, mail and dev flag as the preferences, so the
            // in-memory and stored accounts agree.
            StartApplication.setUser(new User(userId, mail, isDevUser));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "onSignIn: unreadable answer", e);
            signInViewMvc.stopProgress();
            showErrorToast(getString(R.string.server_error_parsing));
            return;
        }

        // The lock list is requested only after the account is stored; its outcome arrives in
        // onDevicesFetched or in the second onError.
        UseCaseDevices useCaseDevices = new UseCaseDevices();
        useCaseDevices.registerListener(this);
        useCaseDevices.getDevices();
    }

    @Override
    public void onSignOut(String response) {
    }

    @Override
    public void onError(VolleyError error, UseCaseAccount.RequestCase requestCase, int errorTries) {
        Log.e(LOG_TAG, "onError: ", error);
        signInViewMvc.stopProgress();
        // Wrong credentials come back as 401/403 or another 4xx with the server's text.
        if (error instanceof ClientError || error instanceof AuthFailureError) {
            // When no text comes back (null), the generic error message is shown instead.
            String text = UtilsNetwork.parseVolleyError(error);
            showErrorToast(text != null ? text : getString(R.string.toast_some_error_occurred));
        } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            showErrorToast(getString(R.string.server_error_no_connection_to_server));
        } else if (error instanceof ServerError) {
            showErrorToast(getString(R.string.server_error_server_could_not_be_found));
        } else if (error instanceof NetworkError) {
            showErrorToast(getString(R.string.no_network_connection));
        } else if (error instanceof ParseError) {
            showErrorToast(getString(R.string.server_error_parsing));
        } else {
            showErrorToast(getString(R.string.toast_some_error_occurred));
        }
    }
    //endregion

    //region devices
    @Override
    public void onDevicesFetched(JSONArray devices) {
        // Each device is converted on its own: a malformed entry, e.g. one without "ltk", is
        // logged and skipped, and the rest are still stored.
        List<Lock> locks = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            try {
                locks.add(toLock(devices.getJSONObject(i)));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "onDevicesFetched: skipping device " + i, e);
            }
        }
        // With no readable device, nothing is written and the start flags stay unchanged, but
        // sign-in still finishes.
        if (!locks.isEmpty()) {
            new DbAddOrUpdateLocks().execute(locks);
            for (Lock lock : locks) {
                sharedPreferencesManager.save(lock.getName() + SharedPreferencesManager.DEVICE_FETCHED_FROM_SERVER, true);
            }
            // The app has a lock now, so it starts on home with it.
            sharedPreferencesManager.save(SharedPreferencesManager.FIRST_START_LS, false);
            sharedPreferencesManager.save(SharedPreferencesManager.SHOW_WELCOME_INTRO_LS, false);
        }
        finishSignIn();
    }

    /**
     * A linked GPS lock as the server keeps it (see UseCaseDevices.setDevice): authId in hex, the
     * long-term key in Base64, the colour code as personal code.
     */
    private Lock toLock(JSONObject device) throws JSONException {
        // Starts from defaults, so fields the server does not send keep their default values.
        Lock lock = Lock.initWithDefaults();
        lock.setName(device.getString("deviceName"));
        lock.setMacAddress(device.getString("mac"));
        lock.setLockId(device.getString("id"));
        lock.setNoBond(true);
        lock.setGPS(true);
        lock.setILockITPlus(true);
        // The hex authId becomes bytes stored as Base64, the form MovementCheckService decodes,
        // e.g. "0A1B" gives bytes 0A 1B and "Chs=".
        lock.setAuthId(Base64.encodeToString(Utils.hexStringToByteArray(device.getString("authId")), Base64.DEFAULT));
        // Missing optional fields get the text placeholders "NULL" or "PERSONAL_CODE", not null;
        // an expiry of "NULL" cannot be parsed as a date.
        lock.setUniqueGPSId(device.optString("uniqueId", "NULL"));
        lock.setExpireDate(device.optString("expiryDate", "NULL"));
        lock.setPersCode(device.optString("colorCode", "PERSONAL_CODE"));
        if (device.has("label")) {
            lock.setNickName(device.getString("label"));
        }
        // Encrypted with the lock name, so the name is set before.
        lock.setLongTermKey(Base64.decode(device.getString("ltk"), Base64.NO_WRAP));
        return lock;
    }

    @Override
    public void onDeviceFetched(JSONArray devices) {
    }

    @Override
    public void onDeviceLinked(JSONObject object) {
    }

    @Override
    public void onKeySync() {
    }

    /**
     * The sign-in itself succeeded, so a failed lock list still leads home.
     */
    @Override
    public void onError(VolleyError error, int errorTries) {
        Log.e(LOG_TAG, "onError: fetching devices failed", error);
        finishSignIn();
    }
    //endregion

    private void finishSignIn() {
        signInViewMvc.stopProgress();
        // The instanceof test is also false when the fragment is detached and getActivity is null,
        // so no call is made then.
        if (getActivity() instanceof SignInSignUpActivity) {
            ((SignInSignUpActivity) getActivity()).onSignedIn();
        }
    }

    private void showErrorToast(String text) {
        ToastHelper.makeToast(getActivity(), text, Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
    }
}
