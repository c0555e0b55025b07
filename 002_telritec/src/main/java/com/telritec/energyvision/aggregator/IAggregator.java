/*
 * Contract for feeding timestamped values into buckets, flushing them and closing into a result.
 */
package com.telritec.energyvision.aggregator;

public interface IAggregator {

    void addValue(long timestamp, double value);

    void flushBucket();

    AggregatorResult close();

    Interval getRollupInterval();
}
