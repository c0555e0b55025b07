/*
 * Extends the aggregated result with an expected reading count per bucket, so each bucket and the
 * whole series can report how complete its data is as count over expected, capped at 1. Values are
 * added together with their actual and expected counts, and close computes and caches the overall
 * figure. Closed series can be mapped into new series, appended one after another with empty
 * buckets filling the gap, or merged bucket by bucket. The arithmetic methods change values in
 * place and leave counts alone.
 */
package com.telritec.energyvision.aggregator;

import com.github.lwhite1.tablesaw.api.LongColumn;
import com.github.lwhite1.tablesaw.columns.Column;

import java.util.function.BiFunction;

public class IntegritySeries extends AggregatorResult {

    /*
    This is the EXPECTED VALUE for each bucket,
    which allows for integrity checks
     */
    protected final LongColumn expectedCounts = new LongColumn("expected");

    // avoid recalculating integrity when you already know it
    private double overallIntegrity;

    /**
     * The expected-count column sits in the result table beside the parent's columns, so each row
     * added later must append to it too, as add and insertEmpty do.
     */
    public IntegritySeries(ZonedInterval outputInterval, long startTime, int integrityTolerance, double integrityThreshold) {
        super(outputInterval, startTime, integrityTolerance, integrityThreshold);
        resultTable.addColumn(new Column[]{expectedCounts});
    }

    /**
     * Appending value, count and expected count in one call keeps all three columns the same
     * length.
     */
    public void add(double value, long count, long expectedCount) {
        super.add(value, count);
        expectedCounts.add(expectedCount);
    }

    @Override
    public void insertEmpty() {
        super.insertEmpty();
        // Expecting 0 for a gap bucket leaves the overall expected total unchanged.
        expectedCounts.add(0L);
    }

    @Override
    public String getJSON(int i) {
        // Each row is written as an object with ts, v and i fields, where i is the bucket's
        // integrity from getIntegrity.
        return "{\"ts\":" + getTimestamp(i) + ",\"v\":" + getValue(i) + ",\"i\":" + getIntegrity(i) + "}";
    }


    /*
        Get the INTEGRITY: count / expectedCount
        but maxing out at 1.
     */
    public double getIntegrity(int i) {
        // Example: 45 readings where 60 were expected give 0.75, 70 of 60 give 1, and 0 readings
        // give 0 whatever was expected.
        long expectedCount = expectedCounts.get(i);
        long count = counts.get(i);
        if (count == 0) {
            // empty buckets have no integrity
            return 0;
        } else if (expectedCount == 0 || count > expectedCount) {
            // more data points than expected still count as full integrity
            return 1;
        } else {
            return (double)count / (double)expectedCount;
        }
    }

    public double getOverallIntegrity() {
        // The cached value is set only in close, so reading it earlier is refused.
        if(!closed) {
            throw new RuntimeException("Can't get integrity of an unclosed time series.");
        }
        return overallIntegrity;
    }

    @Override
    public AggregatorResult plus(AggregatorResult operand) {
        // Changes this series in place, index by index over its own length, so the operand needs
        // at least as many buckets; counts and expected counts stay as they are, and this object
        // is returned for chaining, as in subtract and multiply.
        int size = size();
        for(int i = 0; i < size; i++) {
            setValue(i, values.get(i) + operand.getValue(i));
        }
        return this;
    }

    @Override
    public AggregatorResult subtract(AggregatorResult operand) {
        int size = size();
        for(int i = 0; i < size; i++) {
            setValue(i, values.get(i) - operand.getValue(i));
        }
        return this;
    }

    @Override
    public AggregatorResult divide(AggregatorResult operand) {
        int size = size();
        for(int i = 0; i < size; i++) {
            // A zero divisor gives 0 for that bucket instead of an infinite or NaN value.
            if(operand.getValue(i) == 0) {
                setValue(i, 0);
            } else {
                setValue(i, values.get(i) / operand.getValue(i));
            }
        }
        return this;
    }

    @Override
    public AggregatorResult multiply(AggregatorResult operand) {
        int size = size();
        for(int i = 0; i < size; i++) {
            setValue(i, values.get(i) * operand.getValue(i));
        }
        return this;
    }

    @Override
    public void close() {
        // Totals are summed over all buckets rather than averaging per-bucket integrity, so
        // buckets with larger expected counts weigh more; counts 30 and 60 against expected 60 and
        // 60 give 90/120 = 0.75.
        super.close();
        int size = size();
        long totalCount = 0;
        long totalExpectedCount = 0;
        for(int i = 0; i < size; i++) {
            totalCount += counts.get(i);
            totalExpectedCount += expectedCounts.get(i);
        }

        // With nothing expected at all, for example a series of only empty buckets, the overall
        // integrity is 0.
        if(totalExpectedCount == 0) {
            overallIntegrity = 0;
        } else {
            double calculatedIntegrity = (double)totalCount / (double)totalExpectedCount;
            if(calculatedIntegrity > 1) {
                overallIntegrity = 1;
            } else {
                overallIntegrity = calculatedIntegrity;
            }
        }
    }

    @Override
    public String toString() {
        return toString("Integrity Series");
    }

    @Override
    public IntegritySeries map(MapFunction function) {
        if(!closed) {
            throw new RuntimeException("Series must be closed to perform mathematical transformations");
        }
        // The new series takes this one's interval, start and integrity settings and each bucket's
        // counts; only the value is transformed, and the result is closed so it can be used at
        // once.
        IntegritySeries series = new IntegritySeries(interval, startTime, integrityTolerance, integrityThreshold);
        int size = size();
        for(int i = 0; i < size; i++) {
            series.add(function.apply(Double.valueOf(values.get(i))).doubleValue(), counts.get(i), expectedCounts.get(i));
        }
        series.close();
        return series;
    }

