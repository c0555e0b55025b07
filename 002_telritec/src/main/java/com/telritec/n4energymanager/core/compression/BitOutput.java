/*
 * Sequential writer of single bits and fixed-width bit fields, with flush to finish the output.
 */
package com.telritec.n4energymanager.core.compression;

public interface BitOutput {

    void writeBit(boolean bit);

    void writeBits(long value, int numberOfBits);

    void flush();

}
