/*
 * Shows a help web page inside the navigation-drawer screen and titles the toolbar with the
 * current lock's name. onCreate chooses the start address: it uses the launching intent's extras
 * when there are any, and otherwise falls back to a default picked by the device language. It then
 * builds the help view, registers itself as listener and loads that address. The view reports
 * page-load progress back through onProgressUpdated, which shows or hides the progress bar.
 * Listener registration follows visibility: it is dropped in onStop and restored in onRestart, so
 * progress reaches this activity only while the screen is shown.
 */
package de.talrolor.haveltec.ilockit.screens.help;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.drawerlayout.widget.DrawerLayout;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.Locale;

public class HelpActivity extends BaseNavDrawerActivity implements HelpViewMvc.Listener{

    private final static String LOG_TAG = HelpActivity.class.getName();
    private DrawerLayout drawer;
    private SharedPreferencesManager sharedPreferencesManager;
    private String link;
    private HelpViewMvc helpViewMvc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        Bundle mBundle = getIntent().getExtras();

        // Any extras at all select the intent path, and the address is read under the LINK_ID key.
        // Only a launch with no extras falls back to the language defaults below.
        if (mBundle != null) {
            this.link = mBundle.getString("LINK_ID");
            Log.d(LOG_TAG, "onCreate: mBundle is not null " + link);
        } else {
            // The display name is rendered in the default locale itself. So an English default
            // locale yields exactly "English", and every other language takes the second address.
            if (Locale.getDefault().getDisplayLanguage().equals("English")) {
                Log.d(LOG_TAG, "IS ENGLISH");
                link = "https://help.example/hc/en-150";
            } else {
                link = "https://help.example/hc/de";
            }
        }

        // The root is inflated with no parent and is attached later by setContentView. Registering
        // before loading lets the first progress callbacks reach this activity.
        helpViewMvc = new HelpViewMvcImpl(LayoutInflater.from(this), null);
        helpViewMvc.registerListener(this);
        helpViewMvc.webViewLoadUrl(link);

        // Prefers the lock's nickname and falls back to its name when no nickname is set.
        // refreshUI repeats this after a lock switch.
        String lockNickName = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.activity_help), lockNickName);
        setContentView(helpViewMvc.getRootView());

    }

    public void refreshUI() {
        String lockNickName = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.activity_help), lockNickName);
    }

    @Override
    public void onLockSwitched() {

        super.onLockSwitched();
        refreshUI();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        helpViewMvc.registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        helpViewMvc.unregisterListener(this);
    }

    /**
     * On press back button the web view goes back, or, if it can't, user returns to HomeActivity
     */
    public void onBackPressed() {
            // webViewGoBack both navigates and reports the result. Only when the web history is
            // empty does the activity open HomeActivity and finish.
            boolean goback = helpViewMvc.webViewGoBack();
            if (!goback) {
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
    }

    @Override
    public void onProgressUpdated(int newProgress) {
        // Progress runs from 0 to 100, so any partial value keeps the bar visible. For example, 40
        // shows it and 100 hides it.
        if(newProgress == 100) {
            helpViewMvc.hideProgress();
        } else {
            helpViewMvc.showProgress();
        }
    }
}
