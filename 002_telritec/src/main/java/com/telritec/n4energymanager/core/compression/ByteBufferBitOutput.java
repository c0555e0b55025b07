package com.telritec.n4energymanager.core.compression;

import java.nio.ByteBuffer;

/**
 * BitOutput over a growing ByteBuffer: bits are written most-significant first.
 */
public class ByteBufferBitOutput implements BitOutput {

    private static final int INITIAL_CAPACITY = 4096;

    private ByteBuffer buffer = ByteBuffer.allocate(INITIAL_CAPACITY);
    private int current = 0;
    private int bitsLeft = Byte.SIZE;

    @Override
    public void writeBit(boolean bit) {
        if (bit) {
            current |= 1 << (bitsLeft - 1);
        }
        if (--bitsLeft == 0) {
            putCurrentByte();
        }
    }

    /** Writes the low numberOfBits bits of value, the highest of them first. */
    @Override
    public void writeBits(long value, int numberOfBits) {
        for (int i = numberOfBits - 1; i >= 0; i--) {
            writeBit(((value >>> i) & 1L) == 1L);
        }
    }

    /** Writes out a partly filled last byte, padded with zeros. */
    @Override
    public void flush() {
        if (bitsLeft != Byte.SIZE) {
            putCurrentByte();
        }
    }

    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    private void putCurrentByte() {
        if (!buffer.hasRemaining()) {
            ByteBuffer larger = ByteBuffer.allocate(buffer.capacity() * 2);
            buffer.flip();
            larger.put(buffer);
            buffer = larger;
        }
        buffer.put((byte) current);
        current = 0;
        bitsLeft = Byte.SIZE;
    }
}
