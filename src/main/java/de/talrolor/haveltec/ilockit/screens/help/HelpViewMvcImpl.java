/*
 * Wraps a WebView and a progress bar inflated from the help layout and exposes them through the
 * help view contract. The constructor inflates the layout, looks up both widgets and then
 * configures the WebView, so every later method can rely on both fields being set. Page-load
 * progress from the WebView's chrome client is forwarded to each registered listener, which
 * decides whether the bar is shown.
 */
package de.talrolor.haveltec.ilockit.screens.help;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class HelpViewMvcImpl extends BaseObservableViewMvc<HelpViewMvc.Listener> implements HelpViewMvc {
    private WebView webView;
    private ProgressBar progressBar;

    public HelpViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        // The parent may be null; passing false leaves attaching the root to the caller.
        setRootView(inflater.inflate(R.layout.activity_help, parent, false));

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        initWebView();
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void webViewLoadUrl(String link) {
        webView.loadUrl(link);
    }

    private void initWebView() {
        webView.setWebChromeClient(new WebChromeClient() {
            // Called repeatedly during a load, with values up to 100. Only listeners registered at
            // that moment receive each value.
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                for (HelpViewMvc.Listener listener:
                     getListeners()) {
                    listener.onProgressUpdated(progress);
                }
            }
        });

        // Lets pages loaded into this view run their scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());

    }

    @Override
    public boolean webViewGoBack() {
        // Returns false without navigating when there is no history, so the caller can handle the
        // back press itself.
        if (webView.canGoBack()) {
            webView.goBack();

            return true;
        } else
            return false;
    }
}
