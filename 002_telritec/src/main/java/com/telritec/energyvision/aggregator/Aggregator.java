/*
 * Rolls a time-ordered stream of (timestamp, value) pairs into consecutive buckets of a zoned
 * rollup interval between a start and an end time. Each bucket's raw values are reduced by the
 * subclass's getBucketValue and stored with their count in an AggregatorResult, and gaps become
 * empty buckets. On close, the accepted timestamps are used to estimate the input sampling
 * interval. When that succeeds, the result is replaced by an IntegritySeries that pairs each
 * bucket's actual count with an expected count.
 */
package com.telritec.energyvision.aggregator;

import com.github.lwhite1.tablesaw.api.FloatColumn;
import com.github.lwhite1.tablesaw.api.LongColumn;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.logging.Logger;

public abstract class Aggregator implements IAggregator {
    /**
     * Fewer timestamps than this make calculateInputInterval throw, so close then returns the
     * plain result.
     */
    private static final int MINIMUM_INTEGRITY_TIMESTAMP_COUNT = 5;                 // To Approximate an interval

    /**
     * Ordered largest first so the coarsest unit that divides the delta wins, e.g. 7200 s becomes
     * 2 HOURS rather than 120 MINUTES.
     */
    protected static final ChronoUnit[] SUPPORTED_UNIT_SECOND_CONVERSIONS = {
            ChronoUnit.DAYS,
            ChronoUnit.HOURS,
            ChronoUnit.MINUTES
    };

    private final boolean flushLeadingEmptyBuckets;
    private final boolean flushTrailingEmptyBuckets;

    /**
     * Raw values of the bucket now being filled; cleared by clearStats each time the bucket
     * advances.
     */
    protected FloatColumn currentBucket = new FloatColumn("values");
    protected FloatColumn deltas = new FloatColumn("deltas");
    protected long currentBucketTime;
    protected long nextBucketTime;
    protected boolean bucketEmpty = true;
    /**
     * True until the first value is accepted; timestamps rejected before that do not clear it.
     */
    protected boolean firstRecord = true;

    protected final Logger log = Logger.getLogger("aggregator");

    /**
     * Instance variables for managing data integrity
     */
    private AggregatorResult result;
    private long startTime;
    private long endTime;
    private ZonedInterval rollupInterval;
    /**
     * Every accepted timestamp, in arrival order, kept for interval detection in close().
     */
    private LongColumn timestamps = new LongColumn("timestamps");
    private long previousTimestamp;
    private double integrityThreshold;
    private int integrityTolerance;

    Aggregator(long startTime, long endTime, ZonedInterval interval,
               boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets,
               double integrityThreshold, int integrityTolerance) {
        log.fine(String.format("Creating Aggregator - Start: %s, End: %s, %s",
                Utils.toDate(startTime),
                Utils.toDate(endTime),
                interval));

        this.flushLeadingEmptyBuckets = flushLeadingEmptyBuckets;
        this.flushTrailingEmptyBuckets = flushTrailingEmptyBuckets;

        this.startTime = startTime;
        this.rollupInterval = interval;
        // Needs rollupInterval set first, because it derives nextBucketTime from it.
        setCurrentBucketTime(startTime);
        this.endTime = endTime;
        this.result = new AggregatorResult(interval, startTime, integrityTolerance, integrityThreshold);

        // Set the integrity threshold & tolerance - will be used by close()
        this.integrityThreshold = integrityThreshold;
        this.integrityTolerance = integrityTolerance;
    }

    /**
     * Constructor for creating an aggregator from an Interval in the system default time zone
     */
    Aggregator(long startTime, long endTime, Interval interval,
               boolean flushLeadingEmptyBuckets, boolean flushTrailingEmptyBuckets,
               double integrityThreshold, int integrityTolerance) {
        this(startTime, endTime, new ZonedInterval(interval, ZoneId.systemDefault()),
                flushLeadingEmptyBuckets, flushTrailingEmptyBuckets,
                integrityThreshold, integrityTolerance);
    }

