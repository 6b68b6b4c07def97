/*
 * Tests the util helpers under Robolectric: the XOR coder, the native coders' key and index
 * handling, the file logger's append, tail read and rotation, and the email and unit formatters.
 */
package me.zallefen.go.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import me.zallefen.go.common.BaseCoreJni;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void xorCodingRoundTripsWithKeyOne() {
        byte[] encoded = XorCipher.xorEncode("{\"uid\":\"u1\"}");
        // The encoded bytes must differ from the input text, and xorDecode must restore the
        // original string.
        assertNotEquals("{\"uid\":\"u1\"}", new String(encoded));
        assertEquals("{\"uid\":\"u1\"}", XorCipher.xorDecode(encoded));
    }

    @Test
    public void nativeCodingRoundTripsPerKeyAndRefusesUnknownIndex() {
        byte[] data = "{\"error\":0}".getBytes();
        // Index 1 round-trips with the same key. A different key yields wrong bytes rather than an
        // error. Index 0 and index 2 yield null, and gkyd(2) yields null as well.
        byte[] encoded = BaseCoreJni.ged2(1, data, "1700".getBytes());
        assertFalse(Arrays.equals(data, encoded));
        assertArrayEquals(data, BaseCoreJni.gdd2(1, encoded, "1700".getBytes()));
        assertFalse(Arrays.equals(data, BaseCoreJni.gdd2(1, encoded, "1701".getBytes())));
        assertNull(BaseCoreJni.ged2(0, data, "1700".getBytes()));
        assertNull(BaseCoreJni.gdd2(2, encoded, "1700".getBytes()));
        assertNull(BaseCoreJni.gkyd(2));
    }

    @Test
    public void fileLoggerAppendsRotatesAtOneMibAndReadsTail() {
        Context context = RuntimeEnvironment.getApplication();
        // handleMessage is called directly instead of posting, so every write finishes before the
        // next assertion. Deleting the file first fixes the starting size at zero.
        FileLogger.FileLogHandler handler = new FileLogger.FileLogHandler(Looper.getMainLooper(),
                FileLogger.getLogDir(context), FileLogger.getLogFileName(), FileLogger.maxLogSize);
        new File(FileLogger.getLogDir(context), FileLogger.getLogFileName()).delete();
        handler.handleMessage(Message.obtain(handler, 0, "a\n"));
        handler.handleMessage(Message.obtain(handler, 0, "b\n"));
        // readTail(n) returns the last n bytes: the file holds 4 bytes, so 100 returns all of them
        // and 2 returns "b\n".
        assertEquals("a\nb\n", new String(FileLogger.readTail(context, 100)));
        assertEquals("b\n", new String(FileLogger.readTail(context, 2)));

        // After 4 bytes plus maxLogSize - 5 of filler, the file holds maxLogSize - 1 bytes, so "c"
        // is still appended. The file then holds maxLogSize bytes, so "d\n" opens a new file
        // holding only itself.
        char[] fill = new char[FileLogger.maxLogSize - 5];
        Arrays.fill(fill, 'x');
        handler.handleMessage(Message.obtain(handler, 0, new String(fill)));
        handler.handleMessage(Message.obtain(handler, 0, "c"));   // 1 byte under 1 MiB: appended
        assertEquals("xc", new String(FileLogger.readTail(context, 2)));
        handler.handleMessage(Message.obtain(handler, 0, "d\n")); // at 1 MiB: a new file
        assertEquals("d\n", new String(FileLogger.readTail(context, 100)));
    }

    @Test
    public void formatUtilChecksEmailsAndNamesUnits() {
        // Dots, a plus tag, a hyphenated domain and a multi-part domain are accepted. Null, a
        // domain without a dot, an empty local part and a trailing space are rejected.
        assertTrue(FormatUtil.isValidEmail("me_1@mail.co.uk"));
        assertTrue(FormatUtil.isValidEmail("first.last+tag@my-mail.com"));
        for (String bad : new String[] {null, "me@mail", "@mail.com", "me@mail.com "}) {
            assertFalse(bad, FormatUtil.isValidEmail(bad));
        }
        // formatBytes shows raw bytes below 1024 and otherwise moves up one unit per factor of
        // 1024, with two decimals.
        assertEquals("1023 Byte", FormatUtil.formatBytes(1023));
        assertEquals("1.00 KB", FormatUtil.formatBytes(1024));
        assertEquals("1.00 MB", FormatUtil.formatBytes(1 << 20));
        assertEquals("1.00 GB", FormatUtil.formatBytes(1 << 30));
        // formatBitrate's thresholds are one eighth of formatBytes's: 128 × 8 = 1024 gives "1.00
        // Kb/s", while 127 stays in "Byte/s".
        assertEquals("127 Byte/s", FormatUtil.formatBitrate(127));
        assertEquals("1.00 Kb/s", FormatUtil.formatBitrate(128));
        assertEquals("1.00 Mb/s", FormatUtil.formatBitrate(1 << 17));
        assertEquals("1.00 Gb/s", FormatUtil.formatBitrate(1 << 27));
    }
}
