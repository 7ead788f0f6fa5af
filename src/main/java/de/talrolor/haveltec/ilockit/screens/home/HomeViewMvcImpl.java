/*
 * Inflates the home layout and keeps references to its views. Each click handler forwards its tap
 * to every registered Listener, except the licence link, which opens the about screen itself. The
 * setters change text, icons and visibility, and some of them also flip shared state. The lock
 * button's label is what checkLockState compares. The tap area over the Lottie animation is
 * enabled or disabled as the lock control is shown, hidden or animated. The animation file is used
 * in two halves: the first plays closing and the second plays opening.
 */
package de.talrolor.haveltec.ilockit.screens.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.about.AboutActivity;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class HomeViewMvcImpl extends BaseObservableViewMvc<HomeViewMvc.Listener>
		implements HomeViewMvc {

	private final TextView tvLockName;
	private final Button btnLockControl;
	private final Button btnReconnect;
	private final Button btnSearchForIlockit;
	private final Button btnUndefinedOpen;
	private final Button btnUndefinedClose;
	private final TextView tvTrackingLicenseWarning;
	private final TextView tvTrackingLicenseWarningLink;

	private ImageView ivBattery;
	private LottieAnimationView lavLockState;
	private ImageView ivConnectionState;

	/**
	 * Tap area over the lock animation that fires the same callback as the lock button. It starts
	 * disabled until setLockControlVisibility(VISIBLE) or setEnableLottieAnimation(true) is
	 * called.
	 */
	private View viewLockControl;


	public HomeViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
		// The false flag inflates the layout without attaching it to the parent, so the caller
		// places the root view.
		setRootView(inflater.inflate(R.layout.activity_home, parent, false));

		tvLockName = findViewById(R.id.home_activity_lock_name_tv);
		btnLockControl = findViewById(R.id.home_activity_lock_controll_btn);
		btnReconnect = findViewById(R.id.home_activity_reconnect_btn);
		btnSearchForIlockit = findViewById(R.id.home_activity_search_for_ilockit_btn);
		btnUndefinedOpen = findViewById(R.id.home_activity_undefined_lock_state_open_btn);
		btnUndefinedClose = findViewById(R.id.home_activity_undefined_lock_state_close_btn);
		ivBattery = findViewById(R.id.home_activity_battery_iv);
		lavLockState = findViewById(R.id.activity_home_lock_state_iv);
		ivConnectionState = findViewById(R.id.activity_home_connection_state_iv);

		viewLockControl = findViewById(R.id.home_activity_lock_controll_view);
		viewLockControl.setEnabled(false);

		tvTrackingLicenseWarning = findViewById(R.id.home_activity_tracking_license_warning_tv);
		tvTrackingLicenseWarningLink = findViewById(R.id.home_activity_tracking_license_warning_link_tv);


		btnReconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Listeners are notified in turn; with none registered, the tap does nothing.
				for (Listener listener : getListeners()) {
					listener.onReconnectClicked();
				}
			}
		});

		btnLockControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (Listener listener : getListeners()) {
					listener.onLockControlClicked();
				}
			}
		});

		viewLockControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (Listener listener : getListeners()) {
					listener.onLockControlClicked();
				}
			}
		});

		btnSearchForIlockit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (Listener listener : getListeners()) {
					listener.onStartSetUpClicked();
				}
			}
		});

		btnUndefinedOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (Listener listener : getListeners()) {
					listener.onUndefinedClicked(LockOperations.OPENS);
				}
			}
		});

		btnUndefinedClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (Listener listener : getListeners()) {
					listener.onUndefinedClicked(LockOperations.CLOSES);

				}
			}
		});

		tvTrackingLicenseWarningLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the about screen directly; no listener is told about this tap.
				getContext().startActivity(new Intent(getContext(), AboutActivity.class));
			}
		});
	}

	@Override
	public void setLockName(String text) {
		tvLockName.setText(text);
	}

	@Override
	public void setLockControlText(String text, boolean state) {
		btnLockControl.setText(text);
		btnLockControl.setEnabled(state);
		// Any new lock label also hides the undefined-state open and close buttons, so a caller
		// that wants them shown must do so after this call.
		setUndefinedStateVisibility(View.INVISIBLE);
	}

	@Override
	public void setReconnectText(String text, boolean state) {
		btnReconnect.setText(text);
		btnReconnect.setEnabled(state);
	}

	@Override
	public void setConnectionState(HomeStates state) {
		ivConnectionState.setVisibility(View.VISIBLE);
		// The icon is made visible first, then each enum value picks its own image; a null state
		// would throw at this switch.
		switch (state) {
			case DISCONNECTED:
				ivConnectionState.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icons_home_screen_disconnected));
				break;
			case INITIALIZING:
				ivConnectionState.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icons_home_screen_initializing));
				break;
			case CONNECTED:
				ivConnectionState.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icons_home_screen_connected));
				break;
		}
	}

	@Override
	public void setBatteryLevel(int value) {

		// Picks an icon in steps of 20. For example, 65 fails the >= 80 check, passes >= 60, and
		// shows the 80 icon; anything at 80 or above shows the full icon.
		if (value >= 80) {
			ivBattery.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icons_home_screen_batterie_100));
		} else if (value >= 60) {
			ivBattery.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icons_home_screen_batterie_80));
		} else if (value >= 40) {
			ivBattery.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icons_home_screen_batterie_60));
		} else if (value >= 20) {
			ivBattery.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icons_home_screen_batterie_40));
		} else if (value >= 0) {
			ivBattery.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icons_home_screen_batterie_20));
		} else if (value == -1) {
			ivBattery.setVisibility(View.INVISIBLE);
		}
		// Shows the icon again after an earlier -1 hid it. Values below -1 leave the image
		// unchanged but still make it visible.
		if (value != -1 && ivBattery.getVisibility() == View.INVISIBLE) {
			ivBattery.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void startLockAnimation(LockOperations state) {
		// For RECONNECTION and UNDEFINED, only these two visibility changes happen, because the
		// switch below ignores them.
		setUndefinedStateVisibility(View.INVISIBLE);
		setLockControlVisibility(View.VISIBLE);

		switch (state) {
			case OPENS:
				// Passing false disables the lock button while the operation runs and shows a
				// progress label, which makes checkLockState return false.
				setLockControlText(getContext().getResources().getString(R.string.progress_open_lock), false);
				// The call above to setLockControlVisibility(VISIBLE) just enabled the tap area,
				// so it must be disabled again after that call to keep taps out during the
				// animation.
				viewLockControl.setEnabled(false);
				startLottieAnimationForLockView(state);

				break;
			case CLOSES:
				setLockControlText(getContext().getResources().getString(R.string.progress_close_lock), false);
				viewLockControl.setEnabled(false);
				startLottieAnimationForLockView(state);

				break;
		}
	}

	@Override
	public void setReconnectVisibility(int visibility) {
		btnReconnect.setVisibility(visibility);
	}

	@Override
	public void setLockControlVisibility(int visibility) {
		btnLockControl.setVisibility(visibility);

		// Only INVISIBLE, GONE and VISIBLE are handled. Any other int changes the button's
		// visibility but leaves the tap area's enabled state as it was.
		switch (visibility) {
			case View.INVISIBLE:
				viewLockControl.setEnabled(false);
				break;
			case View.GONE:
				viewLockControl.setEnabled(false);
				break;
			case View.VISIBLE:
				viewLockControl.setEnabled(true);
				break;
		}
	}

	@Override
	public void setUndefinedStateVisibility(int visibility) {
		btnUndefinedOpen.setVisibility(visibility);
		btnUndefinedClose.setVisibility(visibility);
	}

	@Override
	public void setInitVisibility(int visibility) {
		btnSearchForIlockit.setVisibility(visibility);
	}

	@Override
	public void setConnectionStateVisibility(int visibility) {
		ivConnectionState.setVisibility(visibility);
	}

	@Override
	public void setTrackingLicenseWarningIsVisible(boolean state) {

		if (state) {
			tvTrackingLicenseWarning.setVisibility(View.VISIBLE);
			tvTrackingLicenseWarningLink.setVisibility(View.VISIBLE);
		} else {
			tvTrackingLicenseWarning.setVisibility(View.GONE);
			tvTrackingLicenseWarningLink.setVisibility(View.GONE);
		}

	}

	@Override
	public void setLottieAnimationView(Drawable drawable) {
		lavLockState.setImageDrawable(drawable);
	}

	@Override
	public void setLottieAnimationView(int resourceId) {
		lavLockState.setAnimation(resourceId);
	}

	@Override
	public void setLottieAnimationProgress(float min, float max) {
		// While an animation plays, the call is dropped, not deferred, so a running open or close
		// animation is not cut short.
		if (!lavLockState.isAnimating()) {
			lavLockState.setMinAndMaxProgress(min, max);
			// Moves to the start of the new range so the shown frame matches it at once.
			lavLockState.setProgress(min);
		}
	}

	@Override
	public void pauseLottieAnimation() {
		lavLockState.pauseAnimation();
	}

	@Override
	public boolean checkLockState() {
		if (btnLockControl.getText().equals(getContext().getResources().getString(R.string.home_activity_close_lock))) {
			return true;
		} else {
			return false;
		}
	}

	private void startLottieAnimationForLockView(LockOperations state) {
		// Each half sets its starting progress, limits playback to that half, then plays. For
		// example, OPENS runs from 0.5 to 1.0.
		switch (state) {
			case OPENS:
				lavLockState.setProgress(0.5f);
				lavLockState.setMinAndMaxProgress(0.5f, 1.0f);
				lavLockState.playAnimation();
				break;
			case CLOSES:
				lavLockState.setProgress(0.0f);
				lavLockState.setMinAndMaxProgress(0.0f, 0.5f);
				lavLockState.playAnimation();
				break;
		}
	}

	@Override
	public void setEnableLottieAnimation(boolean state) {
		// Lets the controller re-enable the tap area after an animation, since startLockAnimation
		// leaves it disabled.
		viewLockControl.setEnabled(state);
	}

	@Override
	public void setItemDoNotDisturbMode(boolean state, MenuItem item) {

		// The icon and the checked flag are set together, so the menu item's look always matches
		// its state.
		if (state) {
			item.setIcon(R.drawable.ic_do_not_disturb_on_orange_24dp);
			item.setChecked(true);
		} else {
			item.setIcon(R.drawable.ic_do_not_disturb_off_white_24dp);
			item.setChecked(false);
		}

	}
}
