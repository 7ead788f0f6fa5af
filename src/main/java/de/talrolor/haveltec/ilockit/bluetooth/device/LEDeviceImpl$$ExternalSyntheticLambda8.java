/*
 * Adapts a DeviceStateListener to LEDeviceImpl: each state event received is handed to
 * onSetUpConnectEvent of the instance held in f$0.
 */
package de.talrolor.haveltec.ilockit.bluetooth.device;

import com.cyritro.sweetblue.DeviceStateListener;

public final /* synthetic */ class LEDeviceImpl$$ExternalSyntheticLambda8 implements DeviceStateListener {
    public final /* synthetic */ LEDeviceImpl f$0;

    public /* synthetic */ LEDeviceImpl$$ExternalSyntheticLambda8(LEDeviceImpl lEDeviceImpl) {
        this.f$0 = lEDeviceImpl;
    }

    public final void onEvent(DeviceStateListener.StateEvent stateEvent) {
        this.f$0.onSetUpConnectEvent(stateEvent);
    }
}
