/*
 * Encodes one calendar month of timestamp and value samples into a bit stream and decodes such a
 * stream back into a TimeSeries. The stream holds the 16-bit version written by TSV and the month
 * start as 64-bit UTC epoch seconds. The first sample follows as a 30-bit offset from that start
 * plus its raw 64-bit double. Each later sample adds a prefix-coded delta-of-delta of seconds and
 * an XOR-coded value. append is called per sample before close writes the end marker, and
 * decompress keeps the same running state as append while reading until that marker.
 */
package com.telritec.n4energymanager.core.compression;

import com.telritec.energyvision.aggregator.TimeSeries;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.logging.Logger;

/**
 * Gorilla-style compression of one month of time series data: timestamps are stored as
 * delta-of-deltas and values as XORs against the previous value.
 */
public final class TSV2 extends TSV {

    private static final int VERSION_NUMBER = 8090;

    /**
     * Month start in UTC epoch seconds; the first sample's offset is measured from it.
     */
    private long BLOCK_HEADER_START_TIME;
    private final int month;
    private final int year;

    private long previousTimeStamp = 0;
    private long previousTimeStampDelta = 0;
    private double previousValue = 0.0;

    /**
     * Starting at 64 forces the first changed value to write a full header, because no real count
     * can equal 64: the leading count is capped at 31 and the trailing count of a nonzero XOR is
     * at most 63.
     */
    private int previousNoOfLeadingValueZeros = 64;
    private int previousNoOfTrailingValueZeros = 64;

    /**
     * Width of the first sample's offset; the all-ones value 2^30 - 1 = 1073741823 is read by
     * decompress as an empty block.
     */
    private final static int DELTA_HEADER_BITS = 30;
    /**
     * 32 ones; after a 1111 prefix, decompress takes this as the end of the stream.
     */
    private final static long FINISH_DOD = 0xFFFFFFFFL;


    private static final Logger LOGGER = Logger.getLogger("n4em.db.compression");


    private TSV2(int year, int month) {
        this.month = month;
        this.year = year;
        LocalDateTime startDate = LocalDateTime.of(year, month, 1, 0, 0);
        BLOCK_HEADER_START_TIME = startDate.toEpochSecond(ZoneOffset.UTC);
        store.writeBits(BLOCK_HEADER_START_TIME, 64);
    }

