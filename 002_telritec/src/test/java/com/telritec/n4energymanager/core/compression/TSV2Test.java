/*
 * Round-trips a month of samples through TSV2. Samples are appended to an encoder made for a year
 * and month, and the encoder is closed. Its bytes are decoded into a TimeSeries whose timestamps
 * must match exactly and whose values must match at float precision. A second case checks that a
 * closed month with no samples decodes to an empty series.
 */
package com.telritec.n4energymanager.core.compression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telritec.energyvision.aggregator.TimeSeries;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Random;

import org.junit.jupiter.api.Test;

class TSV2Test {

    @Test
    void monthOfIrregularSamplesRoundTrips() throws Exception {
        long start = ZonedDateTime.of(2024, 3, 1, 0, 7, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
        Random random = new Random(42);
        TSV2 tsv = TSV2.make(2024, 3);
        long[] times = new long[2000];
        double[] values = new double[times.length];
        long t = start;
        double v = 1000.25;
        for (int i = 0; i < times.length; i++) {
            // mostly quarter-hourly, with jitter, repeats and long gaps
            t += (i % 500 == 0) ? 86_400_000L + 13_000L : 900_000L + (random.nextInt(5) - 2) * 1000L * (i % 3);
            // Every fourth value repeats the previous one; the others rise by 0 to 10 in steps of
            // 0.01.
            v += (i % 4 == 0) ? 0 : Math.round(random.nextDouble() * 1000) / 100.0;
            times[i] = t;
            values[i] = v;
            tsv.append(t, v);
        }
        tsv.close();

        TimeSeries decoded = TSV2.decompress(tsv.getBytes(), 0, 0.5);
        assertEquals(times.length, decoded.size());
        for (int i = 0; i < times.length; i++) {
            assertEquals(times[i], decoded.getTimestamp(i), "timestamp " + i);
            assertEquals((float) values[i], decoded.getValue(i), 1e-9, "value " + i);
        }
    }

    @Test
    void emptyMonthDecodesToEmptySeries() throws Exception {
        TSV2 tsv = TSV2.make(2024, 2);
        tsv.close();
        assertEquals(0, TSV2.decompress(tsv.getBytes(), 0, 0.5).size());
    }
}
