/*
 * Decides for each navigation request whether the WebView loads the URL itself or the system opens
 * it: http and https stay in the view, and any other scheme becomes an ACTION_VIEW intent.
 */
package de.talrolor.haveltec.ilockit.screens.help;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps web links inside the help WebView and hands other schemes (mailto:, tel:, ...) to the
 * system.
 */
public class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return false;
        }
        // The true returned below stops the WebView from loading the URL even when no app handles
        // the intent; that failure is only logged.
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
