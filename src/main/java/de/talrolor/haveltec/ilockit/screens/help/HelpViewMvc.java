/*
 * Contract between the help screen and its web-page view: the screen drives loading, progress-bar
 * visibility and back navigation, and listeners receive load progress.
 */
package de.talrolor.haveltec.ilockit.screens.help;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface HelpViewMvc extends ObservableViewMvc<HelpViewMvc.Listener> {

    public interface Listener{
        /**
         * Receives each WebView load-progress value, from 0 to 100.
         */
        void onProgressUpdated(int newProgress);
    }
 abstract void webViewLoadUrl(String link);

    abstract void showProgress();

    abstract void hideProgress();

    abstract boolean webViewGoBack();
}
