/*
 * Defines the home screen view that a controller drives. Setters show the lock name, the lock and
 * reconnect buttons, the connection and battery icons, which groups of buttons are visible, and
 * the lock animation. Taps come back to the controller through the nested Listener. checkLockState
 * reads back the current button label, so its answer depends on what was last set.
 */
package de.talrolor.haveltec.ilockit.screens.home;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

interface HomeViewMvc extends ObservableViewMvc<HomeViewMvc.Listener> {

	void setLockName(String text);

	void setLockControlText(String text, boolean state);

	void setReconnectText(String text, boolean state);

	void setConnectionState(HomeStates state);

	void setBatteryLevel(int value);

	void startLockAnimation(LockOperations state);

	void setReconnectVisibility(int visibility);

	void setLockControlVisibility(int visibility);

	void setUndefinedStateVisibility(int visibility);

	void setInitVisibility(int visibility);

	void setConnectionStateVisibility(int visibility);

	void setTrackingLicenseWarningIsVisible(boolean state);

	void setLottieAnimationView(Drawable drawable);

	void setLottieAnimationView(int resourceId);

	void setLottieAnimationProgress(float min, float max);

	void pauseLottieAnimation();

	/**
	 * Returns true only when the lock button's label equals the close-lock string.
	 */
	boolean checkLockState();

	void setEnableLottieAnimation(boolean state);

	void setItemDoNotDisturbMode(boolean state, MenuItem item);

	/**
	 * Each callback goes to every registered listener. onUndefinedClicked carries OPENS or CLOSES
	 * from the two undefined-state buttons.
	 */
	interface Listener {
		void onReconnectClicked();

		void onLockControlClicked();

		void onStartSetUpClicked();

		void onUndefinedClicked(LockOperations state);
	}
}
