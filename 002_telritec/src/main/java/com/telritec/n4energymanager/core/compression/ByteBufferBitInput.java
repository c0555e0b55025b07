package com.telritec.n4energymanager.core.compression;

/**
 * BitInput over a byte array written by ByteBufferBitOutput: bits are read most-significant first.
 */
public class ByteBufferBitInput implements BitInput {

    private final byte[] bytes;
    private int position = 0;
    private int bitsLeft = Byte.SIZE;

    public ByteBufferBitInput(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean readBit() {
        if (position >= bytes.length) {
            throw new IndexOutOfBoundsException("No bits left to read");
        }
        boolean bit = ((bytes[position] >> (bitsLeft - 1)) & 1) == 1;
        if (--bitsLeft == 0) {
            position++;
            bitsLeft = Byte.SIZE;
        }
        return bit;
    }

    /** Reads the next bits (up to 64) as an unsigned value. */
    @Override
    public long getLong(int bits) {
        long value = 0;
        for (int i = 0; i < bits; i++) {
            value = (value << 1) | (readBit() ? 1L : 0L);
        }
        return value;
    }
}