    /**
     * Guess (to a certain level of integrity adjustable by the integrityThreshold and integrityTolerance) what the
     * period lengths of the input dataset is.
     *
     * @return first modal delta
     * @throws DataIntegrityException
     */
    public static Interval calculateInputInterval(LongColumn timestamps, int tolerance, double integrityThreshold) throws DataIntegrityException {
        // Works in whole seconds: each millisecond timestamp is divided by 1000, truncating,
        // before deltas are taken.
        int timestampsSize = timestamps.size();

        if (timestampsSize < MINIMUM_INTEGRITY_TIMESTAMP_COUNT)
            throw new DataIntegrityException(String.format("At least %d timestamps are required to approximate an interval. Received %d",
                    MINIMUM_INTEGRITY_TIMESTAMP_COUNT, timestamps.size()));

        int deltaSize = timestampsSize - 1;
        LongColumn deltas = new LongColumn("deltas");

        long firstValue = timestamps.get(0) / 1000;
        long previousValue = firstValue;
        for (int i = 1; i < timestampsSize; i++) {
            long value = timestamps.get(i) / 1000;
            deltas.add(value - previousValue);
            previousValue = value;
        }

        HashMap<Long, Integer> table = new HashMap<Long, Integer>();

        double maxCount = 0;
        long modalDelta = 0;
        for (int i = 0; i < deltaSize; i++) {
            long delta = deltas.get(i);
            int count = (table.containsKey(delta)) ? table.get(delta) + 1 : 1;
            table.put(delta, count);
            // Strictly greater, so on a tie the delta that first reached the top count is kept as
            // the mode.
            if (count > maxCount) {
                maxCount = count;
                modalDelta = delta;
            }
        }

        // Check for count with integrityTolerance
        for (int i = 1; i < tolerance + 1; i++) {
            maxCount += table.containsKey(modalDelta + i) ? table.get(modalDelta + i) : 0;
            maxCount += table.containsKey(modalDelta - i) ? table.get(modalDelta - i) : 0;
        }

        // Example: ms timestamps 0, 60000, 120000, 180000, 300000 give deltas 60, 60, 60, 120, so
        // mode 60 with count 3 and integrity 3/4 = 0.75. Above a threshold of 0.7, 60 % 60 == 0
        // yields Interval(1, MINUTES).
        double integrity = maxCount / deltaSize;

        // Non-Trivial Case: Meets Integrity Threshold
        if (integrity > integrityThreshold && modalDelta > 0) {
            for (ChronoUnit unit : SUPPORTED_UNIT_SECOND_CONVERSIONS) {
                long secondsInUnit = unit.getDuration().getSeconds();
                if (modalDelta % secondsInUnit == 0)
                    return new Interval(modalDelta / secondsInUnit, unit);
            }

            // No supported unit divides the delta evenly, so it is kept as plain seconds.
            return new Interval(modalDelta, ChronoUnit.SECONDS);
        }

        // Couldn't find a non-zero modalDelta to the required integrity.
        throw new DataIntegrityException(String.format(
                "Integrity: %f did not meet goal timestamp-delta-integrity threshold of %f",
                integrity,
                integrityThreshold));
    }

    private void setCurrentBucketTime(long bucketTime) {
        this.currentBucketTime = bucketTime;
        this.nextBucketTime = rollupInterval.next(bucketTime);
    }

    @Override
    public void addValue(long timestamp, double value) {
        // This timestamp is after the end time, so log and return
        if (timestamp > this.endTime) {
            log.finest(String.format("Timestamp: %s is after endTime: %s", Utils.toDate(timestamp), Utils.toDate(endTime)));
            return;
        }

        // First record check to manage time/buckets and timestamps
        if (firstRecord) {
            // This timestamp is before the start time, so log and return
            if (timestamp < this.startTime) {
                log.finest(String.format("Timestamp: %s is before startTime: %s", Utils.toDate(timestamp), Utils.toDate(startTime)));
                return;
            }

            // Inserts one empty bucket per whole bucket before the first value, bounded by endTime
            // so it never runs past the range.
            if (flushLeadingEmptyBuckets) {
                while (timestamp >= nextBucketTime && nextBucketTime < endTime)
                    insertEmptyBucket();
            } else {
                // Otherwise the start moves forward to the boundary of the first value's bucket,
                // so leading gaps produce no buckets and the result's start time follows.
                long nextStart = computeStartTime(timestamp);
                if (nextStart > startTime) {
                    this.startTime = nextStart;
                    setCurrentBucketTime(startTime);
                    result.setStartTime(startTime);
                }
            }
        } else if (timestamp < previousTimestamp) { // Skip if this timestamp is older than the previous one
            log.finest(String.format("Timestamp: %s is before previous timestamp: %s",
                    Utils.toDate(timestamp), Utils.toDate(previousTimestamp)));
            return;
        }

        // Time belongs to a later bucket, so flush the current one and fill the gap with empty buckets
        if (timestamp >= nextBucketTime) {
            flushBucket();

            while (timestamp >= nextBucketTime && nextBucketTime < endTime)
                insertEmptyBucket();
        }

        currentBucket.add(value);
        firstRecord = false;
        bucketEmpty = false;

        // Update the previous timestamp
        this.previousTimestamp = timestamp;
        // Only accepted timestamps are recorded, so rejected ones never affect the detected
        // interval.
        timestamps.add(timestamp);
    }

