/*
 * Fills the about screen for the app's current lock: firmware, serial number, app version, legal
 * links and, for GPS locks, the subscription expiry date. onCreate first works out whether the GPS
 * licence is valid, because the view reads that flag only in its constructor; it then builds the
 * view, sets the texts and shows it. For GPS locks an expiry-date update starts at the same time,
 * and its listener later pushes the new validity and date into the view. Switching locks refreshes
 * the toolbar and lock texts through refreshUI.
 */
package de.talrolor.haveltec.ilockit.screens.about;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.firebase.UseCaseUpdateGpsSubscription;
import de.talrolor.haveltec.ilockit.helper.GpsSubscriptionLicenseHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.about.license.LicenseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

import org.threeten.bp.ZonedDateTime;

public class AboutActivity extends BaseNavDrawerActivity implements AboutViewMvc.Listener {

    private static String LOG_TAG = "de.talrolor.haveltec.ilockit.screens.about.AboutActivity";
    private AboutViewMvc aboutViewMvc;
    private boolean isGpsSubscriptionLicenseValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before the view is built, since the constructor below takes the current value
        // of isGpsSubscriptionLicenseValid.
        checkSubscriptionLicense();

        aboutViewMvc = new AboutViewMvcImpl(LayoutInflater.from(AboutActivity.this),
                null, isGpsSubscriptionLicenseValid);

        aboutViewMvc.registerListener(this);

        /*
         * Toolbar titles will be set
         */
        String lockNameOrNick =  StartApplication.getLock().getNickName() == null ?
                StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        // The lock's nickname is shown when set, and a null nickname falls back to the lock name.
        setToolbarText(getString(R.string.activity_about), lockNameOrNick);

        // init app versionName
        final String versionText = getString(R.string.versionnumber) + " " + StartApplication.getAppVersion();
        aboutViewMvc.setAppVersionText(versionText);

        initLockInfoStrings();

        // info block
        // legal
        String legalContent = "<a href=\"" + getString(R.string.info_imprint_url) + "\">" + getString(R.string.info_imprint) + "</a>";
        // Each link is an HTML anchor built from a URL resource and a label resource, and the view
        // renders it as a clickable link.
        aboutViewMvc.setLegalText(legalContent);

        String dataPrivacyContent = "<a href=\"" + getString(R.string.info_data_privacy_url) + "\">" + getString(R.string.info_data_privacy) + "</a>";
        aboutViewMvc.setDataPrivacyText(dataPrivacyContent);

        String termsContent = "<a href=\"" + getString(R.string.info_terms_url) + "\">" + getString(R.string.info_terms) + "</a>";
        aboutViewMvc.setTermsText(termsContent);

        setContentView(aboutViewMvc.getRootView());
    }

    private void checkSubscriptionLicense() {
        // Starts as valid, so that with no lock, or a lock without GPS, the screen is never shown
        // as expired.
        isGpsSubscriptionLicenseValid = true;
        if (StartApplication.getLock() != null && StartApplication.getLock().isGPS()) {
            // The first answer comes from the locally held lock and the current time, and the
            // update below may replace it.
            isGpsSubscriptionLicenseValid =  GpsSubscriptionLicenseHelper.isLockLicenseValid(StartApplication.getLock(), ZonedDateTime.now());

            // update expire date
            UseCaseUpdateGpsSubscription useCaseUpdate = new UseCaseUpdateGpsSubscription();
            useCaseUpdate.setListener(new UseCaseUpdateGpsSubscription.UpdateGpsSubscriptionListener() {
                @Override
                public void onSubscriptionUpdated(Lock gpsLock) {
                    // A null lock from the update leaves the earlier flag and date untouched.
                    if(gpsLock != null) {
                        isGpsSubscriptionLicenseValid =  GpsSubscriptionLicenseHelper.isLockLicenseValid(gpsLock, ZonedDateTime.now());
                        aboutViewMvc.setGpsSubscriptionLicenseValid(isGpsSubscriptionLicenseValid);
                        // The date is read from the app's current lock rather than from gpsLock.
                        aboutViewMvc.setExpireDate(StartApplication.getLock().getExpireDate());
                    }
                }

                @Override
                public void onSubscriptionUpdateError(Exception e) {
                    Log.e(LOG_TAG, "Error retrieving GPS subscription date!", e);
                }
            });
            useCaseUpdate.updateExpireDate(StartApplication.getLock());
        }
    }

    /**
     * Init firmware versionName, serial number, ...
     */
    private void initLockInfoStrings() {
        // fw versionName
        final String firmwareVersion = StartApplication.getLock().isGPS() ? getString(R.string.firmversion) + " GPS " + StartApplication.getLock().getFirmwareVersion() :
                StartApplication.getLock().isILockITPlus() ? getString(R.string.firmversion) + " I LOCK IT+ " + StartApplication.getLock().getFirmwareVersion() :
                getString(R.string.firmversion) + " " + StartApplication.getLock().getFirmwareVersion();

        // The label above checks GPS before I LOCK IT+, so a lock reporting both is shown as GPS.
        // A plain lock gets only the firmware string, a space and its version.
        aboutViewMvc.setFirmwareVersionText(firmwareVersion);

        // serial number
        final String serialNumberText = getString(R.string.serialnumber) + " " + Utils.formatSerialNumberAsText(StartApplication.getLock().getName());
        aboutViewMvc.setLockSerialNumberText(serialNumberText);

        // expire date
        if (StartApplication.getLock().isGPS()) {
            aboutViewMvc.setExpireDate(StartApplication.getLock().getExpireDate());
        } else {
            // An empty string makes the view show an empty date instead of the "-" it shows for
            // null.
            aboutViewMvc.setExpireDate("");
        }
    }

    /**
     * refresh UI components depend on current lock
     */
    public void refreshUI() {
        // Reads the lock again on each call, so after a switch the toolbar and lock texts follow
        // the new current lock.
        String lockNameOrNick =  StartApplication.getLock().getNickName() == null ?
                StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.activity_about), lockNameOrNick);
        initLockInfoStrings();
    }

    /**
     * Is called if a different lock should be displayed
     */
    @Override
    public void onLockSwitched() {
        super.onLockSwitched();

        refreshUI();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-registers the listener that onStop removed, so the licence button works again when
        // the activity comes back.
        aboutViewMvc.registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        aboutViewMvc.unregisterListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back always opens the home screen and closes this activity instead of returning to the
        // previous screen.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void onLicenseAndCreditClicked() {
        startActivity(new Intent(this, LicenseActivity.class));
    }
}
