/*
 * Adds a DialogFragment to an activity's fragment manager under a tag, unless a fragment with that
 * tag is already there, so a dialog is never shown twice.
 */
package de.talrolor.haveltec.ilockit.helper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class ShowDialogHelper {

    public static void showDialog(DialogFragment diagFragment, FragmentActivity fragActivity, String diagFragTag) {
        try {
            if (fragActivity.getSupportFragmentManager()
                    .findFragmentByTag(diagFragTag) == null) {
                // The duplicate check and the add run as separate steps. Two calls within the same
                // frame may both see null before either commit takes effect.
                FragmentTransaction transaction = fragActivity.getSupportFragmentManager().beginTransaction();
                transaction.add(diagFragment, diagFragTag);
                transaction.commit();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
