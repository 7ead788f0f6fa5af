/*
 * Lets the user rename the current lock in a dialog that only its own buttons can close. The
 * entered name is checked, written to the lock object held by StartApplication and saved through
 * DbUpdateLock. For a non-GPS lock the dialog then closes at once. For a GPS lock the name is also
 * uploaded through UseCaseSync, and the dialog stays open until the sync listener reports success
 * or a final error; one auth failure may trigger a session refresh and a retry first.
 */
package de.talrolor.haveltec.ilockit.screens.changelockname;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

/**
 * View and ViewController for the change of a Lock nick name
 */
public class ChangeLockNameDialogFragment extends DialogFragment{

    private static final String LOG_TAG = ChangeLockNameDialogFragment.class.getName();
    private TextInputEditText etChangeLockName;
    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * The argument keys must match the strings read back in onCreateView; the current name becomes
     * the initial text of the field.
     */
    public static ChangeLockNameDialogFragment newInstance(String mac, String currentName, int pos) {
        ChangeLockNameDialogFragment f = new ChangeLockNameDialogFragment();

        Bundle args = new Bundle();
        args.putInt("CHANGE_NAME_POS", pos);
        args.putString("CHANGE_NAME_CURRENT_NAME", currentName);
        args.putString("CHANGE_NAME_ID", mac);
        f.setArguments(args);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_change_lock_name, container, false);
        // Back press and outside taps cannot close the dialog, so the GPS upload is not cut off
        // and the result callbacks always find it open.
        setCancelable(false);
        etChangeLockName = v.findViewById(R.id.dialog_fragment_change_lock_name_et);
        Button acceptButton = v.findViewById(R.id.dialog_fragment_change_lock_name_accpet_btn);
        Button cancelButton = v.findViewById(R.id.dialog_fragment_change_lock_name_cancel_btn);
        etChangeLockName.setText(getArguments().getString("CHANGE_NAME_CURRENT_NAME"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeLockNameDialogFragment.this.getDialog().cancel();
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = etChangeLockName.getText().toString();
                // Rejects an empty field and the placeholder name, which is the text a lock has
                // before it is given a name. The error shows on the field and the dialog stays
                // open.
                if(newName.equals("") || newName.equals(getString(R.string.newLockName))) {
                    etChangeLockName.setError(getString(R.string.dialog_fragment_change_lock_name_empty_error));
                } else {
                    // Both branches rename the shared lock from StartApplication, not a lock
                    // looked up by the id argument. The local name is saved before any upload, so
                    // it remains even if the upload fails.
                    if (!StartApplication.getLock().isGPS()) {
                        StartApplication.getLock().setNickName(newName);
                        new DbUpdateLock().execute(StartApplication.getLock());
                        // Refreshes the settings screen only when that activity hosts the dialog,
                        // so it shows the new name.
                        if (getContext() instanceof SettingsMyILockItActivity) {
                            ((SettingsMyILockItActivity) getContext()).setLayout();
                        }
                        if (getDialog() != null) {
                            getDialog().dismiss();
                        }
                    } else {
                        StartApplication.getLock().setNickName(newName);
                        new DbUpdateLock().execute(StartApplication.getLock());
                        // Dismissal is left to the sync listener, so the dialog stays visible
                        // while the request runs.
                        uploadNicknameForGps(StartApplication.getLock());
                    }
                }
            }
        });
        return v;
    }

    /**
     * Registers the listener before putLabel so that every result of the request, and of any
     * retry, arrives here.
     */
    private void uploadNicknameForGps(Lock lock) {
        UseCaseSync useCaseSync = new UseCaseSync();
        // Kept in a field because the error branch uses it later to reset the migration flag.
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        Log.d(LOG_TAG, "uploadNicknameForGps: ");

        useCaseSync.registerListener(new UseCaseSync.Listener() {
            @Override
            public void onNickNameSynchronized() {
                Log.d(LOG_TAG, "onNickNameSynchronized: " + lock.getNickName());
                if (getContext() instanceof SettingsMyILockItActivity) {
                    ((SettingsMyILockItActivity) getContext()).setLayout();
                }
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }

            @Override
            public void onColorCodeSynchronized() {

            }

            @Override
            public void onSettingsSynchronized() {

            }

            @Override
            public void onError(VolleyError volleyError, int errorTries) {
                Log.d(LOG_TAG, "onError: " + volleyError);
                // On an auth failure while errorTries is 2 or less, a new session is fetched from
                // the stored token. The same useCaseSync is then retried, so its result still
                // comes to this listener. With errorTries at 3, or with any other error, the else
                // branch runs.
                if (volleyError instanceof AuthFailureError && errorTries <= 2) {
                    Session session = new Session();
                    session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                    session.registerListener(new Session.Listener() {
                        @Override
                        public void newSessionFetched() {
                            useCaseSync.putLabel(lock);
                        }
                    });

                } else {
                    // Resets the flag so the label upload can be tried again later. The dialog is
                    // cancelled rather than dismissed, but the local rename remains.
                    sharedPreferencesManager.save("IS_LABEL_MIGRATION_DONE", false);
                    if (getContext() instanceof SettingsMyILockItActivity) {
                        ((SettingsMyILockItActivity) getContext()).setLayout();
                    }
                    if (getDialog() != null) {
                        getDialog().cancel();
                    }
                }
            }
        });

        useCaseSync.putLabel(lock);
    }
}
