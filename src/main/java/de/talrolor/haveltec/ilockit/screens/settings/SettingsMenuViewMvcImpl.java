/*
 * Builds the settings menu screen from a layout and turns touches on its eight menu icons into
 * callbacks for the registered listeners. The constructor inflates the layout and binds every
 * widget through setViews. It then attaches one touch listener per icon and a click listener to
 * the empty-state button. Each icon listener drives the pressed look of the icon and its row
 * background through action, and reports a completed tap with the matching SettingsMenuItem.
 * showNoILockItSetUpLayout switches the screen to an empty state by hiding the menu and showing a
 * message and a button.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

/**
 * View side of the settings menu; the Listener type comes from SettingsMenuViewMvc, and the
 * listeners are stored by the base class and read back through getListeners.
 */
public class SettingsMenuViewMvcImpl extends BaseObservableViewMvc<SettingsMenuViewMvc.Listener>
        implements SettingsMenuViewMvc {

    /**
     * Menu icons; these are the only touch targets in the menu rows, so a tap that lands only on a
     * label reaches no listener here.
     */
    private ImageView ivAccount;
    private ImageView ivAutomaticLockControl;
    private ImageView ivSecurity;
    private ImageView ivShare;
    private ImageView ivSounds;
    private ImageView ivAutoReconnect;
    private ImageView ivKeyFob;
    private ImageView ivOthers;

    /**
     * Row backgrounds, each paired with one icon in action so that row and icon show the pressed
     * state together.
     */
    private View viewAccount;
    private View viewAutomaticLockControl;
    private View viewSecurity;
    private View viewShare;
    private View viewSounds;
    private View viewAutoReconnect;
    private View viewKeyFob;
    private View viewOthers;

    /**
     * Row labels; they get no listeners and are bound only so that showNoILockItSetUpLayout can
     * hide them.
     */
    private TextView tvAccount;
    private TextView tvAutomaticLockControl;
    private TextView tvSecurity;
    private TextView tvShare;
    private TextView tvSounds;
    private TextView tvAutoReconnect;
    private TextView tvKeyFob;
    private TextView tvOthers;

    /**
     * Empty-state message and button, made visible by showNoILockItSetUpLayout.
     */
    private TextView tvEmpty;
    private Button btnEmpty;

    /**
     * The layout is inflated with attachToRoot false, so the parent only supplies layout
     * parameters and the caller decides where the root is added.
     */
    public SettingsMenuViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.activity_settings_menu, parent, false));
        // Must run before any listener is attached, because every field used below stays null
        // until setViews assigns it.
        setViews();

        // Touch pattern shared by all eight icons: ACTION_DOWN presses the row, ACTION_UP releases
        // it and notifies the listeners, and ACTION_CANCEL only releases it. Returning true on
        // ACTION_DOWN is what lets the view receive the later UP or CANCEL of the same gesture.
        // Other actions, such as ACTION_MOVE, return false.
        ivAccount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        action(viewAccount, ivAccount, true);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        action(viewAccount, ivAccount, false);
                        // The pressed state is cleared before the listeners run, so a listener
                        // that opens a new screen leaves the row unpressed behind it.
                        for (Listener listener : getListeners()) {
                            listener.onActionUp(SettingsMenuItem.MY_I_LOCK_IT);
                        }
                        return true;
                    }
                    // A cancelled gesture, for example when a parent takes over the touch, clears
                    // the pressed state without reporting a tap.
                    case MotionEvent.ACTION_CANCEL: {
                        action(viewAccount, ivAccount, false);
                        return true;
                    }
                }
                return false;
            }
        });
        // Same pattern as the account icon, reporting AUTOMATIC_CONTROLL on release.
        ivAutomaticLockControl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        action(viewAutomaticLockControl, ivAutomaticLockControl, true);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        action(viewAutomaticLockControl, ivAutomaticLockControl, false);
                        for (Listener listener : getListeners()) {
                            listener.onActionUp(SettingsMenuItem.AUTOMATIC_CONTROLL);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        action(viewAutomaticLockControl, ivAutomaticLockControl, false);
                        return true;
                    }
                }
                return false;
            }
        });
        // Same pattern, reporting SECURITY on release.
        ivSecurity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        action(viewSecurity, ivSecurity, true);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        action(viewSecurity, ivSecurity, false);
                        for (Listener listener : getListeners()) {
                            listener.onActionUp(SettingsMenuItem.SECURITY);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        action(viewSecurity, ivSecurity, false);
                        return true;
                    }
                }
                return false;
            }
        });
        // Same pattern, reporting SHARING on release.
        ivShare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        action(viewShare, ivShare, true);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        action(viewShare, ivShare, false);
                        for (Listener listener : getListeners()) {
                            listener.onActionUp(SettingsMenuItem.SHARING);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        action(viewShare, ivShare, false);
                        return true;
                    }
                }
                return false;
            }
        });
        // Same pattern, reporting SOUNDS on release.
        ivSounds.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        action(viewSounds, ivSounds, true);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        action(viewSounds, ivSounds, false);
                        for (Listener listener : getListeners()) {
                            listener.onActionUp(SettingsMenuItem.SOUNDS);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        action(viewSounds, ivSounds, false);
                        return true;
                    }
                }
                return false;
            }
        });
        // Same pattern, reporting AUTOMATIC_RECONNECT on release.
        ivAutoReconnect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        action(viewAutoReconnect, ivAutoReconnect, true);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        action(viewAutoReconnect, ivAutoReconnect, false);
                        for (Listener listener : getListeners()) {
                            listener.onActionUp(SettingsMenuItem.AUTOMATIC_RECONNECT);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        action(viewAutoReconnect, ivAutoReconnect, false);
                        return true;
                    }
                }
                return false;
            }
        });
        // Same pattern, reporting OTHERS on release.
        ivOthers.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        action(viewOthers, ivOthers, true);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        action(viewOthers, ivOthers, false);
                        for (Listener listener : getListeners()) {
                            listener.onActionUp(SettingsMenuItem.OTHERS);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        action(viewOthers, ivOthers, false);
                        return true;
                    }
                }
                return false;
            }
        });
        // Same pattern, reporting KEY_FOB on release.
        ivKeyFob.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        action(viewKeyFob, ivKeyFob, true);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        action(viewKeyFob, ivKeyFob, false);
                        for (Listener listener : getListeners()) {
                            listener.onActionUp(SettingsMenuItem.KEY_FOB);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        action(viewKeyFob, ivKeyFob, false);
                        return true;
                    }
                }
                return false;
            }
        });

        // The empty-state button uses a plain click listener rather than the touch pattern above,
        // and forwards each click to every listener's onGoToILockItSetUpClicked.
        btnEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onGoToILockItSetUpClicked();
                }
            }
        });
    }

    /**
     * Looks up each widget in the inflated root; the constructor and showNoILockItSetUpLayout use
     * all of these fields, so each id must resolve in activity_settings_menu.
     */
    private void setViews() {
        ivAccount = findViewById(R.id.activity_settings_account_iv);
        ivAutomaticLockControl = findViewById(R.id.activity_settings_automatic_lock_controll_iv);
        ivSecurity = findViewById(R.id.activity_settings_security_iv);
        ivShare = findViewById(R.id.activity_settings_share_iv);
        ivSounds = findViewById(R.id.activity_settings_sounds_iv);
        // The auto-reconnect icon and label are bound to ids named for battery optimization, while
        // their row view uses an auto_reconnect id; keep all three in step when editing the
        // layout.
        ivAutoReconnect = findViewById(R.id.activity_settings_battery_optimization_iv);
        ivKeyFob = findViewById(R.id.activity_settings_key_fob_iv);
        ivOthers = findViewById(R.id.activity_settings_others_iv);

        viewAccount = findViewById(R.id.activity_settings_account_view);
        viewAutomaticLockControl = findViewById(R.id.activity_settings_automodus_view);
        viewSecurity = findViewById(R.id.activity_settings_security_view);
        viewShare = findViewById(R.id.activity_settings_share_view);
        viewSounds = findViewById(R.id.activity_settings_sound_view);
        viewAutoReconnect = findViewById(R.id.activity_settings_auto_reconnect_view);
        viewKeyFob = findViewById(R.id.activity_settings_key_fob_view);
        viewOthers = findViewById(R.id.activity_settings_other_view);

        tvAccount = findViewById(R.id.activity_settings_account_tv);
        tvAutomaticLockControl = findViewById(R.id.activity_settings_automatic_lock_controll_tv);
        tvSecurity = findViewById(R.id.activity_settings_security_tv);
        tvShare = findViewById(R.id.activity_settings_share_tv);
        tvSounds = findViewById(R.id.activity_settings_sounds_tv);
        tvAutoReconnect = findViewById(R.id.activity_settings_battery_optimization_smart_energy_saving_tv);
        tvKeyFob = findViewById(R.id.activity_settings_key_fob_tv);
        tvOthers = findViewById(R.id.activity_settings_others_tv);

        tvEmpty = findViewById(R.id.activity_settings_empty_text);
        btnEmpty = findViewById(R.id.activity_settings_empty_btn);

    }

    /**
     * Sets one pressed value on both the row background and the icon, so the state drawables on
     * either reflect the touch; act is true for press and false for release.
     */
    private void action(View view, ImageView imageView, boolean act) {
        view.setPressed(act);
        imageView.setPressed(act);
    }

    /**
     * Switches to the empty state: all 24 menu widgets become INVISIBLE, which, unlike GONE, keeps
     * their space in the layout. Invisible icons receive no touch events, so their listeners stay
     * attached but cannot fire.
     */
    @Override
    public void showNoILockItSetUpLayout() {
        ivAccount.setVisibility(View.INVISIBLE);
        ivAutomaticLockControl.setVisibility(View.INVISIBLE);
        ivSecurity.setVisibility(View.INVISIBLE);
        ivShare.setVisibility(View.INVISIBLE);
        ivSounds.setVisibility(View.INVISIBLE);
        ivAutoReconnect.setVisibility(View.INVISIBLE);
        ivKeyFob.setVisibility(View.INVISIBLE);
        ivOthers.setVisibility(View.INVISIBLE);

        viewAccount.setVisibility(View.INVISIBLE);
        viewAutomaticLockControl.setVisibility(View.INVISIBLE);
        viewSecurity.setVisibility(View.INVISIBLE);
        viewShare.setVisibility(View.INVISIBLE);
        viewSounds.setVisibility(View.INVISIBLE);
        viewAutoReconnect.setVisibility(View.INVISIBLE);
        viewKeyFob.setVisibility(View.INVISIBLE);
        viewOthers.setVisibility(View.INVISIBLE);

        tvAccount.setVisibility(View.INVISIBLE);
        tvAutomaticLockControl.setVisibility(View.INVISIBLE);
        tvSecurity.setVisibility(View.INVISIBLE);
        tvShare.setVisibility(View.INVISIBLE);
        tvSounds.setVisibility(View.INVISIBLE);
        tvAutoReconnect.setVisibility(View.INVISIBLE);
        tvKeyFob.setVisibility(View.INVISIBLE);
        tvOthers.setVisibility(View.INVISIBLE);

        // Shown after the menu is hidden; the button's click listener was attached in the
        // constructor, so it responds as soon as it becomes visible.
        btnEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.VISIBLE);
    }
}
