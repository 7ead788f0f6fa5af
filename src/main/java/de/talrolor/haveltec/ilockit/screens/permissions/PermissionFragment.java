/*
 * Shows one permission page with an icon, a text and an agree button, and reacts to the button
 * according to the PermissionRequests value passed through newInstance. A location page asks for
 * fine location at runtime and, once it is granted, tells the host activity through
 * PermissionViewPagerListener to move to page 1. A battery page either moves to page 2, opens the
 * system battery optimization request, or leaves for the sign-up screen. A power management page
 * shows a dialog whose acceptance also leaves for sign-up. The host activity must implement
 * PermissionViewPagerListener, because the listener is taken from it in onAttach.
 */
package de.talrolor.haveltec.ilockit.screens.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.helper.Check;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.power.PowerManagement;
import de.talrolor.haveltec.ilockit.screens.account.SignInSignUpActivity;

public class PermissionFragment extends Fragment {

    private static final String LOG_TAG = PermissionFragment.class.getName();

    /**
     * Request codes that route the answers in onRequestPermissionsResult and onActivityResult back
     * to the request that was started, so the two values must stay different.
     */
    private static final int MY_PERMISSION_GPS_REQUEST_CODE = 91;
    private static final int MY_PERMISSION_BATTERY_REQUEST_CODE = 33;

    /**
     * Set in onAttach from the host context, and stays null when the host does not implement the
     * interface.
     */
    private PermissionViewPagerListener permissionViewPagerListener;

    /**
     * Starts as BATTERY and is replaced in onCreateView by the argument, so a fragment created
     * without arguments acts as a battery page.
     */
    private PermissionRequests requests = PermissionRequests.BATTERY;

    /**
     * Built in onCreateView and shared by every path that leaves this screen, it opens
     * SignInSignUpActivity with SHOW_SIGN_UP set to true.
     */
    private Intent intent;

    /**
     * Return an instance of PermissionFragment and set all parameters
     * of the fragment view
     *
     * @param imageId Image for fragment
     * @param text Request message
     * @param requests Permission request (RESPONSIBLE FOR SWITCH)
     * @return PermissionFragment
     */
    public static PermissionFragment newInstance(int imageId, String text, PermissionRequests requests) {
        PermissionFragment fragment = new PermissionFragment();

        // These keys are the ones onCreateView reads back, and they live in the arguments Bundle,
        // so they are kept when the fragment is re-created.
        Bundle args = new Bundle();
        args.putInt("PERMISSION_ICON", imageId);
        args.putString("PERMISSION_TEXT", text);
        args.putSerializable("PERMISSION_REQUEST", requests);

        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_permission, container, false);

        ImageView ivIcon = view.findViewById(R.id.fragment_permission_iv);
        ImageView ivHuaweiAutoStart = view.findViewById(R.id.fragment_permission_huawei_auto_start_iv);
        TextView tvText = view.findViewById(R.id.fragment_permission_tv);
        Button button = view.findViewById(R.id.fragment_permission_agree_btn);

        intent = new Intent(getContext(), SignInSignUpActivity.class);
        intent.putExtra("SHOW_SIGN_UP", true);

        if(getArguments() != null) {
            ivIcon.setImageDrawable(getResources().getDrawable(getArguments().getInt("PERMISSION_ICON")));
            tvText.setText(getArguments().getString("PERMISSION_TEXT"));
            requests = (PermissionRequests) getArguments().getSerializable("PERMISSION_REQUEST");

            // The extra auto-start image appears only when Utils.isHuawei() returns true, and only
            // when arguments were set.
            if(Utils.isHuawei()) {
                ivHuaweiAutoStart.setVisibility(View.VISIBLE);
            }
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action depends only on requests. For example, a LOCATION page starts the
                // runtime dialog, whose answer arrives in onRequestPermissionsResult with code 91.
                switch (requests) {
                    case LOCATION:
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_GPS_REQUEST_CODE);
                        break;
                    case BATTERY:
                        // Below Android M the battery case does nothing, since the battery
                        // optimization settings actions it uses exist only from M on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // When Check.checkBatteryOptimization() returns true, the system
                            // request is skipped. The flow then goes to page 2 if
                            // isBatteryOptimizationAvailable returns true, or otherwise to
                            // sign-up, with the host finished so that Back does not return here.
                            if (Check.checkBatteryOptimization()) {
                                if (PowerManagement.isBatteryOptimizationAvailable(getContext())) {
                                    permissionViewPagerListener.setCurrentItem(2);
                                } else {
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }else {
                                try {
                                    // Asks the system to exempt this package, identified by a
                                    // package: URI, and the answer comes back in onActivityResult
                                    // with code 33.
                                    startActivityForResult(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getActivity().getPackageName())), MY_PERMISSION_BATTERY_REQUEST_CODE);
                                } catch (ActivityNotFoundException e){
                                    e.printStackTrace();
                                    // If no activity handles the direct request, the general
                                    // battery optimization settings list opens instead, under the
                                    // same request code.
                                    startActivityForResult(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), MY_PERMISSION_BATTERY_REQUEST_CODE);
                                }
                            }
                        }
                        break;

                    case POWER_MANAGEMENT:
                        // The returned dialog may be null, so it is shown only when present.
                        // Accepting it leaves for sign-up and finishes the host, while canceling
                        // keeps the user on this page.
                        AlertDialog alertDialog = PowerManagement.getBatteryOptimizationDialog(getContext(), new PowerManagement.OnBatteryOptimizationAccepted() {
                            @Override
                            public void onBatteryOptimizationAccepted() {
                                startActivity(intent);
                                getActivity().finish();
                            }
                        }, new PowerManagement.OnBatteryOptimizationCanceled() {
                            @Override
                            public void onBatteryOptimizationCanceled() {
                            }
                        });

                        if (alertDialog != null) {
                            alertDialog.show();
                        }
                        break;
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case MY_PERMISSION_BATTERY_REQUEST_CODE:
                // Only RESULT_OK moves on, and any other result leaves the page in place so that
                // the button can be tapped again. On success, the next step is chosen the same way
                // as in the click handler's already-checked branch.
                if (resultCode == Activity.RESULT_OK) {
                    if (PowerManagement.isBatteryOptimizationAvailable(getContext())) {
                        permissionViewPagerListener.setCurrentItem(2);
                    } else {
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_GPS_REQUEST_CODE:
                // If request is allowed
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionViewPagerListener.setCurrentItem(1);
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast throws ClassCastException when the host does not implement the listener,
            // and the error is only logged.
            permissionViewPagerListener = (PermissionViewPagerListener) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Activity dont impl. this interface", e);
        }
    }
}
