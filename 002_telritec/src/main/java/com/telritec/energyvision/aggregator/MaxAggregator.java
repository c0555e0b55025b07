package com.telritec.energyvision.aggregator;

/**
 * Each bucket reports the largest reading it received.
 */
public class MaxAggregator extends Aggregator {

	/**
	 * Returns a MaxAggregator to be used for calculating max values based on the starting time and ending time and
	 * the rollup interval.
	 *
	 */
	protected MaxAggregator(long startTime, long endTime, Interval interval, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance) {
		// The constructors are protected, so only this package or subclasses create instances.
		super(startTime, endTime, interval, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
	}

	protected MaxAggregator(long startTime, long endTime, ZonedInterval interval, boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets, double integrityThreshold, int integrityTolerance) {
		super(startTime, endTime, interval, flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
	}

	@Override
	protected Number getBucketValue() {
		return currentBucket.max();
	}
}
