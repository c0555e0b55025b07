/*
 * Checks the aggregators on small hand-built UTC series starting at START. It covers bucket sums
 * and averages with filled empty buckets, spikes above the tolerance, delta aggregation across a
 * meter rollover, integrity counts and Monday-based weeks. It also covers the leading and trailing
 * flags, samples too close to give an input interval, scaling down, merging overlapping results
 * and JSON output. The helpers build a quarter-hour TimeSeries or a closed hourly result, read
 * back through values.
 */
package com.telritec.energyvision.aggregator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

class AggregatorTest {

    private static final long HOUR = 3_600_000L;
    /**
     * Midnight UTC on a Monday; the week test relies on START itself being a week start.
     */
    private static final long START = ZonedDateTime.of(2024, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
    private static final Interval HOURLY = new Interval(1, ChronoUnit.HOURS);
    private static final ZonedInterval UTC_HOURLY = new ZonedInterval(HOURLY, ZoneOffset.UTC);
    /**
     * Merge function that treats a missing side as 0, so a bucket covered by only one series keeps
     * that series' value.
     */
    private static final BiFunction<Float, Float, Float> SUM = (x, y) -> (x == null ? 0 : x) + (y == null ? 0 : y);

    /** Quarter-hour samples from 01:00 to 02:45 (both hours of data in the middle of a four-hour window). */
    private static TimeSeries quarterHours(double... values) {
        TimeSeries series = new TimeSeries(0, 0.5);
        for (int i = 0; i < values.length; i++) {
            // 900,000 ms is 15 minutes: sample i lands at START + 1 h + i × 15 min, so eight
            // values fill hours 1 and 2.
            series.add(START + HOUR + i * 900_000L, values[i]);
        }
        series.close();
        return series;
    }

    /** Hourly buckets from start, each with one sample (and one expected for an integrity series). */
    private static AggregatorResult hourly(AggregatorResult series, double... values) {
        for (double value : values) {
            // IntegritySeries is an AggregatorResult, so it is checked first to reach its
            // three-argument add.
            if (series instanceof IntegritySeries) {
                ((IntegritySeries) series).add(value, 1, 1);
            } else {
                series.add(value, 1);
            }
        }
        series.close();
        return series;
    }

    private static double[] values(TimeSeries result) {
        double[] v = new double[result.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = result.getValue(i);
        }
        return v;
    }

    @Test
    void sumAndAverageFillLeadingAndTrailingBuckets() {
        TimeSeries series = quarterHours(1, 2, 3, 4, 5, 6, 7, 8);
        AggregatorResult sum = SumAggregator.from(series, START, START + 4 * HOUR, HOURLY, Double.MAX_VALUE, true, true, 0.5, 0);
        // Hour 1 holds 1+2+3+4 = 10 and hour 2 holds 5+6+7+8 = 26; hours 0 and 3 have no samples
        // and are filled with 0 since both flags are true.
        assertArrayEquals(new double[]{0, 10, 26, 0}, values(sum), 1e-6);
        assertEquals(START + 3 * HOUR, sum.getTimestamp(3));

        AggregatorResult avg = AvgAggregator.from(series, START, START + 4 * HOUR, HOURLY, Double.MAX_VALUE, true, true, 0.5, 0);
        // The same buckets averaged: 10 / 4 = 2.5 and 26 / 4 = 6.5.
        assertArrayEquals(new double[]{0, 2.5, 6.5, 0}, values(avg), 1e-6);
    }

    @Test
    void spikeAboveToleranceIsLeftOut() {
        TimeSeries series = quarterHours(1, 2, 5000, 4, 5, 6, 7, 8);
        AggregatorResult sum = SumAggregator.from(series, START, START + 4 * HOUR, HOURLY, 100, true, true, 0.5, 0);
        // With a tolerance of 100 the 5000 is dropped: hour 1 = 1 + 2 + 4 = 7, and the average
        // divides by the three kept samples as 7 / 3.
        assertArrayEquals(new double[]{0, 7, 26, 0}, values(sum), 1e-6);
        AggregatorResult avg = AvgAggregator.from(series, START, START + 4 * HOUR, HOURLY, 100, true, true, 0.5, 0);
        assertEquals(7 / 3.0, avg.getValue(1), 1e-6);
    }

    @Test
    void deltaAggregatorsCompensateMeterRollover() {
        // a meter rolling over at 1000, read every quarter hour; 985 was the last reading before the window
        TimeSeries series = quarterHours(990, 995, 5, 10, 20, 30, 40, 50);
        AggregatorResult deltaSum = DeltaSumAggregator.from(series, START, START + 4 * HOUR, HOURLY, 1000, 500, true, true, 985, 0.5, 0);
        // Deltas from 985 are 5, 5, then 1000 − 995 + 5 = 10 across the rollover, then 5, summing
        // to 25 in hour 1; hour 2 is four steps of 10 = 40. Averages are 25 / 4 and 40 / 4.
        assertArrayEquals(new double[]{0, 25, 40, 0}, values(deltaSum), 1e-6);

        AggregatorResult deltaAvg = DeltaAvgAggregator.from(series, START, START + 4 * HOUR, HOURLY, 1000, 500, true, true, 985, 0.5, 0);
        assertArrayEquals(new double[]{0, 6.25, 10, 0}, values(deltaAvg), 1e-6);

        // a jump above the tolerance counts as no consumption in average mode too
        TimeSeries jump = quarterHours(990, 995, 1000, 1005, 1010, 1015, 1020, 1025 + 900);
        AggregatorResult jumped = DeltaAvgAggregator.from(jump, START, START + 4 * HOUR, HOURLY, 100000, 500, true, true, 985, 0.5, 0);
        // Hour 2 deltas are 5, 5, 5 and 1925 − 1020 = 905, which is above the tolerance and counts
        // as 0; the average still divides by four, giving 15 / 4 = 3.75.
        assertEquals(3.75, jumped.getValue(2), 1e-6);
    }

    @Test
    void integrityCountsMissingSamples() {
        TimeSeries series = new TimeSeries(0, 0.5);
        for (int i = 0; i < 8; i++) {
            if (i != 5) {
                // Skipping i = 5 removes the 01:15 sample: hour 0 keeps 4 of 4 (integrity 1.0),
                // hour 1 keeps 3 of 4 (0.75), and overall 7 of 8 remain.
                series.add(START + i * 900_000L, 1);
            }
        }
        series.close();
        AggregatorResult result = SumAggregator.from(series, START, START + 2 * HOUR, HOURLY, Double.MAX_VALUE, true, true, 0.5, 0);
        IntegritySeries integrity = assertInstanceOf(IntegritySeries.class, result);
        assertEquals(1.0, integrity.getIntegrity(0), 1e-9);
        assertEquals(0.75, integrity.getIntegrity(1), 1e-9);
        assertEquals(7 / 8.0, integrity.getOverallIntegrity(), 1e-9);
    }

    @Test
    void weekBucketsStartOnMonday() {
        // A static field read by Interval, so it is set before the weekly interval is built.
        Interval.START_OF_WEEK = DayOfWeek.MONDAY;
        ZonedInterval weekly = new ZonedInterval(1, ChronoUnit.WEEKS, ZoneOffset.UTC);
        long wednesday = START + 2 * 24 * HOUR;
        long sunday = START + 6 * 24 * HOUR;
        long nextMonday = START + 7 * 24 * HOUR;
        // Wednesday truncates back to Monday START, and its next bucket starts on the following
        // Monday.
        assertEquals(START, weekly.truncate(wednesday));
        assertEquals(nextMonday, weekly.next(wednesday));

        TimeSeries series = new TimeSeries(0, 0.5);
        series.add(wednesday, 1);
        series.add(sunday, 2);
        series.add(nextMonday, 4);
        series.close();
        SumAggregator agg = new SumAggregator(START, START + 14 * 24 * HOUR, weekly, true, true, 0.5, 0);
        for (int i = 0; i < series.size(); i++) {
            agg.addValue(series.getTimestamp(i), (Number) series.getValue(i));
        }
        AggregatorResult result = agg.close();
        // Wednesday's 1 and Sunday's 2 fall in the first week (3); the next Monday's 4 opens the
        // second.
        assertArrayEquals(new double[]{3, 4}, values(result), 1e-6);
    }

    @Test
    void averageKeepsLeadingAndTrailingFlagsApart() {
        TimeSeries series = quarterHours(1, 2, 3, 4, 5, 6, 7, 8);
        AggregatorResult avg = AvgAggregator.from(series, START, START + 4 * HOUR, HOURLY, 100, true, false, 0.5, 0);
        // Trailing off drops the empty last bucket, leaving three; in the next call, leading off
        // drops the empty first bucket instead.
        assertArrayEquals(new double[]{0, 2.5, 6.5}, values(avg), 1e-6);
        avg = AvgAggregator.from(series, START, START + 4 * HOUR, UTC_HOURLY, 100, false, true, 0.5, 0);
        assertArrayEquals(new double[]{2.5, 6.5, 0}, values(avg), 1e-6);
    }

    @Test
    void samplesWithinOneSecondGiveNoInputInterval() {
        TimeSeries series = new TimeSeries(0, 0.5);
        for (int i = 0; i < 8; i++) {
            series.add(START + HOUR + i * 100L, 1);
        }
        series.close();
        // All eight samples lie within 700 ms, so no input interval can be derived, yet the sum
        // still puts all 8 into hour 1.
        assertThrows(DataIntegrityException.class, series::getInputInterval);
        AggregatorResult sum = SumAggregator.from(series, START, START + 2 * HOUR, HOURLY, Double.MAX_VALUE, true, true, 0.5, 0);
        assertArrayEquals(new double[]{0, 8}, values(sum), 1e-6);
    }

    @Test
    void scaledDownResultKeepsItsCounts() {
        AggregatorResult sum = SumAggregator.from(quarterHours(1, 2, 3, 4), START, START + 2 * HOUR, HOURLY, Double.MAX_VALUE, true, true, 0.5, 0);
        AggregatorResult quarters = sum.scaleDown(HOURLY, new Interval(30, ChronoUnit.MINUTES), 1).map(x -> x);
        // Each hourly value is copied, not split, into both half-hour buckets: [0, 10] becomes [0,
        // 0, 10, 10].
        assertArrayEquals(new double[]{0, 0, 10, 10}, values(quarters), 1e-6);
    }

    @Test
    void overlappingSeriesMergeBucketByBucket() {
        // First covers hours 0–2 with 1, 2, 3 and second covers hours 1–3 with 10, 20, 30, giving
        // 1, 2+10, 3+20, 30 in either merge order.
        double[] sum = {1, 12, 23, 30};
        AggregatorResult first = hourly(new AggregatorResult(UTC_HOURLY, START, 0, 0.5), 1, 2, 3);
        AggregatorResult second = hourly(new AggregatorResult(UTC_HOURLY, START + HOUR, 0, 0.5), 10, 20, 30);
        assertArrayEquals(sum, values(first.plus(second)), 1e-6);
        assertArrayEquals(sum, values(second.plus(first)), 1e-6);

        IntegritySeries firstIntegrity = (IntegritySeries) hourly(new IntegritySeries(UTC_HOURLY, START, 0, 0.5), 1, 2, 3);
        IntegritySeries secondIntegrity = (IntegritySeries) hourly(new IntegritySeries(UTC_HOURLY, START + HOUR, 0, 0.5), 10, 20, 30);
        assertArrayEquals(sum, values(firstIntegrity.merge(secondIntegrity, SUM)), 1e-6);
        assertArrayEquals(sum, values(secondIntegrity.merge(firstIntegrity, SUM)), 1e-6);
    }

    @Test
    void jsonArrayQuotesItsKeys() {
        assertEquals("[{\"ts\":" + (START + HOUR) + ",\"v\":1.0}]", quarterHours(1).toJSONArray());
        IntegritySeries integrity = (IntegritySeries) hourly(new IntegritySeries(UTC_HOURLY, START, 0, 0.5), 2);
        // An integrity series adds "i", here 1.0 since the one expected sample arrived.
        assertEquals("[{\"ts\":" + START + ",\"v\":2.0,\"i\":1.0}]", integrity.toJSONArray());
    }
}
