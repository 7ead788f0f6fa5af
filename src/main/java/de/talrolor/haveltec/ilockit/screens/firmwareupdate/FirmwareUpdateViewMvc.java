/*
 * Contract for the firmware-update dialog: callers pick a screen with showLayout, follow the
 * update with showDfuProcssLayout and setProgress, and listeners receive the four button clicks.
 */
package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface FirmwareUpdateViewMvc extends ObservableViewMvc<FirmwareUpdateViewMvc.Listener> {

    void hideProgress();
    void showProgress();

    void setProgress(int progress);
    void setText(String text);

    void showLayout(FirmwareUpdateLayoutViews newView);
    void showDfuProcssLayout(DfuProcesses newProcess);

    interface Listener {
        void onRestartAppClicked();
        void onCloseClicked();
        void onDownloadFirmwareClicked();
        void onStartFirmwareUpdateClicked();
    }
}
