/*
 * Runs a full-screen welcome pager and leaves it for the permission screen. onCreate sets up the
 * layout, registers this activity for the base class's page callbacks and installs the page
 * adapter. It then wires two exit buttons and two arrow images. Both exit buttons store the intro
 * as seen, start PermissionActivity and finish. The arrows step the pager one page at a time.
 * onPageScrolled switches which controls are shown for pages 0 to 4. The page listener is added in
 * onCreate and onResume and removed in onStop, so stopped screens get no callbacks.
 */
package de.talrolor.haveltec.ilockit.screens.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseViewPagerActivity;
import de.talrolor.haveltec.ilockit.screens.permissions.PermissionActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class IntroActivity extends BaseViewPagerActivity implements BaseViewPagerActivity.Listener {

    private static final String LOG_TAG = IntroActivity.class.getName();
    private Button btnSkip;
    private Button btnStart;
    private ImageView ivForward;
    private ImageView ivBack;


    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for the whole intro.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_intro_welcome);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // The base class routes page changes to onPageScrolled through this registration.
        registerListener(this);

        initAdapter(new IntroViewPagerAdapter(getSupportFragmentManager()));

        btnSkip = findViewById(R.id.activity_intro_welcome_skip_btn);
        btnStart = findViewById(R.id.activity_intro_welcome_start_btn);
        ivForward = findViewById(R.id.activity_intro_welcome_forward_iv);
        ivBack = findViewById(R.id.activity_intro_welcome_back_iv);

        // One intent is shared by both exit handlers, so skip and start lead to the same screen.
        final Intent intent = new Intent(this, PermissionActivity.class);

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving false under this key marks the intro as done; the start button writes the
                // same key and value, so both exits leave the same stored state.
                sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
                startActivity(intent);
                // Finishing removes the intro from the back stack, so pressing back on the
                // permission screen does not return here.
                finish();
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
                startActivity(intent);
                finish();
            }
        });

        ivBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page back; onPageScrolled hides this arrow on page 0.
                setViewPagerCurrentItem(getViewPagerCurrentItem() - 1);
            }
        });

        ivForward.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page forward; onPageScrolled hides this arrow on page 4.
                setViewPagerCurrentItem(getViewPagerCurrentItem() + 1);
            }
        });

    }

    @Override
    public void onPageScrolled(int position) {

        // Each case changes only some views and keeps what earlier pages set. For example, moving
        // from page 4 back to 3 shows the forward arrow and skip button again and hides start.
        // Page 1 only shows the back arrow, and positions outside 0 to 4 change nothing.
        switch (position){
            case 0:
                ivBack.setVisibility(View.GONE);
                break;
            case 1:
                ivBack.setVisibility(View.VISIBLE);
                break;
            case 2:

                break;
            case 3:
                ivForward.setVisibility(View.VISIBLE);
                btnStart.setVisibility(View.GONE);
                btnSkip.setVisibility(View.VISIBLE);
                break;
            case 4:
                btnStart.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the skip button's layout space, unlike GONE.
                btnSkip.setVisibility(View.INVISIBLE);
                ivForward.setVisibility(View.GONE);
                ivBack.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // While stopped, the base class holds no listener, so page callbacks cannot touch these
        // views.
        unregisterListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerListener(this);
    }
}
