/*
 * Computes, for each time bucket, the average change between consecutive meter readings rather
 * than their total, reusing the parent's delta collection with its rollover and tolerance
 * handling. Readings are fed in with addValue and the result comes from close; the last reading of
 * each filled bucket carries over as the starting point for the next bucket's first delta.
 */
package com.telritec.energyvision.aggregator;

public class DeltaAvgAggregator extends DeltaSumAggregator {


    /**
     * DeltaAvgAggregator is the same functionality as DeltaSumAggregator but takes the average of the deltas
     * instead of their sum
     *
     * @param rollover                 The value at which the meter rolls over to zero
     * @param tolerance                The largest delta between two readings that is still accepted
     */
    public DeltaAvgAggregator(long startTime,
                              long endTime,
                              Interval interval,
                              double rollover,
                              double tolerance,
                              boolean flushLeadingEmptyBuckets,
                              boolean flushTrailingEmptyBuckets,
                              double lastValue,
                              double integrityThreshold,
                              int integrityTolerance) {

        // The parent constructor called here switches rollover compensation off, so it is switched
        // back on afterwards, and the rollover and tolerance fields are filled in after it.
        super(startTime, endTime, interval, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
        this.rollover = rollover;
        this.tolerance = tolerance;
        this.enableRolloverCompensation = true;
        // lastValue is a primitive, so lastReceivedValue is never null on this path and even a
        // one-reading bucket yields a delta against it.
        this.lastReceivedValue = lastValue;
    }

    public DeltaAvgAggregator(long startTime,
                              long endTime,
                              ZonedInterval interval,
                              double rollover,
                              double tolerance,
                              boolean flushLeadingEmptyBuckets,
                              boolean flushTrailingEmptyBuckets,
                              double integrityThreshold,
                              int integrityTolerance) {

        // No starting value is given here, so lastReceivedValue stays null until a non-empty
        // bucket is cleared, and the first bucket's first reading has nothing before it to compare
        // with.
        super(startTime, endTime, interval, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
        this.rollover = rollover;
        this.tolerance = tolerance;
        this.enableRolloverCompensation = true;
    }


    /**
     * Feeds the series to the aggregator in index order, then close returns the bucketed result.
     */
    public static AggregatorResult from(TimeSeries series, long startTime, long endTime, Interval interval, double rollOver, double tolerance, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double lastValue, double integrityThreshold, int integrityTolerance) {
        Aggregator agg = new DeltaAvgAggregator(startTime, endTime, interval, rollOver, tolerance, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, lastValue, integrityThreshold, integrityTolerance);
        int size = series.size();
        for (int i = 0; i < size; i++) {
            agg.addValue(series.getTimestamp(i), series.getValue(i));
        }
        return agg.close();
    }

    @Override
    protected Number getBucketValue() {
        int size = currentBucket.size();
        // Example: a last value of 8 and readings 10, 12, 17 give deltas 2, 2, 5 and a mean of 3;
        // a single reading with no earlier value has no delta, so 0 is returned.
        if (size == 0 || (size == 1 && lastReceivedValue == null)) {
            return 0;
        } else {
            Number result = getDeltas(currentBucket).mean();
            // getDeltas appends to the shared deltas column, so it is emptied here or the next
            // bucket's mean would include this bucket's deltas.
            deltas.data().clear();
            return result;
        }
    }

}
