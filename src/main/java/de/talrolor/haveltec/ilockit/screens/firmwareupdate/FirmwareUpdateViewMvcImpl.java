/*
 * Implements the firmware-update dialog view on the dialog_fragment_firmware layout. The
 * constructor finds a text view, four buttons and two progress bars and forwards each button click
 * to every registered listener. showLayout first applies a button preset through
 * setButtonVisibility, then adjusts text and progress bars for the chosen screen, while
 * showDfuProcssLayout drives the horizontal bar and status text during the update. No call resets
 * the whole dialog, so what shows is the sum of the calls made so far.
 */
package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class FirmwareUpdateViewMvcImpl extends BaseObservableViewMvc<FirmwareUpdateViewMvc.Listener> implements FirmwareUpdateViewMvc {
    private static final String LOG_TAG = FirmwareUpdateViewMvcImpl.class.getName();
    private TextView mText;
    private Button btnStartFirmwareUpdate;
    private Button btnDownloadFirmware;
    private Button btnClose;
    private Button btnRestartApp;
    /**
     * Shown and hidden by showProgress, hideProgress and most showLayout cases; the DFU steps
     * never touch it.
     */
    private ProgressBar mProgressBar;
    /**
     * Carries update progress: setProgress writes here and the DFU steps switch it between
     * indeterminate and determinate.
     */
    private ProgressBar mProgressBarHori;


    public FirmwareUpdateViewMvcImpl(LayoutInflater inflater, final ViewGroup parent) {

        // Inflated without attaching to parent, so whoever hosts this view adds the root view
        // itself.
        setRootView(inflater.inflate(R.layout.dialog_fragment_firmware, parent, false));

        mText = findViewById(R.id.dialog_fragment_firmware_text_tv);
        btnStartFirmwareUpdate = findViewById(R.id.dialog_fragment_firmware_start_firmware_update_btn);
        btnDownloadFirmware = findViewById((R.id.dialog_fragment_firmware_download_firmware_btn));
        btnClose = findViewById(R.id.dialog_fragment_firmware_close_btn);
        btnRestartApp = findViewById(R.id.dialog_fragment_firmware_restart_app_btn);
        mProgressBar = findViewById(R.id.dialog_fragment_firmware_update_progress);
        mProgressBarHori = findViewById(R.id.dialog_fragment_firmware_update_progress_hori);


        btnStartFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view changes no state on click; each listener decides what follows, in
                // registration order.
                for(Listener listener : getListeners())
                    listener.onStartFirmwareUpdateClicked();
            }
        });

        btnDownloadFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners())
                    listener.onDownloadFirmwareClicked();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners())
                    listener.onCloseClicked();
            }
        });

        btnRestartApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners())
                    listener.onRestartAppClicked();
            }
        });

    }

    @Override
    public void hideProgress() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setProgress(int progress) {
        // The value only shows once PROGRESS_CHANGED has set the bar determinate; while it is
        // indeterminate the value is stored but not drawn.
        mProgressBarHori.setProgress(progress);
    }

    @Override
    public void setText(String text) {
        mText.setText(text);
    }

    @Override
    public void showLayout(FirmwareUpdateLayoutViews newView) {
        Log.d(LOG_TAG, "showLayout: " + newView);

        // The preset runs before the switch so a case can override it; for SOME_ERROR_VIEW the
        // preset makes the download button INVISIBLE and the case then makes it GONE.
        setButtonVisibility(newView);
        switch (newView) {

            case NO_INTERNET_VIEW:
                mText.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mText.setText(getContext().getString(R.string.error_internet_not_connected));
                break;

            case FIRMWARE_ALREADY_DOWNLOADED_VIEW:
                mProgressBar.setVisibility(View.INVISIBLE);
                mText.setVisibility(View.VISIBLE);
                mText.setText(R.string.firmware_still_downloaded);
                break;

            // The progress bar is left as it was, unlike the neighbouring error cases.
            case LOCK_NOT_PREPARED_VIEW:
                mText.setText(getContext().getResources().getString(R.string.alert_dialog_firmware_update_text));
                mText.setVisibility(View.VISIBLE);
                break;

            case NO_CONNECTION_TO_I_LOCK_IT_VIEW:
                mText.setText(getContext().getResources().getString(R.string.alert_not_connected_fw_update));
                mText.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                break;

            case SOME_ERROR_VIEW:
                mProgressBar.setVisibility(View.INVISIBLE);
                mText.setVisibility(View.VISIBLE);
                btnDownloadFirmware.setVisibility(View.GONE);
                btnStartFirmwareUpdate.setVisibility(View.GONE);
                mText.setText(getContext().getString(R.string.volley_firmware_update_error));
                break;

            case STARTING_DOWNLOAD_FIRMWARE_VIEW:
                mText.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                break;

            // No text is set here, so the caller must call setText with the message; the last text
            // shown otherwise remains.
            case DOWNLOAD_ERROR_VIEW:
                mText.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                break;

            case DOWNLOAD_SUCCESS_VIEW:
                btnClose.setVisibility(View.VISIBLE);
                mText.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mText.setText(R.string.firmware_download_success);
                break;

            // Like DOWNLOAD_ERROR_VIEW, relies on setText from the caller for the message.
            case FIRMWARE_OUT_OF_DATE_VIEW:
                mText.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                break;

            case FIRMWARE_UP_TO_DATE_VIEW:
                mText.setText(R.string.firmware_most_recent);
                mText.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                break;

            // Only the horizontal bar is shown; mProgressBar keeps its earlier visibility.
            case START_FIRMWARE_UPDATE_VIEW:
                mProgressBarHori.setVisibility(View.VISIBLE);
                mProgressBarHori.setIndeterminate(true);
                mText.setVisibility(View.INVISIBLE);
                break;

            // No button preset exists for this view, so close and start-update buttons keep
            // whatever visibility earlier calls left.
            case BOOTLOADER_VIEW:
                mText.setVisibility(View.VISIBLE);
                mText.setText(getContext().getString(R.string.firmware_need_download)
                        + "\n\n" + getContext().getString(R.string.firmware_update_no_support_for_key_fob_classic));
                mProgressBar.setVisibility(View.INVISIBLE);

                btnDownloadFirmware.setVisibility(View.VISIBLE);
                break;

            // Sets every button but restart itself because setButtonVisibility has no case for
            // this view; GONE removes the download and start buttons from the layout.
            case DFU_TARGET_NOT_FOUND_VIEW:
                mText.setVisibility(View.VISIBLE);
                btnClose.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mProgressBarHori.setVisibility(View.INVISIBLE);
                btnDownloadFirmware.setVisibility(View.GONE);
                btnStartFirmwareUpdate.setVisibility(View.GONE);
                mText.setText(R.string.firmware_update_dfu_target_not_found);
                break;
        }

    }

    @Override
    public void showDfuProcssLayout(DfuProcesses newProcess) {
        // No default branch, so CONNECTED, STARTED and DEVICE_DISCONNECTED leave the dialog
        // unchanged; buttons are only ever made visible here, never hidden.
        switch(newProcess) {
            case CONNECTING:
                mProgressBarHori.setVisibility(View.VISIBLE);
                mProgressBarHori.setIndeterminate(true);
                mText.setVisibility(View.INVISIBLE);
                break;
            case STARTING:
                mProgressBarHori.setIndeterminate(true);
                mText.setVisibility(View.VISIBLE);
                // The empty argument fills the format slot so the same started message shows
                // without a part label.
                mText.setText(getContext().getString(R.string.firmware_update_started_text, ""));
                break;
            case STARTING_PART_ONE:
                mProgressBarHori.setIndeterminate(true);
                mText.setVisibility(View.VISIBLE);
                mText.setText(getContext().getString(R.string.firmware_update_started_text, getContext().getString(R.string.firmware_update_part_one)));
                break;
            case STARTING_PART_TWO:
                mProgressBarHori.setIndeterminate(true);
                mText.setVisibility(View.VISIBLE);
                mText.setText(getContext().getString(R.string.firmware_update_started_text, getContext().getString(R.string.firmware_update_part_two)));
                break;
            case ENABLING_DFU_MODE:
                mProgressBarHori.setIndeterminate(true);
                break;
            // Text visibility is untouched, so after CONNECTING with no STARTING step the transfer
            // text stays invisible.
            case PROGRESS_CHANGED:
                mProgressBarHori.setIndeterminate(false);
                mText.setText(R.string.firmware_update_transfer_text);
                break;
            case FIRMWARE_VALIDATING:
                mProgressBarHori.setIndeterminate(true);
                break;
            case DEVICE_DISCONNECTING:
                mProgressBarHori.setIndeterminate(true);
                break;
            // btnRestartApp is only made visible here; no code in this class hides it again.
            case COMPLETED:
                mProgressBarHori.setVisibility(View.INVISIBLE);
                mText.setVisibility(View.VISIBLE);
                mText.setText(R.string.firmware_update_success);
                btnRestartApp.setVisibility(View.VISIBLE);
                break;
            // Unlike ERROR, aborting also clears indeterminate mode and hides the horizontal bar.
            case ABORTED:
                mProgressBarHori.setIndeterminate(false);
                mProgressBarHori.setVisibility(View.INVISIBLE);
                mText.setVisibility(View.VISIBLE);
                mText.setText(R.string.firmware_update_error);
                btnClose.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                mText.setVisibility(View.VISIBLE);
                mText.setText(R.string.firmware_update_error);
                btnClose.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Presets three buttons for four groups of screens; INVISIBLE keeps their layout space, and
     * btnRestartApp is never touched here.
     */
    private void setButtonVisibility(FirmwareUpdateLayoutViews showLayoutView) {
        switch (showLayoutView) {
            case NO_INTERNET_VIEW:
            case LOCK_NOT_PREPARED_VIEW:
            case NO_CONNECTION_TO_I_LOCK_IT_VIEW:
            case SOME_ERROR_VIEW:
            case FIRMWARE_UP_TO_DATE_VIEW:
                btnDownloadFirmware.setVisibility(View.INVISIBLE);
                btnClose.setVisibility(View.VISIBLE);
                btnStartFirmwareUpdate.setVisibility(View.INVISIBLE);
                break;
            case FIRMWARE_ALREADY_DOWNLOADED_VIEW:
            case DOWNLOAD_SUCCESS_VIEW:
                btnDownloadFirmware.setVisibility(View.INVISIBLE);
                btnClose.setVisibility(View.VISIBLE);
                btnStartFirmwareUpdate.setVisibility(View.VISIBLE);
                break;
            case STARTING_DOWNLOAD_FIRMWARE_VIEW:
            case START_FIRMWARE_UPDATE_VIEW:
                btnDownloadFirmware.setVisibility(View.INVISIBLE);
                btnClose.setVisibility(View.INVISIBLE);
                btnStartFirmwareUpdate.setVisibility(View.INVISIBLE);
                break;
            case DOWNLOAD_ERROR_VIEW:
            case FIRMWARE_OUT_OF_DATE_VIEW:
                btnDownloadFirmware.setVisibility(View.VISIBLE);
                btnClose.setVisibility(View.VISIBLE);
                btnStartFirmwareUpdate.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
