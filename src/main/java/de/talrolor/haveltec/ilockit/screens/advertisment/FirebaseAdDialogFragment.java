/*
 * Shows a promotional dialog whose content comes from four string arguments packed by the factory
 * method and read back in onCreateView. While an image loads, a progress bar is shown; the load
 * result then switches the view to the image or to an error text. The action button opens the
 * given URL in a new task and closes the dialog, and the close button only dismisses it. The
 * window's dimming is cleared both when the view is built and again on every resume.
 */
package de.talrolor.haveltec.ilockit.screens.advertisment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.talrolor.haveltec.ilockit.R;

public class FirebaseAdDialogFragment extends DialogFragment {
    private static final String LOG_TAG = FirebaseAdDialogFragment.class.getName();

    /**
     * The argument keys written here must match the keys onCreateView reads exactly; a null value
     * is stored as is and later shows up as missing text or a missing image.
     */
    public static FirebaseAdDialogFragment newInstance(String imageUrl, String buttonText, String buttonUrl, String dialogMessage) {
        FirebaseAdDialogFragment fragment = new FirebaseAdDialogFragment();
        Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl);
        args.putString("buttonText", buttonText);
        args.putString("buttonUrl", buttonUrl);
        args.putString("dialogMessage", dialogMessage);
        fragment.setArguments(args);
        return fragment;
    }

    private ImageView ivAdvertisment;
    private Button btnAdvertisment, btnClose;
    private ProgressBar progress;
    private TextView tvError;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_firebase_ad, container, false);
        // Removes the dark overlay normally drawn behind a dialog, so the underlying screen stays
        // fully visible.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ivAdvertisment = view.findViewById(R.id.dialog_fragment_firebase_advertisment_iv);
        btnAdvertisment = view.findViewById(R.id.dialog_fragment_firebase_advertisment_btn);
        btnClose = view.findViewById(R.id.dialog_fragment_firebase_close_btn);
        progress = view.findViewById(R.id.dialog_fragment_firebase_advertisment_progressBar);
        tvError = view.findViewById(R.id.dialog_fragment_firebase_advertisment_error_tv);
        // Without arguments no click listeners are attached, so neither button reacts and the
        // progress bar stays visible.
        if(getArguments() != null) {
            Log.d(LOG_TAG, "onCreate: " + getArguments().getString("imageUrl"));
            if(getArguments().getString("imageUrl") != null) {
                // The load is asynchronous. On success the progress bar is swapped for the image.
                // On failure the progress bar is hidden, the error text is shown, and the action
                // button is hidden so the user can only close.
                Picasso.get().load(getArguments().getString("imageUrl")).into(ivAdvertisment, new Callback() {
                    @Override
                    public void onSuccess() {
                        progress.setVisibility(View.GONE);
                        ivAdvertisment.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {
                        progress.setVisibility(View.GONE);
                        tvError.setVisibility(View.VISIBLE);
                        btnAdvertisment.setVisibility(View.GONE);
                    }
                });
            }
            else {
                // With no image URL the dialogMessage text is shown in the error view instead. The
                // action button stays visible, so the dialog still works as a text ad with a link.
                tvError.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                tvError.setText(getArguments().getString("dialogMessage"));
            }
            btnAdvertisment.setText(getArguments().getString("buttonText"));
            btnAdvertisment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read from the arguments at click time. NEW_TASK with CLEAR_TASK
                    // launches the viewer as the root of a fresh task rather than on top of this
                    // app's back stack.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString("buttonUrl")));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    getDialog().dismiss();
                }
            });
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared again here because the dialog window can be reconfigured between
        // creation and resume.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
