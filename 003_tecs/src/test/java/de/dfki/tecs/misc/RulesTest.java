/*
 * Unit checks for four helpers: RingBuffer's wrap-around and full-buffer behavior, EventFrame's
 * size and read/write-order checks, ReconnectSettings' countdown of attempts, and IntervalHelper's
 * once-per-interval rule.
 */
package de.dfki.tecs.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** RingBuffer, EventFrame, ReconnectSettings and IntervalHelper. */
public class RulesTest {

    @Test
    public void ringBufferWrapsAroundAndStopsWhenFull() {
        RingBuffer ring = new RingBuffer(8);
        // Capacity 8. Writing 6 then reading 4 leaves 2 bytes (5, 6) and 6 free.
        assertEquals(6, ring.write(new byte[]{1, 2, 3, 4, 5, 6}, 6));
        assertEquals(4, ring.read(new byte[4], 4));
        // the next six bytes wrap past the end of the buffer
        assertEquals(6, ring.write(new byte[]{0, 0, 0, 7, 8, 9, 10}, 6));
        assertEquals(0, ring.getFree());
        assertEquals(0, ring.write(new byte[]{11}, 1));

        byte[] out = new byte[3];
        assertEquals(3, ring.read(out, 3));
        // Reads 5, 6 and the first 0, leaving 0,0,7,8,9.
        assertArrayEquals(new byte[]{5, 6, 0}, out);
        // The next four bytes 0,0,7,8 read big-endian give 0x0708.
        assertEquals(0x0708, ring.readI32());
        // Only the byte 9 is left, so a 3-byte read returns 1.
        assertEquals(1, ring.read(out, 3));
        assertEquals(9, out[0]);
    }

    @Test
    public void eventFrameRejectsMisuse() {
        EventFrame frame = new EventFrame();
        try {
            // 7 is below the minimum of 8 bytes, per the fail message.
            frame.setSize(7);
            fail("a frame holds at least the header length and one int");
        } catch (RuntimeException expected) {
        }
        frame.setSize(8);
        frame.write(new byte[]{0, 0, 0, 3}, 4);
        try {
            // The frame holds 4 of its 8 bytes, so reading is refused.
            frame.read(new byte[1], 1);
            fail("read before the frame is finished");
        } catch (RuntimeException expected) {
        }
        try {
            // Only 4 bytes of room are left, so 5 is too many.
            frame.write(new byte[5], 5);
            fail("wrote beyond the frame size");
        } catch (RuntimeException expected) {
        }
        frame.write(new byte[4], 4);
        // The first int written, 3, is read back, leaving the 4 zero bytes.
        assertEquals(3, frame.readI32());
        assertEquals(4, frame.getAvailable());
        try {
            frame.read(new byte[5], 5);
            fail("read beyond the frame");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void reconnectSettingsCountDownUntilResetAndInfiniteNever() {
        // Allows two attempts. The second argument is not checked here.
        ReconnectSettings two = new ReconnectSettings(2, 10);
        assertTrue(two.shouldReconnect());
        assertTrue(two.shouldReconnect());
        assertFalse(two.shouldReconnect());
        two.reset();
        // reset() restores the full count of attempts.
        assertTrue(two.shouldReconnect());

        // The default constructor keeps allowing reconnects, at least through 100 checks.
        ReconnectSettings infinite = new ReconnectSettings();
        for (int i = 0; i < 100; i++) {
            assertTrue(infinite.shouldReconnect());
        }
    }

    @Test
    public void intervalHelperExecutesOncePerIntervalAndNeverWhenNegative() {
        IntervalHelper ih = new IntervalHelper(60_000);
        // The first call runs at once. The second comes within the same minute and is refused.
        assertTrue(ih.shouldExecute());
        assertFalse(ih.shouldExecute());
        // A negative interval never executes, not even the first time.
        assertFalse(new IntervalHelper(-1).shouldExecute());
    }
}
