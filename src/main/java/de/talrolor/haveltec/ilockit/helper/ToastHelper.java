/*
 * Shows a toast with a custom layout near the bottom of the screen. The text comes from the
 * TextView with id R.id.text in the inflated layout.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.talrolor.haveltec.ilockit.R;

public class ToastHelper {

    public static void makeToast(Activity activity, String msg, int duration,
                                 int toastLayout, int idContainer){

        // If idContainer resolves to a view in the activity, inflate attaches the layout to it and
        // returns that container. If it resolves to null, the inflated layout itself is returned.
        View layout = activity.getLayoutInflater().inflate(toastLayout,
                activity.findViewById(idContainer));

        // The layout must contain a TextView with id R.id.text. Otherwise text is null and setText
        // throws.
        TextView text = layout.findViewById(R.id.text);
        text.setText(msg);

        Toast toast = new Toast(activity);
        // Bottom gravity with a vertical offset of 80 pixels lifts the toast above the bottom
        // edge.
        toast.setGravity(Gravity.BOTTOM, 0,80);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }
}
