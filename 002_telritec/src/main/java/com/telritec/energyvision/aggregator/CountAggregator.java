/*
 * Aggregates samples into interval buckets as the number of inputs per bucket, ignoring their
 * values. from feeds each series row through addValue and returns the closed result.
 */
package com.telritec.energyvision.aggregator;

public class CountAggregator extends Aggregator {

    public CountAggregator(long startTime, long endTime, Interval interval, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance) {
        super(startTime, endTime, interval, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
    }

    public CountAggregator(long startTime, long endTime, ZonedInterval interval, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance) {
        super(startTime, endTime, interval, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
    }

    public static AggregatorResult from(TimeSeries series, long startTime, long endTime, Interval interval, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance) {
        Aggregator agg = new CountAggregator(startTime, endTime, interval, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
        for (int i = 0, size = series.size(); i < size; i++) {
            agg.addValue(series.getTimestamp(i), series.getValue(i));
        }
        return agg.close();
    }

    @Override
    protected Number getBucketValue() {
        // The bucket's element count becomes its value, whatever those elements hold.
        return currentBucket.size();
    }
}
