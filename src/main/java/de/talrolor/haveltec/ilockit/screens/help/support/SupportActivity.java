/*
 * Builds a support email from a form and hands it to an email app the user chooses. The view
 * reports submit clicks and Android-version spinner picks through the listener interface. Each
 * pick is stored in androidVersion and later appended to the message body, together with device,
 * app and lock details. The subject may be prefilled from the launching intent. The toolbar shows
 * the current lock's nickname or name, and listener registration is removed in onStop and restored
 * in onRestart.
 */
package de.talrolor.haveltec.ilockit.screens.help.support;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class SupportActivity extends BaseNavDrawerActivity implements SupportViewMvc.Listener {
    private final static String LOG_TAG = SupportActivity.class.getName();

    /**
     * Replaced by the text of whichever spinner item the view reports as selected. It stays "?" if
     * no selection is reported.
     */
    private String androidVersion = "?";
    private SharedPreferencesManager sharedPreferencesManager;
    private SupportViewMvc supportViewMvc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        String lockNickName = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.activity_mail_support), lockNickName);

        supportViewMvc = new SupportViewMvcImpl(LayoutInflater.from(this), null);
        supportViewMvc.registerListener(this);
        // Prefills the subject only when the launcher supplied extras, reading the
        // FEEDBACK_I_LOCK_IT key.
        if(getIntent().getExtras() != null){
            supportViewMvc.setSubjectText(getIntent().getExtras().getString("FEEDBACK_I_LOCK_IT"));
        }

            setContentView(supportViewMvc.getRootView());

    }

    public void refreshUI() {
        String lockNickName = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.activity_mail_support), lockNickName);
    }

    @Override
    public void onLockSwitched() {

        super.onLockSwitched();
        refreshUI();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        supportViewMvc.registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        supportViewMvc.unregisterListener(this);
    }

    /**
     * On press back button user returns to HomeActivity
     */
    public void onBackPressed() {
        // Back always opens HomeActivity and finishes this screen, discarding whatever was typed
        // in the form.
        Intent intent = new Intent(this,HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSubmitClicked() {
        // Both fields must be non-empty to send; otherwise exactly one error is set. The subject
        // is checked first, so with both fields empty only the subject error appears until it is
        // filled.
        if(!supportViewMvc.isMessageEmpty() && !supportViewMvc.isSubjectEmpty()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The rfc822 MIME type steers the chooser toward apps that handle email messages.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"}); // recipients
            intent.putExtra(Intent.EXTRA_SUBJECT, supportViewMvc.getSubjectText());
            // Appends a diagnostic block below the user's text, each item on its own line. It
            // holds the device typed in the form, the Android version picked in the spinner, the
            // app version, the lock's name and its firmware version.
            intent.putExtra(Intent.EXTRA_TEXT, supportViewMvc.getMessageText() + "\n\nSmartphone: " + supportViewMvc.getDeviceText() + "\nAndroid-Version: " + androidVersion + "\nApp-Version: " + StartApplication.getAppVersion() + "\nSchloss ID: " + StartApplication.getLock().getName() + "\nFirmware-Version: " + StartApplication.getLock().getFirmwareVersion());

            try {
                // A chooser is shown on every submit. If no app can take the intent, the exception
                // is only logged.
                startActivity(Intent.createChooser(intent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Log.e(LOG_TAG, ex.toString());
            }
        } else
        if(supportViewMvc.isSubjectEmpty())
        supportViewMvc.setSubjectErrorText(getString(R.string.error_mail_subject_empty));
        else if(supportViewMvc.isMessageEmpty()){
            supportViewMvc.setMessageErrorText(getString(R.string.error_maiL_msg_empty));
        }
    }

    @Override
    public void onItemSelected(Object itemAtPosition) {
        // Stores the item's text, e.g. "Pie (9)", for the next submit.
        androidVersion = itemAtPosition.toString();
    }
}
