/*
 * Collects one frame of known size and then hands it out. setSize allocates the frame, write
 * appends bytes until it is full, and only a finished frame can be read, in order, through read
 * and readI32. Separate write and read cursors give getMissing, the bytes still to write, and
 * getAvailable, the bytes still to read.
 */
package de.dfki.tecs.misc;

public class EventFrame {

    private int size;
    private int write;
    private int read;
    private byte[] data;

    public EventFrame() {
        reset();
    }

    /**
     * After reset the size is 0, so isFinished is true with no data, and any read of one or more
     * bytes throws because nothing is available.
     */
    public final void reset() {
        size = 0;
        write = 0;
        read = 0;
        data = null;
    }

    public void setSize(int size) {

        // The frame must hold at least two ints, 8 bytes; for example, a size of 7 throws.
        if (size < Integer.BYTES * 2) {
            throw new RuntimeException("Illegal Frame Size " + size);
        }

        this.size = size;
        this.read = 0;
        this.write = 0;
        this.data = new byte[size];
    }

    public int getSize() {
        return this.size;
    }

    public int getMissing() {
        return this.size - this.write;
    }

    public int getAvailable() {
        return this.size - this.read;
    }

    public boolean isFinished() {
        return getMissing() == 0;
    }

    /**
     * Copies from the start of the given array at the write cursor; a write larger than getMissing
     * throws and copies nothing.
     */
    public void write(byte[] data, int bytes) {
        if (bytes == 0) {
            return;
        }

        if (getMissing() >= bytes) {
            System.arraycopy(data, 0, this.data, this.write, bytes);
            this.write += bytes;
        } else {
            throw new RuntimeException("Frame Size exceeded " + getMissing() + " " + getAvailable() +" "+ getSize());
        }
    }

    public void read(byte[] data, int bytes) {
        if (bytes == 0) {
            return;
        }

        if (!this.isFinished()) {
            throw new RuntimeException("You can only read when completely written!");
        }

        if (getAvailable() >= bytes) {
            System.arraycopy(this.data, this.read, data, 0, bytes);
            this.read += bytes;
        } else {
            throw new RuntimeException("Frame has not enough data to read " + bytes + "b");
        }

    }

    /**
     * Decodes four bytes big-endian: 0x00 0x00 0x01 0x02 gives 258.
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
