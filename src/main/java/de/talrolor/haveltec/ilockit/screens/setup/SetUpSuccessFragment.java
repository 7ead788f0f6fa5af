/*
 * Shows the last page of set-up, where the personal code read from the application's lock is
 * painted onto six image views, one color per code character. Painting happens in onCreateView and
 * again in setUserVisibleHint each time the page becomes visible while resumed, so the page shows
 * the lock's code as it stands when the user reaches it, not only when the pager created the page.
 * When the code equals the literal "NO_HW_2", the two text views are hidden instead. Creating the
 * view also replaces the state and bond listeners with no-op lambdas and calls popListener_Connect
 * and popListener_State on the shared device. Both buttons mark SetUpActivity as successfully set
 * up, start the next screen and finish the set-up activity.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class SetUpSuccessFragment extends Fragment {

    /**
     * The fully qualified class name, used as the tag for every log call in this class.
     */
    private static final String LOG_TAG = SetUpSuccessFragment.class.getName();

    private SharedPreferencesManager sharedPreferencesManager;

    private LEManager leManager;

    /**
     * One swatch for each code position: character 0 goes to ivCode1 and character 5 goes to
     * ivCode6. Characters after the sixth have no view.
     */
    private ImageView ivCode1;
    private ImageView ivCode2;
    private ImageView ivCode3;
    private ImageView ivCode4;
    private ImageView ivCode5;
    private ImageView ivCode6;
    private TextView tvStoreSafely;
    private TextView tvSuccessText;

    /**
     * Copied from the lock's personal code just before each setUpCode call. setUpCode reads only
     * this field, so it must be set first.
     */
    private String code;

    /**
     * Inflates the page, finds its views, swaps the device listeners and wires both buttons. It
     * then either paints the code or hides the two texts, depending on the lock's personal code.
     */
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_success_intro, container, false);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        leManager = LEManagerImpl.getInstance();

        ivCode1 = view.findViewById(R.id.imageView1);
        ivCode2 = view.findViewById(R.id.imageView2);
        ivCode3 = view.findViewById(R.id.imageView3);
        ivCode4 = view.findViewById(R.id.imageView4);
        ivCode5 = view.findViewById(R.id.imageView5);
        ivCode6 = view.findViewById(R.id.imageView6);

        // Replace the set-up listeners with no-op ones
        leManager.getSweetBlueManager().setListener_State(e -> {
            //NOOP
        });
        // These run on every view creation, so recreating the view calls them again.
        StartApplication.getDevice().popListener_Connect();
        StartApplication.getDevice().popListener_State();
        StartApplication.getDevice().setListener_Bond(e -> {
            //NOOP
        });

        tvStoreSafely = view.findViewById(R.id.fragment_success_intro_personal_code_store_safely_tv);
        tvSuccessText = view.findViewById(R.id.fragment_success_intro_personal_code_success_tv);

        Button btnToHome = view.findViewById(R.id.fragment_success_intro_to_home_btn);
        Button btnToSettings = view.findViewById(R.id.fragment_success_intro_to_settings_btn);

        // The host activity must be a SetUpActivity, or the cast throws ClassCastException. The
        // success flag is set before the new screen starts, and finish removes the set-up activity
        // from the back stack.
        btnToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SetUpActivity) getActivity()).setSuccesfullySetUp(true);
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                // Tells HomeActivity that it was opened from the end of set-up.
                intent.putExtra("SET_UP_FINISH_TO_HOME", true);
                startActivity(intent);
                getActivity().finish();
            }
        });

        btnToSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SetUpActivity) getActivity()).setSuccesfullySetUp(true);
                startActivity(new Intent(getActivity(), SettingsMenuActivity.class));
                getActivity().finish();
            }
        });

        // getPersCode must not return null here, since equals is called on its result.
        if (!StartApplication.getLock().getPersCode().equals("NO_HW_2")) {
            code = StartApplication.getLock().getPersCode();
            ivCode1.setVisibility(View.VISIBLE);
            ivCode2.setVisibility(View.VISIBLE);
            ivCode3.setVisibility(View.VISIBLE);
            ivCode4.setVisibility(View.VISIBLE);
            ivCode5.setVisibility(View.VISIBLE);
            ivCode6.setVisibility(View.VISIBLE);

            setUpCode();
        } else {
            // INVISIBLE keeps the texts' layout space, so the page does not reflow.
            tvStoreSafely.setVisibility(View.INVISIBLE);
            tvSuccessText.setVisibility(View.INVISIBLE);
        }

        Log.d(LOG_TAG, "onCreateView: isLoadDataModelTriedOnStart=" + StartApplication.isLoadDataModelTriedOnStart());
        Log.d(LOG_TAG, "onCreateView: isLoadDataModelWasSuccess=" + StartApplication.isLoadDataModelWasSuccess());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The isResumed check ensures onCreateView has already assigned the view fields; without it, a
     * hint that arrives before the view exists would touch null views. Unlike onCreateView, this
     * branch also makes both texts VISIBLE again, which undoes an earlier hide.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser && isResumed()) {
            if (!StartApplication.getLock().getPersCode().equals("NO_HW_2")) {
                code = StartApplication.getLock().getPersCode();
                tvStoreSafely.setVisibility(View.VISIBLE);
                tvSuccessText.setVisibility(View.VISIBLE);
                ivCode1.setVisibility(View.VISIBLE);
                ivCode2.setVisibility(View.VISIBLE);
                ivCode3.setVisibility(View.VISIBLE);
                ivCode4.setVisibility(View.VISIBLE);
                ivCode5.setVisibility(View.VISIBLE);
                ivCode6.setVisibility(View.VISIBLE);

                setUpCode();
            } else {
                tvStoreSafely.setVisibility(View.INVISIBLE);
                tvSuccessText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Maps each character to a drawable: '0' gives green, '1' blue, '2' red and '3' ice blue. For
     * example, code "203" paints ivCode1 red, ivCode2 green and ivCode3 ice blue, while ivCode4 to
     * ivCode6 keep the backgrounds they had. Any other character leaves its view unchanged, an
     * empty code changes nothing, and positions 6 and above match no branch.
     */
    private void setUpCode() {
        Log.i(LOG_TAG, "setUpCode: " + code);

        for (int i = 0; i < code.length(); i++) {
            Log.i(LOG_TAG, "setUpCode: " + code.charAt(i));
            if (code.charAt(i) == '0') { //GREEN
                Log.i(LOG_TAG, "setUpCode: GREEN");
                if (i == 0) {
                    this.ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if (i == 1) {
                    this.ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if (i == 2) {
                    this.ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if (i == 3) {
                    this.ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if (i == 4) {
                    this.ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if (i == 5) {
                    this.ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                }
            } else if (code.charAt(i) == '1') { //BLUE
                Log.i(LOG_TAG, "setUpCode: BLUE");
                if (i == 0) {
                    this.ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if (i == 1) {
                    this.ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if (i == 2) {
                    this.ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if (i == 3) {
                    this.ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if (i == 4) {
                    this.ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if (i == 5) {
                    this.ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                }
            } else if (code.charAt(i) == '2') { //RED
                Log.i(LOG_TAG, "setUpCode: RED");
                if (i == 0) {
                    this.ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if (i == 1) {
                    this.ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if (i == 2) {
                    this.ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if (i == 3) {
                    this.ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if (i == 4) {
                    this.ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if (i == 5) {
                    this.ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                }
            } else if (code.charAt(i) == '3') { //ICE_BLUE
                Log.i(LOG_TAG, "setUpCode: ICE_BLUE");
                if (i == 0) {
                    this.ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 1) {
                    this.ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 2) {
                    this.ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 3) {
                    this.ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 4) {
                    this.ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 5) {
                    this.ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                }
            }
        }
    }
}
