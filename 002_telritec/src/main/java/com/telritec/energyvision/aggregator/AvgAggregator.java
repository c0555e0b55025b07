/*
 * Aggregates samples into interval buckets as their mean, built on Aggregator's bucketing. Inputs
 * whose absolute value exceeds tolerance are logged and dropped before reaching the bucket. The
 * from helpers feed every row of a series through addValue in order and return the result of
 * close.
 */
package com.telritec.energyvision.aggregator;

public class AvgAggregator extends Aggregator {

    /**
     * Default Double.MAX_VALUE drops only infinite inputs, since no finite value's absolute value
     * exceeds it and NaN compares false.
     */
    private double tolerance = Double.MAX_VALUE;

    /**
     * Argument order is integrityThreshold then integrityTolerance, the reverse of
     * AggregatorResult's constructors.
     */
    public AvgAggregator(long startTime, long endTime, Interval interval, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance) {
        super(startTime, endTime, interval, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
    }

    public AvgAggregator(long startTime, long endTime, Interval interval, double tolerance, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance) {
        super(startTime, endTime, interval, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
        this.tolerance = tolerance;
    }

    public AvgAggregator(long startTime, long endTime, ZonedInterval interval, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance) {
        super(startTime, endTime, interval, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
    }

    public AvgAggregator(long startTime, long endTime, ZonedInterval interval, double tolerance, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance) {
        super(startTime, endTime, interval, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
        this.tolerance = tolerance;
    }

    public static AggregatorResult from(TimeSeries series, long startTime, long endTime, Interval interval, double tolerance, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance)  {
        AvgAggregator agg = new AvgAggregator(startTime, endTime, interval, tolerance, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
        for (int i = 0, size = series.size(); i < size; i++) {
            agg.addValue(series.getTimestamp(i), (Number) series.getValue(i));
        }
        return agg.close();
    }

    public static AggregatorResult from(TimeSeries series, long startTime, long endTime, ZonedInterval interval, double tolerance, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance)  {
        AvgAggregator agg = new AvgAggregator(startTime, endTime, interval, tolerance, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
        for (int i = 0, size = series.size(); i < size; i++) {
            agg.addValue(series.getTimestamp(i), (Number) series.getValue(i));
        }
        return agg.close();
    }

    @Override
    public void addValue(long timestamp, Number value) {
        // Returns early, so a dropped value never reaches super.addValue.
        if (Math.abs(value.doubleValue()) > tolerance) {
            log.fine("Input Value greater than tolerance " + value.doubleValue() + " > " + tolerance +
                    " in bucket " + Utils.toDate(currentBucketTime));
            return;
        }
        super.addValue(timestamp, value);
    }

    @Override
    protected Number getBucketValue() {
        double mean = currentBucket.mean();
        // A NaN or infinite mean is stored as 0.
        return Double.isFinite(mean) ? mean : 0d;
    }
}
