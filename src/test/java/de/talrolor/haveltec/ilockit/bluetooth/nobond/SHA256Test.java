/*
 * Checks the SHA256 helper against a fixed 32-byte digest, and that a string resource of the BLE
 * library resolves the same by its R field and by a name lookup in the app's package. The plain
 * Application config keeps the app's own Application class out of both tests.
 */
package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SHA256Test {

    @Test
    public void hashesAsTheLockExpects() throws Exception {
        // The leading 1 makes toByteArray return 33 bytes with 0x01 first, whatever the digest's
        // first bit is, so bytes 1 to 32 are the expected digest.
        byte[] expected = new BigInteger("1ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", 16).toByteArray();
        byte[] hash = SHA256.generateSHA256("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals(32, hash.length);
        assertArrayEquals(java.util.Arrays.copyOfRange(expected, 1, 33), hash);
    }

    @Test
    public void libraryStringIdsResolve() {
        Context context = RuntimeEnvironment.getApplication();
        // Both ids must give the same text, so the library's string is reachable by name under the
        // app's package.
        assertEquals(context.getString(com.cyritro.sweetblue.R.string.sb_ok),
                context.getResources().getString(context.getResources().getIdentifier("sb_ok", "string", context.getPackageName())));
    }
}
