package de.talrolor.haveltec.ilockit.bluetooth;

import com.cyritro.sweetblue.BondFilter;

import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;

/**
 * Bonding rules for the SweetBlue config. The app bonds itself where a lock needs it (no-bond
 * locks stay unbonded), so the library never bonds on its own; a failed bond is tried again.
 */
public class LEBond {

    private static final int BOND_RETRIES = 2;

    /**
     * Answers false for every device and attempt.
     */
    public final BondFilter bondFilter = (device, attempt) -> false;

    /**
     * True while the attempt number is at most BOND_RETRIES, false after that.
     */
    public final BondFilter bondRetryFilter = (device, attempt) -> attempt <= BOND_RETRIES;

    public LEBond() {
    }

    public LEBond(LEDevice leDevice) {
    }
}
