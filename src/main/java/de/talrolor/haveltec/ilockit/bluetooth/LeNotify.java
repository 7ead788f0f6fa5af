package de.talrolor.haveltec.ilockit.bluetooth;

import com.cyritro.sweetblue.BleNotify;
import com.cyritro.sweetblue.NotificationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builds SweetBlue notification subscriptions. The UUID objects given here come back in the
 * events.
 */
public class LeNotify {

    public BleNotify getNotifier(UUID service, UUID characteristic) {
        // No listener is attached to this subscription.
        return new BleNotify(service, characteristic);
    }

    /**
     * One subscription per characteristic of the service; the listener may be null when the
     * subscriptions are only disabled.
     */
    public List<BleNotify> getNotifierForManys(UUID service, UUID[] characteristics, NotificationListener listener) {
        // An empty array gives an empty list.
        List<BleNotify> notifies = new ArrayList<>();
        for (UUID characteristic : characteristics) {
            // Every subscription shares the same service and the same listener object.
            notifies.add(new BleNotify(service, characteristic).setNotificationListener(listener));
        }
        return notifies;
    }
}