    public static TSV2 make(int year, int month) {
        return new TSV2(year, month);
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    /**
     * True until the first append, which takes the header path instead of the delta-of-delta path.
     */
    private volatile boolean firstRecord = true;

    /**
     * Repeated calls do nothing. The 1111 prefix and 32 ones are read by decompress as the 32-bit
     * dod case holding FINISH_DOD. With no samples appended, these same ones fill the 30-bit
     * first-offset field and give the empty marker.
     */
    @Override
    public void close() {
        if (isClosed) {
            return;
        }

        store.writeBits(0x0F, 4); // 1111
        store.writeBits(-1L, 32); // 32 consecutive ones mark the end
        store.flush();

        isClosed = true;
    }

    // Integer compression is a very specific solution that only works for the currently defined ranges, refactor with care
    public void append(long timestampMS, double value) {
        // Milliseconds are truncated to whole seconds, so 1500 ms is stored as 1 s and decoded as
        // 1000 ms.
        long timestampSec = (timestampMS / 1000);
        if (firstRecord) {
            // The first sample's offset also becomes the previous delta, so the second sample's
            // dod is measured against it; decompress does the same.
            long delta = timestampSec - BLOCK_HEADER_START_TIME;
            previousTimeStampDelta = delta;
            previousTimeStamp = timestampSec;
            previousValue = value;
            store.writeBits(delta, DELTA_HEADER_BITS);
            store.writeBits(Double.doubleToLongBits(value), 64);
            firstRecord = false;
        } else {
            long delta = timestampSec - previousTimeStamp;
            // Worked example: first sample at offset 60 gives previous delta 60. A sample at 120
            // has delta 60 and dod 0, while one at 181 then has delta 61 and dod 1.
            long dod = delta - previousTimeStampDelta;

            previousTimeStampDelta = delta;
            previousTimeStamp = timestampSec;
            // Prefix code: 0 for an unchanged delta, 10 plus 7 bits for -63..64, 110 plus 9 bits
            // for -255..256, 1110 plus 12 bits for -2047..2048, and 1111 plus 32 bits otherwise.
            if (dod == 0) {
                store.writeBit(false);
            } else if (-63 <= dod && dod <= 64) {
                store.writeBits(0b10, 2); // 10
                store.writeBits(dod, 7);
            } else if (-255 <= dod && dod <= 256) {
                store.writeBits(0b110, 3); // 110
                store.writeBits(dod, 9);
            } else if (-2047 <= dod && dod <= 2048) {
                store.writeBits(0b1110, 4); // 1110
                store.writeBits(dod, 12);
            } else {
                store.writeBits(0b1111, 4); // 1111
                store.writeBits(dod, 32);
            }
            // Raw bit patterns are XORed, so a repeated value costs one 0 bit; otherwise only the
            // middle bits between the leading and trailing zeros are stored.
            long xorOfValues = Double.doubleToRawLongBits(value) ^ Double.doubleToRawLongBits(previousValue);
            if (xorOfValues == 0) {
                store.writeBit(false);
            } else {
                store.writeBit(true);

                int numberOfLeadingZeros = Long.numberOfLeadingZeros(xorOfValues);
                int numberOfTrailingZeros = Long.numberOfTrailingZeros(xorOfValues);

                // Capped at 31 because the count is written in 5 bits; the stored window then
                // includes a few zero bits, which still XOR back correctly.
                if (numberOfLeadingZeros >= 32) {
                    numberOfLeadingZeros = 31;
                }

                // When both counts match the previous window, a 0 control bit and the middle bits
                // follow. Otherwise the encoder writes a 1, 5 bits of leading zeros, 6 bits of
                // length and the middle bits, and the new window is kept. Example: 12 leading and
                // 40 trailing zeros give length 12.
                if (numberOfLeadingZeros == previousNoOfLeadingValueZeros &&
                        numberOfTrailingZeros == previousNoOfTrailingValueZeros) {
                    store.writeBit(false);
                    int lenOfXorValues = 64 - previousNoOfLeadingValueZeros - previousNoOfTrailingValueZeros;
                    store.writeBits(xorOfValues >>> numberOfTrailingZeros, lenOfXorValues);
                } else {
                    store.writeBit(true);
                    store.writeBits(numberOfLeadingZeros, 5);

                    int lenOfXorValues = 64 - numberOfLeadingZeros - numberOfTrailingZeros;
                    store.writeBits(lenOfXorValues, 6);
                    store.writeBits(xorOfValues >>> numberOfTrailingZeros, lenOfXorValues);

                    previousNoOfLeadingValueZeros = numberOfLeadingZeros;
                    previousNoOfTrailingValueZeros = numberOfTrailingZeros;
                }
            }
            previousValue = value;
        }
    }

    @Override
    protected int getVersion() {
        return TSV2.VERSION_NUMBER;
    }


    // Integer extraction is a very specific solution that only works for the currently defined ranges, refactor with care
    public static TimeSeries decompress(byte[] monthChunk, int integrityTolerance, double integrityThreshold)
            throws Exception {
        // The reader's window starts at zero, but a stream from append sets it with a 1 control
        // bit on the first changed value before any reuse.
        byte previousNoOfValueLeadingZeros = 0;
        int previousNoOfValueTrailingZeros = 0;

        ByteBufferBitInput monthStream = new ByteBufferBitInput(monthChunk);

        // Any other version skips to the exception at the end instead of returning a TimeSeries.
        long firstShort = monthStream.getLong(16); // Version
        if (firstShort == VERSION_NUMBER) {
            long BLOCK_HEADER_START_TIME = monthStream.getLong(64);

            TimeSeries result = new TimeSeries(integrityTolerance, integrityThreshold);

            // Read out delta from start if present
            long previousTimeStampDelta = monthStream.getLong(DELTA_HEADER_BITS);

            // An offset of 2^30 - 1 marks a block closed with no samples; the empty result is
            // still closed and returned.
            if (previousTimeStampDelta != 1073741823) {
                long previousTimeStamp = (BLOCK_HEADER_START_TIME + previousTimeStampDelta);

                double previousValue = Double.longBitsToDouble(monthStream.getLong(64));
                result.add((previousTimeStamp * 1000), previousValue);

                while (true) {
                    // A 0 bit means dod 0 and toRead stays 0; otherwise each further 1 bit widens
                    // the field from 7 to 9 to 12 to 32 bits, mirroring append's prefixes.
                    boolean dodPresent = monthStream.readBit();
                    int toRead = 0;
                    if (dodPresent) {
                        if (!monthStream.readBit()) {
                            toRead = 7;
                        } else if (!monthStream.readBit()) {
                            toRead = 9;
                        } else if (!monthStream.readBit()) {
                            toRead = 12;
                        } else {
                            toRead = 32;
                        }
                    }
                    long dod = 0;

                    int dodSize = toRead;
                    if (dodSize != 0) {
                        // Narrow fields are converted from two's complement: with 7 bits, 65
                        // becomes 65 - 128 = -63 while 64 stays 64, matching append's range. A
                        // 32-bit field is made signed by the int cast, so 0xFFFFFFFE gives -2.
                        dod = monthStream.getLong(dodSize);
                        if (dodSize == 32) {
                            if (dod == FINISH_DOD) {
                                break;
                            }
                        } else if (dod > (1 << (dodSize - 1))) {
                            // If MSB is 1, it's a negative number
                            dod -= (1 << dodSize); // Transform to negative
                        }
                        dod = (int) dod;
                    }

                    // Same running state as append: the dod adds to the previous delta, which adds
                    // to the previous timestamp.
                    long newDelta = dod + previousTimeStampDelta;
                    long ts = newDelta + previousTimeStamp;

                    previousTimeStampDelta = newDelta;
                    previousTimeStamp = ts;

                    boolean valueChangedFlag = monthStream.readBit();

                    if (valueChangedFlag) {
                        byte leadingZeros;
                        int trailingZeros;

                        // A 1 means a new window follows as 5 bits of leading zeros and 6 bits of
                        // length; a 0 reuses the previous counts.
                        boolean controlBit = monthStream.readBit();
                        if (controlBit) {
                            // New leading and trailing zeros
                            leadingZeros = (byte) monthStream.getLong(5);
                            byte lenOfXorValuesSig = (byte) monthStream.getLong(6);
                            // A length of 64 does not fit in 6 bits and is read as 0, so 0 is
                            // taken back as 64.
                            if (lenOfXorValuesSig == 0) {
                                lenOfXorValuesSig = 64;
                            }
                            trailingZeros = 64 - lenOfXorValuesSig - leadingZeros;
                        } else {
                            leadingZeros = previousNoOfValueLeadingZeros;
                            trailingZeros = previousNoOfValueTrailingZeros;
                        }

                        // lenOfXorValuesSig = 64 - leadingZeros - trailingZeros
                        int XORLength = 64 - leadingZeros - trailingZeros;
                        long xor = monthStream.getLong(XORLength);
                        // The middle bits are shifted back by the trailing-zero count and XORed
                        // into the previous value's raw bits.
                        previousValue = Double.longBitsToDouble(Double.doubleToRawLongBits(previousValue) ^ (xor << trailingZeros));

                        previousNoOfValueLeadingZeros = leadingZeros;
                        previousNoOfValueTrailingZeros = trailingZeros;
                    }

                    // Unchanged values are still emitted, repeating previousValue at the new
                    // timestamp.
                    result.add((previousTimeStamp * 1000), previousValue);
                }
            } else {
                LOGGER.fine("EMPTY DATA SET PROVIDED");
            }
            result.close();
            return result;
        } else {
            throw new Exception("Incompatible time series VERSION: " + firstShort);
        }
    }
}
