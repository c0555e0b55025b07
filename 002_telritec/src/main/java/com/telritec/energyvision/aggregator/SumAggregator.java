/*
 * Groups timestamped numbers into time buckets through the inherited Aggregator machinery,
 * reporting each bucket's sum, and drops any input value above a configurable tolerance before it
 * reaches a bucket. Each of the two static from methods builds an aggregator, feeds every point of
 * a TimeSeries through addValue in index order and returns the result of close. Constructors come
 * in pairs for plain Interval and ZonedInterval bucketing; the variants that take a tolerance
 * delegate to the ones without it and then set it.
 */
package com.telritec.energyvision.aggregator;

public class SumAggregator extends Aggregator {

  /**
   * Upper bound on accepted input values. The default Double.MAX_VALUE lets every finite value
   * through, so only positive infinity is rejected when no tolerance is given.
   */
  private double tolerance = Double.MAX_VALUE;

  public SumAggregator(long startTime,
      long endTime,
      Interval interval,
      boolean flushEmptyLeadingBuckets,
      boolean flushEmptyTrailingBuckets,
      double integrityThreshold,
      int integrityTolerance) {
    super(
        startTime,
        endTime,
        interval,
        flushEmptyLeadingBuckets,
        flushEmptyTrailingBuckets,
        integrityThreshold,
        integrityTolerance
    );
  }

  public SumAggregator(long startTime,
      long endTime,
      Interval interval,
      double tolerance,
      boolean flushLeadingEmptyBuckets,
      boolean flushTrailingEmptyBuckets,
      double integrityThreshold,
      int integrityTolerance) {
    this(
        startTime,
        endTime,
        interval,
        flushLeadingEmptyBuckets,
        flushTrailingEmptyBuckets,
        integrityThreshold,
        integrityTolerance
    );
    // Runs after this(...) returns, so it replaces the value the field initializer set during the
    // delegated constructor.
    this.tolerance = tolerance;
  }

  public SumAggregator(long startTime,
      long endTime,
      ZonedInterval interval,
      boolean flushEmptyLeadingBuckets,
      boolean flushEmptyTrailingBuckets,
      double integrityThreshold,
      int integrityTolerance) {
    super(
        startTime,
        endTime,
        interval,
        flushEmptyLeadingBuckets,
        flushEmptyTrailingBuckets,
        integrityThreshold,
        integrityTolerance
    );
  }

  public SumAggregator(long startTime,
      long endTime,
      ZonedInterval interval,
      double tolerance,
      boolean flushLeadingEmptyBuckets,
      boolean flushTrailingEmptyBuckets,
      double integrityThreshold,
      int integrityTolerance) {
    this(
        startTime,
        endTime,
        interval,
        flushLeadingEmptyBuckets,
        flushTrailingEmptyBuckets,
        integrityThreshold,
        integrityTolerance
    );
    this.tolerance = tolerance;
  }

  /**
   * Runs the whole series through one aggregator in a single pass. Points above tolerance are
   * skipped, so a series of 2, 50, 3 with tolerance 10 contributes only 2 and 3.
   */
  public static AggregatorResult from(TimeSeries series,
      long startTime,
      long endTime,
      Interval interval,
      double tolerance,
      boolean flushLeadingEmptyBuckets,
      boolean flushTrailingEmptyBuckets,
      double integrityThreshold,
      int integrityTolerance) {
    SumAggregator agg = new SumAggregator(
        startTime,
        endTime,
        interval,
        tolerance,
        flushLeadingEmptyBuckets,
        flushTrailingEmptyBuckets,
        integrityThreshold,
        integrityTolerance
    );
    int size = series.size();
    for (int i = 0; i < size; i++) {
      // getValue returns a primitive double, which is boxed to Double here to match the Number
      // parameter of addValue.
      agg.addValue(series.getTimestamp(i), (Number) series.getValue(i));
    }

    return agg.close();
  }

  public static AggregatorResult from(TimeSeries series,
      long startTime,
      long endTime,
      ZonedInterval interval,
      double tolerance,
      boolean flushLeadingEmptyBuckets,
      boolean flushTrailingEmptyBuckets,
      double integrityThreshold,
      int integrityTolerance) {
    SumAggregator agg = new SumAggregator(
        startTime,
        endTime,
        interval,
        tolerance,
        flushLeadingEmptyBuckets,
        flushTrailingEmptyBuckets,
        integrityThreshold,
        integrityTolerance
    );
    int size = series.size();
    for (int i = 0; i < size; i++) {
      agg.addValue(series.getTimestamp(i), (Number) series.getValue(i));
    }

    return agg.close();
  }

  @Override
  protected Number getBucketValue() {
    // The bucket's reported value is the sum of the values the superclass placed in it.
    return currentBucket.sum();
  }

  @Override
  public void addValue(long timestamp, Number value) {
    // A strict greater-than: a value equal to tolerance is kept. NaN fails the comparison and is
    // passed on to the superclass.
    if (value.doubleValue() > tolerance) {
      log.fine("Input Value greater than tolerance " + value.doubleValue() + " > " + tolerance + " in bucket " +
          Utils.toDate(currentBucketTime));
      return;
    }
    super.addValue(timestamp, value);
  }
}
