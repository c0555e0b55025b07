package com.telritec.energyvision.aggregator;

import com.github.lwhite1.tablesaw.api.FloatColumn;

/**
 * Aggregates in such a way that the sum of the aggregated time series is equivalent to the difference
 * between the first and the last time of the original times series
 *
 */
public class DeltaSumAggregator extends Aggregator {

    /**
     * The default never discards a delta unless a constructor sets a tolerance.
     */
    protected double tolerance = Double.MAX_VALUE;
    protected boolean enableRolloverCompensation = false;
    protected double rollover;
    /**
     * A boxed value, so null means no earlier reading is known.
     */
    protected Double lastReceivedValue;

    /**
     * Constructor for a delta sum aggregator not meant for live streaming, but for complete aggregation.
     * Because of this, rollover compensation and tolerance can not be provided.
     */
    public DeltaSumAggregator(long startTime, long endTime, ZonedInterval interval, boolean flushLeadngEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance) {
        super(startTime, endTime, interval, flushLeadngEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
        enableRolloverCompensation = false;
    }

    /**
     * Constructor for a delta sum aggregator not meant for live streaming, but for complete aggregation.
     * Because of this, rollover compensation and tolerance can not be provided.
     */
    public DeltaSumAggregator(long startTime, long endTime, Interval interval, boolean flushLeadngEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance) {
        super(startTime, endTime, interval, flushLeadngEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
        enableRolloverCompensation = false;
    }

    /**
     * Streaming constructor. lastValue is the reading that came before startTime.
     */
    public DeltaSumAggregator(long startTime, long endTime, Interval interval, double rollover, double tolerance, boolean flushEmptyLeadingBuckets, boolean flushEmptyTrailingBuckets, double lastValue, double integrityThreshold, int integrityTolerance) {
        super(startTime, endTime, interval, flushEmptyLeadingBuckets, flushEmptyTrailingBuckets, integrityThreshold, integrityTolerance);
        this.rollover = rollover;
        this.tolerance = tolerance;
        this.enableRolloverCompensation = true;
        this.lastReceivedValue = lastValue;
    }

    public static AggregatorResult from(TimeSeries series, long startTime, long endTime, Interval interval, double rollOver, double tolerance, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double lastValue, double integrityThreshold, int integrityTolerance) {
        Aggregator agg = new DeltaSumAggregator(startTime, endTime, interval, rollOver, tolerance, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, lastValue, integrityThreshold, integrityTolerance);
        int size = series.size();
        for (int i = 0; i < size; i++) {
            agg.addValue(series.getTimestamp(i), series.getValue(i));
        }
        return agg.close();
    }

    @Override
    protected Number getBucketValue() {
        int size = currentBucket.size();
        // A single reading with no earlier reading gives no delta, so the bucket reports 0.
        if (size == 0 || (size == 1 && lastReceivedValue == null)) {
            return 0;
        } else {
            // Example: lastReceivedValue 8 and readings 10, 12, 15 give deltas 2, 2 and 3. The sum
            // is 7, which equals 15 - 8.
            Number result = getDeltas(currentBucket).sum();
            // The shared column is cleared so deltas do not carry into the next bucket.
            deltas.data().clear();
            return result;
        }
    }

    /**
     * Difference between two values, compensating for meter rollover and discarding deltas above the tolerance
     */
    private double diff(Double value, Double previousValue) {
        double delta = 0;
        if (value != null && previousValue != null) {
            delta = value - previousValue;
            // A drop in the reading is either a meter rollover or is ignored.
            if (delta < 0) {
                if (enableRolloverCompensation) {
                    if (!Utils.checkDoubleEquality(rollover, 0)) {
                        // Example: rollover 1000, previous 990 and value 5 give 1000 - 990 + 5 =
                        // 15. With rollover 0 the negative delta is kept, and only the tolerance
                        // check can zero it.
                        delta = rollover - previousValue + value;
                    }
                } else {
                    // Without compensation, a drop in the reading adds nothing.
                    delta = 0;
                }
            }
        } else {
            log.fine("Tried to calculate delta of null values in bucket " + Utils.toDate(currentBucketTime));
        }
        // The check uses the absolute value, so it also applies to compensated deltas.
        // Out-of-range deltas are set to 0, not clamped.
        if (Math.abs(delta) > tolerance) {
            log.fine("Delta greater than tolerance " + delta + " > " + tolerance + " in bucket " + Utils.toDate(currentBucketTime));
            delta = 0;
        }
        return delta;
    }

    /**
     * Appends the deltas to the shared deltas column and returns that column. The caller must
     * clear it. Throws on an empty bucket.
     */
    protected FloatColumn getDeltas(FloatColumn stats) {
        int size = stats.size();
        if (size == 0) {
            throw new RuntimeException("Can't collect deltas of empty series");
        }
        double previousValue = stats.get(0);
        // The first delta spans from the last reading of the previous non-empty bucket.
        if(lastReceivedValue != null) {
            deltas.add(diff(previousValue, lastReceivedValue));
        }
        for (int i = 1; i < size; i++) {
            double value = stats.get(i);
            deltas.add(diff(value, previousValue));
            previousValue = value;
        }
        return deltas;
    }

    /**
     * Keeps the latest value of the bucket as the previous value for the next bucket
     */
    @Override
    void clearStats() {
        if(!bucketEmpty) {
            // This must run before super.clearStats() empties the bucket. Empty buckets keep the
            // older reading, so the next delta spans the gap.
            lastReceivedValue = (double) currentBucket.get(currentBucket.size() - 1);
        }
        super.clearStats();
    }
}
