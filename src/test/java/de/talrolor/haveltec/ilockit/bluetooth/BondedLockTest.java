/*
 * Runs the set-up flow through LockSetUpDriver with one BondedLock placed in range and then reads
 * the first lock back from the database. The tests check the stored flags, firmware version,
 * battery level and personal code, and that StartApplication's device ended up bonded. Each test
 * calls LockSetUpDriver.start first, which resets the app's singletons.
 */
package de.talrolor.haveltec.ilockit.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyritro.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.lock.BondedLock;
import standin.lock.StandInLocks;

/**
 * The bonded set-up: code written, bond, then every characteristic read and the lock stored.
 */
@RunWith(RobolectricTestRunner.class)
public class BondedLockTest {

    @Test
    public void setUpReadsAllCharacteristicsOfAPlusLock() throws Exception {
        BondedLock lock = new BondedLock(StandInLocks.BONDED_MAC, BondedLock.Firmware.PLUS);
        lock.setBatteryLevel(64);
        LockSetUpDriver.start(lock).setUp();

        Lock stored = LockSetUpDriver.storedLocks().get(0);
        assertTrue(stored.isILockITPlus());
        assertEquals(20, stored.getFirmwareVersion());
        assertEquals(64, stored.getBatteryLevel());
        // The driver writes its CODE bytes 3, 21, 10, and they come back as the two-digit groups
        // 03, 21 and 10.
        assertEquals("032110", stored.getPersCode());
        assertTrue(StartApplication.getDevice().is(BleDeviceState.BONDED));
    }

    @Test
    public void classicV2LockWithoutAlarmTimesIsStoredToo() throws Exception {
        LockSetUpDriver.start(new BondedLock(StandInLocks.BONDED_MAC, BondedLock.Firmware.CLASSIC_V2)).setUp();

        Lock stored = LockSetUpDriver.storedLocks().get(0);
        assertFalse(stored.isILockITPlus());
        assertEquals(12, stored.getFirmwareVersion());
    }
}
