/*
 * Sequential reader of single bits and of fixed-width bit fields returned as a long.
 */
package com.telritec.n4energymanager.core.compression;

public interface BitInput {

    boolean readBit();


    long getLong(int bits);

}
