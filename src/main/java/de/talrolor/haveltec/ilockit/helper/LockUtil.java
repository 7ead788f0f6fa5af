package de.talrolor.haveltec.ilockit.helper;

import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

public class LockUtil {

    /**
     * The current lock was found under a new MAC address: stores the address and points the
     * manager (device and last selected device) at it.
     */
    public static void migrateMacAddressOfCurrentLock(String macAddress, LEManager leManager) {
        Lock lock = StartApplication.getLock();
        lock.setMacAddress(macAddress);
        new DbUpdateLock().execute(lock);
        // The manager is given the in-memory lock, which already holds the new address, not a row
        // read back from the database.
        leManager.setDevice(lock, StartApplication.getSettings(), StartApplication.getKeyFob());
    }
}
