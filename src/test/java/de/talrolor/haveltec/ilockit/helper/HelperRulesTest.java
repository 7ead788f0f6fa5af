/*
 * Pins the rules of Utils, Validator and GpsSubscriptionLicenseHelper with small fixed inputs.
 * Each test calls the static helpers directly and stands alone. Only the key and licence tests
 * also go through Lock's setters.
 */
package de.talrolor.haveltec.ilockit.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

/**
 * The rules the helpers carry: byte and hex conversions, alarm time bits, the stored form of the
 * long-term key, the account input rules and the GPS subscription expiry.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    @Test
    public void bytesAndHexConvertBothWays() {
        byte[] bytes = {0x00, 0x1F, (byte) 0xAB};
        assertEquals("001FAB", Utils.byteArrayToHex(bytes));
        // Parsing accepts lower-case hex while formatting gives upper case.
        assertArrayEquals(bytes, Utils.hexStringToByteArray("001fab"));
        // reverse takes only the first 3 bytes, 1 2 3, and returns them backwards; the 4 is left
        // out.
        assertArrayEquals(new byte[]{3, 2, 1}, Utils.reverse(new byte[]{1, 2, 3, 4}, 3));
        assertArrayEquals(new byte[]{1, 2, 3}, Utils.concat(new byte[]{1}, new byte[]{2, 3}));
    }

    @Test
    public void serialAndCodesAreFormattedAsTheLockSendsThem() {
        byte[] serialFrame = {0x03, 0x08, 0x11, (byte) 0xE1, (byte) 0xA3, 0x01, 0x55, 0x66};
        String serial = Utils.byteArrayToHex(Utils.generateSerialByteArray(serialFrame));
        // The serial comes out as hex; parsed as an int and printed in decimal it reads 300000001.
        assertEquals("300000001", String.valueOf(Integer.parseInt(serial, 16)));
        // Each byte becomes two decimal digits: 3, 21 and 0 give 03, 21 and 00.
        assertEquals("032100", Utils.formatByteCode(new byte[]{3, 21, 0}));
        // 4660 is padded with zeros to eight digits.
        assertEquals("00004660", Utils.formatLeadingZeroes(4660));
    }

    @Test
    public void alarmBitsGiveDayHourAndMinuteInThePast() {
        // day 1 << 11 | hour 10 << 6 | minute 30 = 0x0A9E
        ZonedDateTime alarm = Utils.convertBitsToAlarmTime((byte) 0x0A, (byte) 0x9E);
        assertEquals(1, alarm.getDayOfMonth());
        assertEquals(10, alarm.getHour());
        assertEquals(30, alarm.getMinute());
        // Only day, hour and minute come from the bits, and the built time must lie no later than
        // now.
        assertFalse(alarm.isAfter(ZonedDateTime.now()));
    }

    @Test
    public void longTermKeyRoundTripsOnlyUnderItsAlias() {
        byte[] ltk = Utils.hexStringToByteArray("00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF");
        byte[] stored = Utils.encryptLongTerm(ltk, "I LOCK IT");
        // The stored bytes must not contain the key's bytes in order, as checked through their hex
        // forms.
        assertFalse(Utils.byteArrayToHex(stored).contains(Utils.byteArrayToHex(ltk)));
        assertArrayEquals(ltk, Utils.decryptLongTerm(stored, "I LOCK IT"));
        // A different alias must give null rather than wrong bytes.
        assertNull(Utils.decryptLongTerm(stored, "OTHER LOCK"));

        Lock lock = new Lock("C0:FF:EE:00:00:09");
        // The name is set before the key, as the alias under which the key is kept.
        lock.setName("I LOCK IT");
        lock.setLongTermKey(ltk);
        assertArrayEquals(ltk, lock.getLongTermKey());
    }

    @Test
    public void phoneIdIsStable() {
        // Eight bytes, and the same bytes on every call.
        assertEquals(8, Utils.getUniqeHexID().length);
        assertArrayEquals(Utils.getUniqeHexID(), Utils.getUniqeHexID());
    }

    @Test
    public void emailAndPasswordRules() {
        assertTrue(Validator.isEmailValid("rider@example.com"));
        assertFalse(Validator.isEmailValid("rider@"));
        assertFalse(Validator.isEmailValid(null));
        // A valid password needs eight characters with both letters and digits: short1 has six,
        // and the next two each lack one kind.
        assertTrue(Validator.isPasswordValid("secret12"));
        assertFalse(Validator.isPasswordValid("short1"));
        assertFalse(Validator.isPasswordValid("lettersonly"));
        assertFalse(Validator.isPasswordValid("12345678"));
        assertTrue(Validator.equalPassword("secret12", "secret12"));
        assertFalse(Validator.equalPassword("secret12", "secret13"));
    }

    @Test
    public void subscriptionIsValidOnlyBeforeItsExpiryDate() {
        Lock lock = new Lock("C0:FF:EE:00:00:09");
        lock.setExpireDate("2030-05-03T22:30:00.000Z");
        ZonedDateTime expiry = ZonedDateTime.of(2030, 5, 3, 22, 30, 0, 0, ZoneOffset.UTC);
        // The expiry is exclusive: one minute before it is valid, the exact instant is not.
        assertTrue(GpsSubscriptionLicenseHelper.isLockLicenseValid(lock, expiry.minusMinutes(1)));
        assertFalse(GpsSubscriptionLicenseHelper.isLockLicenseValid(lock, expiry));
        assertFalse(GpsSubscriptionLicenseHelper.isLockLicenseValid(lock, expiry.plusDays(1)));
        // The text NULL counts as no licence, even years before the former expiry.
        lock.setExpireDate("NULL");
        assertFalse(GpsSubscriptionLicenseHelper.isLockLicenseValid(lock, expiry.minusYears(5)));
    }
}
