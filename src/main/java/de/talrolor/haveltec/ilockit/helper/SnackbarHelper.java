/*
 * Shows indefinite snackbars with an action button that dismisses them. The message is parsed as
 * HTML, and background and text colours are set by the caller or fixed to white.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.talrolor.haveltec.ilockit.R;

public class SnackbarHelper {

    /**
     * The message is wrapped in a white font tag and parsed as HTML, so any markup in msg is
     * interpreted too. LENGTH_INDEFINITE keeps the snackbar on screen until its button is pressed
     * or it is dismissed elsewhere.
     */
    public static void show(View container, String msg, String buttonText, int bgColor) {
        Snackbar snackbar = Snackbar.make(container, Html.fromHtml("<font color=#FFFFFF>" + msg + "</font>"), Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(bgColor);
        snackbar.setAction(buttonText, view -> snackbar.dismiss());
        snackbar.show();
    }

    /**
     * Same as above, but textColor is set on the text view and used instead of white,
     * and up to 5 lines are shown.
     */
    public static void show(View container, String msg, String buttonText, int bgColor, int textColor) {
        Snackbar snackbar = Snackbar.make(container, Html.fromHtml(msg), Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(bgColor);
        // snackbar_text is the Material library's id for the message TextView, which lets this
        // overload change its line limit and colour.
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(5);
        textView.setTextColor(textColor);
        snackbar.setAction(buttonText, view -> snackbar.dismiss());
        snackbar.show();
    }
}