    /**
     * Appends a closed series that starts after this one, filling in missing blocks in between
     */
    public void append(IntegritySeries integritySeries) {

        // The appended series must be closed, lie after this one and use an equal interval; each
        // failed check throws before anything is added.
        if(!(integritySeries.closed)) {
            throw new RuntimeException("Can't append an open time series to another series");
        }

        if(!isBefore(integritySeries)) {
            throw new  RuntimeException("Aggregator Result being appended does not start after this one");
        }

        if(!interval.equals(integritySeries.interval)) {
            throw new RuntimeException("Aggregator result can't be merged due to differing intervals");
        }

        // fill in any missing blocks
        while(isBefore(integritySeries)) {
            // Empty buckets go in until this series is no longer before the other, so the copied
            // buckets land at their own times.
            insertEmpty();
        }

        int size = integritySeries.size();
        for(int i = 0; i < size; i++) {
            add(integritySeries.values.get(i), integritySeries.counts.get(i), integritySeries.expectedCounts.get(i));
        }
    }


    /**
     * Combines two closed series with equal intervals into a new closed series that starts at the
     * earlier start: overlapping buckets are combined with function and their counts and expected
     * counts added, while buckets present in only one series are carried over with function
     * applied to that side's value.
     */
    public IntegritySeries merge(IntegritySeries series, BiFunction<Float, Float, Float> function) {

        if (!closed || !series.closed) {
            throw new RuntimeException("Integrity Series must be closed in order to merge");
        }

        if(!interval.equals(series.interval)) {
            throw new RuntimeException("Integrity Series can't be merged due to differing intervals");
        }

        boolean seriesFirst = series.startTime < startTime;
        long firstStartTime = startTime;
        if(seriesFirst) {
            firstStartTime = series.startTime;
        }

        IntegritySeries result = new IntegritySeries(interval, firstStartTime, integrityTolerance, integrityThreshold);

        // overlapping series are merged bucket by bucket
        if(isOverlapping(series)) {
            int thisIndex = 0;
            int thisSize = size();
            int seriesIndex = 0;
            int seriesSize = series.size();
            // When the two start in different buckets, the earlier series' leading buckets are
            // copied alone until the result reaches the later series' first bucket. Example with
            // daily buckets: this series starts on day 2 with 5 buckets and the other on day 0
            // with 3, so days 0 and 1 come from the other alone and seriesIndex becomes 2.
            if(interval.truncate(series.startTime) != interval.truncate(startTime)) {
                if(seriesFirst) {
                    while(result.getCurrentBucketTime() != interval.truncate(startTime)) {
                        result.add(function.apply(0F, series.values.get(seriesIndex)), series.counts.get(seriesIndex), series.expectedCounts.get(seriesIndex));
                        seriesIndex++;
                    }
                } else {
                    while(result.getCurrentBucketTime() != interval.truncate(series.startTime)) {
                        result.add(function.apply(values.get(thisIndex), null), counts.get(thisIndex), expectedCounts.get(thisIndex));
                        thisIndex++;
                    }
                }
            }
            boolean seriesStopsFirst = false;
            int seriesLeft = seriesSize - seriesIndex;
            int thisLeft = thisSize - thisIndex;
            // mergeStop is the smaller remaining length; in the example 1 bucket is left in the
            // other series and 5 here, so only day 2 is combined and seriesStopsFirst is true. On
            // equal lengths the else branch below runs with nothing left.
            seriesStopsFirst = seriesLeft < thisLeft;
            int mergeStop = seriesStopsFirst ? seriesLeft : thisLeft;
            int thisFloatingIndex; int seriesFloatingIndex;
            for(int i = 0; i < mergeStop; i++) {
                thisFloatingIndex = i + thisIndex;
                seriesFloatingIndex = i + seriesIndex;
                result.add(function.apply(values.get(thisFloatingIndex), series.values.get(seriesFloatingIndex)), counts.get(thisFloatingIndex) + series.counts.get(seriesFloatingIndex), expectedCounts.get(thisFloatingIndex) + series.expectedCounts.get(seriesFloatingIndex));
            }
            seriesIndex = seriesIndex + mergeStop;
            thisIndex = thisIndex + mergeStop;
            int left;
            int floatingIndex;
            // The longer series' remaining buckets follow; in the example this adds days 3 to 6
            // from this series, for 7 buckets in all.
            if(seriesStopsFirst) {
                left = thisSize - thisIndex;
                for(int i = 0; i < left; i++) {
                    floatingIndex = i + thisIndex;
                    result.add(function.apply(values.get(floatingIndex), null), counts.get(floatingIndex), expectedCounts.get(floatingIndex));
                }
            } else {
                left = seriesSize - seriesIndex;
                for(int i = 0; i < left; i++) {
                    floatingIndex = i + seriesIndex;
                    result.add(function.apply(0F, series.values.get(floatingIndex)), series.counts.get(floatingIndex), series.expectedCounts.get(floatingIndex));
                }
            }
        } else { // simple append case where one series starts after the other is done.
            // Without overlap the earlier series is appended first, so the later append fills any
            // gap with empty buckets.
            if(seriesFirst) {
                result.append(series);
                result.append(this);
            } else {
                result.append(this);
                result.append(series);
            }
        }
        // Closing computes the merged overall integrity and lets the result be mapped, merged or
        // appended.
        result.close();
        return result;
    }
}