    public void addValue(long timestamp, Number value) {
        addValue(timestamp, value.doubleValue());
    }

    protected abstract Number getBucketValue();

    private void insertEmptyBucket() {
        result.insertEmpty();
        nextBucket();
    }

    @Override
    public AggregatorResult close() {
        if (!bucketEmpty)
            flushBucket();

        // Pads with empty buckets until the current bucket start reaches endTime.
        if (flushTrailingEmptyBuckets)
            while (currentBucketTime < endTime)
                insertEmptyBucket();

        result.close();

        // Calculate data-integrity
        try {
            Interval calculatedInterval =
                    calculateInputInterval(timestamps, integrityTolerance, integrityThreshold);
            ZonedInterval outputInterval = result.interval;
            ZoneId timezone = outputInterval.getTimezone();
            // Caps expectations at the present, so buckets still in the future are not expected to
            // hold data.
            long integrityEndTime = Math.min(endTime, System.currentTimeMillis());
            log.fine("INTERVAL INPUT DATA SET DETECTED: " + calculatedInterval + "s");

            // Expected counts are only accumulated up to the end time or the current time, whichever is earlier
            IntegritySeries integritySeries = new IntegritySeries(outputInterval, startTime, integrityTolerance, integrityThreshold) {
                @Override
                public Interval getInputInterval() {
                    return calculatedInterval;
                }
            };
            // Walks forward by the detected interval and carries over between buckets, so a step
            // that crosses a boundary is counted in the following bucket.
            long currentInputTime = startTime;

            int size = result.size();
            for (int i = 0; i < size; i++) {
                float value = result.values.get(i);
                long count = result.counts.get(i);

                long expectedCount = 0;
                // The end of this output bucket is taken from the integrity series' own current
                // bucket time.
                long nextTime = outputInterval.next(integritySeries.getCurrentBucketTime());
                // Counts input steps before the bucket end or the integrity end time. Example:
                // hourly buckets with a detected 15-minute input give 4 steps for a full past
                // hour.
                while ((currentInputTime < nextTime)
                        && (currentInputTime < integrityEndTime)) {
                    expectedCount++;
                    currentInputTime = calculatedInterval.next(currentInputTime, timezone);
                }

                integritySeries.add(value, count, expectedCount);
            }

            integritySeries.close();
            result = integritySeries;

        } catch (DataIntegrityException e) {
            // Interval could not be detected; the plain result is returned
            log.fine("COV  INPUT DATA SET DETECTED: " + e);
        }

        return result;
    }

    public ZoneId getTimezone() {
        return rollupInterval.getTimezone();
    }

    @Override
    public void flushBucket() {
        // Records the reduced value together with the number of raw values, then advances to the
        // next bucket.
        result.add(getBucketValue().doubleValue(), currentBucket.size());
        nextBucket();
    }

    private void nextBucket() {
        clearStats();
        bucketEmpty = true;
        // The old end becomes the new start, keeping the buckets contiguous with no gaps between
        // them.
        setCurrentBucketTime(nextBucketTime);
    }

    void clearStats() {
        // Empties the raw values so the next bucket's reduction starts from nothing.
        currentBucket.data().clear();
    }

    @Override
    public ZonedInterval getRollupInterval() {
        return rollupInterval;
    }

    private long computeStartTime(long timestamp) {
        // Aligns the timestamp down to the start of its rollup bucket in the interval's time zone.
        return rollupInterval.truncate(timestamp);
    }
}
