/*
 * A fixed-capacity circular byte queue. write appends at endIndex and read takes from beginIndex,
 * and each index wraps to 0 at the capacity. Both methods move only as many bytes as fit or exist
 * and return that count, so callers must handle short transfers. No member is synchronized.
 */
package de.dfki.tecs.misc;

public class RingBuffer {

    private final byte[] buffer;
    private int beginIndex;
    private int endIndex;
    /**
     * Needed because beginIndex equals endIndex both when the buffer is empty and when it is full.
     */
    private int available;

    public RingBuffer(int capacity) {
        buffer = new byte[capacity];
        reset();
    }

    public int getAvailable() {
        return this.available;
    }

    public int getCapacity() {
        return this.buffer.length;
    }

    public int getFree() {
        return getCapacity() - getAvailable();
    }

    public final void reset() {
        available = 0;
        endIndex = 0;
        beginIndex = 0;
    }

    /**
     * Copies at most getFree bytes from the start of data. For example, with capacity 8, endIndex
     * 6 and 5 bytes free, writing 4 puts 2 bytes at 6..7 and 2 at 0..1, leaving endIndex at 2.
     */
    public int write(byte[] data, int bytes) {
        if (bytes == 0) {
            return 0;
        }

        final int btw = Math.min(bytes, getFree());

        if (btw <= getCapacity() - endIndex) {
            System.arraycopy(data, 0, buffer, endIndex, btw);
            endIndex += btw;
            // A write that ends exactly at the array end wraps the index to 0 so the next write
            // starts at the front.
            if (endIndex == getCapacity()) {
                endIndex = 0;
            }
        } else {
            final int size1 = getCapacity() - endIndex;
            System.arraycopy(data, 0, buffer, endIndex, size1);
            final int size2 = btw - size1;
            System.arraycopy(data, size1, buffer, 0, size2);
            endIndex = size2;
        }

        available += btw;
        return btw;
    }

    /**
     * The mirror of write: it takes at most getAvailable bytes, splitting the copy in two when the
     * data wraps past the array end.
     */
    public int read(byte[] data, int bytes) {
        if (bytes == 0) {
            return 0;
        }

        final int btr = Math.min(bytes, getAvailable());

        if (btr <= getCapacity() - beginIndex) {
            System.arraycopy(buffer, beginIndex, data, 0, btr);
            beginIndex += btr;
            if (beginIndex == getCapacity()) {
                beginIndex = 0;
            }
        } else {
            final int size1 = getCapacity() - beginIndex;
            System.arraycopy(buffer, beginIndex, data, 0, size1);
            final int size2 = btr - size1;
            System.arraycopy(buffer, 0, data, size1, size2);
            beginIndex = size2;
        }

        available -= btr;
        return btr;
    }

    /**
     * Decodes the next four bytes big-endian, the same way as EventFrame.readI32.
     */
    public int readI32() {
        byte[] result = new byte[Integer.BYTES];
        read(result, result.length);

        return ((result[0] & 0xFF) << 24)
                + ((result[1] & 0xFF) << 16)
                + ((result[2] & 0xFF) << 8)
                + ((result[3] & 0xFF));
    }
}
