/*
 * Inflates the about layout, keeps its text views and renders the values the activity passes in.
 * The expiry-date block depends on both the app's current lock and the licence flag.
 * configExpireDateViews sets its visibility, colour and weight, running once in the constructor
 * and again on each setGpsSubscriptionLicenseValid call. Link texts are HTML turned into clickable
 * spans, and the licence button forwards clicks to every registered listener.
 */
package de.talrolor.haveltec.ilockit.screens.about;

import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class AboutViewMvcImpl extends BaseObservableViewMvc<AboutViewMvc.Listener> implements AboutViewMvc {

    /**
     * Output pattern for expiry dates: day, month and four-digit year separated by dots.
     */
    public static final String DATE_TIME_PATTERN = "dd.MM.yyyy";
    public static final String TIME_ZONE = "Europe/Paris";
    /**
     * An expiry value equal to this text, in any letter case, is treated like null and shown as
     * "-".
     */
    public static final String EXPIRE_DATE_NULL_STRING = "null";

    private boolean isGpsSubscriptionLicenseValid = false;
    private final TextView tvAppVersion;
    private final TextView tvFirmwareVersion;
    private final TextView tvLockSerialNumber;
    private final TextView tvExpireDate;
    private final TextView tvLegal;
    private final TextView tvTerms;
    private final TextView tvDataPrivacy;
    private final Button btnLicenseAndCredits;
    private final TextView tvExpireDateExplanation;
    private final TextView tvExpireDateSubtitle;
    private final TextView tvExpireDateLabel;


    /**
     * parent may be null, and the root is not attached to it here.
     */
    public AboutViewMvcImpl(LayoutInflater inflater, ViewGroup parent, boolean isGpsSubscriptionLicenseValid) {
        setRootView(inflater.inflate(R.layout.activity_about, parent, false));

        this.isGpsSubscriptionLicenseValid = isGpsSubscriptionLicenseValid;
        tvAppVersion = findViewById(R.id.activity_about_version_name_tv);
        tvFirmwareVersion = findViewById(R.id.activity_about_firmwareversion_tv);
        tvLockSerialNumber = findViewById(R.id.activity_about_serialnumber_tv);
        tvExpireDate = findViewById(R.id.activity_about_expire_date_tv);
        tvLegal = findViewById(R.id.infoTvLegal);
        tvTerms = findViewById(R.id.infoTvTerms);
        tvDataPrivacy = findViewById(R.id.infoDataPrivacy);
        btnLicenseAndCredits = findViewById(R.id.activity_about_license_credits_btn);
        tvExpireDateExplanation = findViewById(R.id.activity_about_expire_date_explanation_tv);
        tvExpireDateSubtitle = findViewById(R.id.activity_about_expire_date_subtitle_tv);
        tvExpireDateLabel = findViewById(R.id.activity_about_expire_date_label_tv);

        // Needs the views looked up above and the stored flag, so it must stay after them.
        configExpireDateViews();

        btnLicenseAndCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (AboutViewMvc.Listener listener : getListeners()) {
                    listener.onLicenseAndCreditClicked();
                }
            }
        });

    }

    /**
     * For a GPS lock the subtitle and label are visible. A valid licence hides the explanation and
     * draws the date in the normal primary colour, while an invalid one shows the explanation and
     * draws the date bold in red. Any other case, including no lock, hides all four expiry views.
     */
    private void configExpireDateViews() {
        if (StartApplication.getLock() != null && StartApplication.getLock().isGPS()) {
            tvExpireDateSubtitle.setVisibility(View.VISIBLE);
            tvExpireDateLabel.setVisibility(View.VISIBLE);

            if (isGpsSubscriptionLicenseValid) {
                tvExpireDateExplanation.setVisibility(View.INVISIBLE);
                tvExpireDate.setTextColor(getContext().getResources().getColor(R.color.primary_text));
                tvExpireDate.setTypeface(null, Typeface.NORMAL);
            } else {
                tvExpireDateExplanation.setVisibility(View.VISIBLE);
                tvExpireDate.setTextColor(getContext().getResources().getColor(R.color.alarmRed));
                tvExpireDate.setTypeface(null, Typeface.BOLD);
            }
        } else {
            tvExpireDateSubtitle.setVisibility(View.INVISIBLE);
            tvExpireDateLabel.setVisibility(View.INVISIBLE);
            tvExpireDateExplanation.setVisibility(View.INVISIBLE);
            tvExpireDate.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setGpsSubscriptionLicenseValid(boolean valid) {
        isGpsSubscriptionLicenseValid = valid;

        // Re-applies the expiry styling at once with the new flag.
        configExpireDateViews();
    }

    @Override
    public void setFirmwareVersionText(String firmwareVersion) {
        tvFirmwareVersion.setText(firmwareVersion);
    }

    @Override
    public void setLockSerialNumberText(String serialNumber) {
        tvLockSerialNumber.setText(serialNumber);
    }

    @Override
    public void setAppVersionText(String version) {
        tvAppVersion.setText(version);
    }

    @Override
    public void setExpireDate(String date) {
        // There are three outcomes. Null or "null" gives "-". Other text shorter than 20
        // characters, including empty, gives an empty string. Longer text has its first 19
        // characters, the date and time without fraction or offset, parsed.
        String expireDate = "-";

        if (date != null && !date.toLowerCase().equals(EXPIRE_DATE_NULL_STRING)) {
            expireDate = "";
            if (!date.isEmpty() && date.length() >= 20) {
                // withZone only supplies the missing zone, so toLocalDate returns the day as
                // written in the text and the Paris zone shifts nothing. A value of 20 or more
                // characters whose first 19 are not an ISO date-time makes parse throw.
                expireDate = ZonedDateTime.parse(date.substring(0, 19), DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneId.of(TIME_ZONE))).toLocalDate()
                        .format(DateTimeFormatter.ofPattern(DATE_TIME_PATTERN));
            }
        }
        tvExpireDate.setText(expireDate);
    }

    @Override
    public void setLegalText(String content) {
        // fromHtml turns the anchor into a link span, and LinkMovementMethod is what makes that
        // span react to taps.
        tvLegal.setText(Html.fromHtml(content));
        tvLegal.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setTermsText(String content) {

        tvTerms.setText(Html.fromHtml(content));
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setDataPrivacyText(String content) {
        tvDataPrivacy.setText(Html.fromHtml(content));
        tvDataPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

    }
}
