/*
 * Holds a bucketed time series in which each row carries a value and a sample count, with bucket
 * times spaced by a zoned interval. The add(value, count) overload stamps each row with the bucket
 * after the last one, so append, map, merge, mixAverage, mixSum and rollUp build results row by
 * row and close them at the end, while scaleDown and filter copy explicit timestamps instead.
 * Static helpers combine several results or regroup one into coarser buckets, and instance methods
 * combine two results bucket by bucket. append, map and merge throw RuntimeException on open
 * inputs, and append and merge also reject differing intervals.
 */
package com.telritec.energyvision.aggregator;

import com.github.lwhite1.tablesaw.api.FloatColumn;
import com.github.lwhite1.tablesaw.api.LongColumn;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.function.BiFunction;
import java.util.function.Predicate;

public class AggregatorResult extends TimeSeries {

    /**
     * Sample count per row, kept in a column parallel to the timestamps and values; every row
     * added must also add exactly one count here so the columns stay aligned by index.
     */
    protected final LongColumn counts = new LongColumn("count");
    /**
     * Bucket spacing and time zone, used to compute each next bucket time and to truncate start
     * times when two series are compared.
     */
    protected final ZonedInterval interval;

    public AggregatorResult(ZonedInterval interval, int integrityTolerance, double integrityThreshold) {
        super(integrityTolerance, integrityThreshold);
        // Registers the count column in resultTable beside the inherited columns.
        resultTable.addColumn(counts);
        this.interval = interval;
    }

    /**
     * Also fixes the time of the first bucket, which getCurrentBucketTime returns while the series
     * is empty.
     */
    public AggregatorResult(ZonedInterval interval, long startTime, int integrityTolerance, double integrityThreshold) {
        this(interval, integrityTolerance, integrityThreshold);
        setStartTime(startTime);
    }

    /**
     * Builds a closed result with no rows on a one-second interval in the system zone, usable
     * where a result is required but there is no data.
     */
    public static AggregatorResult empty(int integrityTolerance, double integrityThreshold) {
        ZonedInterval interval = new ZonedInterval(1L, ChronoUnit.SECONDS, ZoneId.systemDefault());
        AggregatorResult result = new AggregatorResult(interval, integrityTolerance, integrityThreshold);
        result.close();
        return result;
    }

    /**
     * Splits each row into interval / finalInterval finer rows, each holding the row's value times
     * multiplier and the row's full count.
     */
    public AggregatorResult scaleDown(Interval interval, Interval finalInterval, double multiplier) {

        ZonedInterval finalZonedInterval = new ZonedInterval(finalInterval, ZoneId.systemDefault());

        AggregatorResult finalResult = new AggregatorResult(finalZonedInterval, this.integrityTolerance, this.integrityThreshold);

        // Integer division: an hourly source split into 15-minute buckets gives 3600 / 900 = 4
        // copies per row; a target longer than the source gives 0 and so an empty result.
        final long count = interval.toSeconds() / finalInterval.toSeconds();

        int size = size();
        double value;
        final long intervalMS = finalInterval.toMillis();
        for (int i = 0; i < size; i++) {
            value = getValue(i) * multiplier;
            for (int j = 0; j < count; j++) {
                // Explicit timestamps put copy j at the row's time plus j target steps; the count
                // is added separately to keep the columns aligned.
                finalResult.add(getTimestamp(i) + j * intervalMS, value);
                finalResult.counts.add(counts.get(i));
            }
        }

        finalResult.close();

        return finalResult;
    }

    /**
     * Averages several results index by index into one result on the given interval, starting at
     * start.
     */
    public static AggregatorResult mixAverage(AggregatorResult[] aggResults, long start, Interval interval, int integrityTolerance, double integrityThreshold) {
        AggregatorResult result;
        boolean allIntegrityResults = true;
        // aggResults must be non-empty; its first element sets the required zone and the starting
        // maximum length.
        int size, maxSize = aggResults[0].size();
        ZoneId tzId = aggResults[0].getTimezone();

        for (AggregatorResult aggResult : aggResults) {
            if (!tzId.equals(aggResult.getTimezone()))
                throw new RuntimeException("Tired to mix results of different timeZones");

            // The integrity branch is taken only when every input is an IntegritySeries, since
            // only then can expected counts be summed.
            if (!(aggResult instanceof IntegritySeries))
                allIntegrityResults = false;
            size = aggResult.size();
            if (size > maxSize) {
                maxSize = size;
            }
        }

        // The output uses the system default zone, not the zone the inputs share.
        ZonedInterval zonedInterval = new ZonedInterval(interval, ZoneId.systemDefault());

        if (allIntegrityResults) {
            double sum;
            long count, expectedCount;
            IntegritySeries aggResult;
            IntegritySeries integrityResult = new IntegritySeries(zonedInterval, start, integrityTolerance, integrityThreshold);
            result = integrityResult;
            for (int i = 0; i < maxSize; i++) {
                sum = 0d;
                expectedCount = 0L;
                count = 0L;
                for (int j = 0; j < aggResults.length; j++) {
                    aggResult = (IntegritySeries) aggResults[j];
                    if (i < aggResult.size()) {
                        sum += (double) aggResult.values.get(i);
                        count += aggResult.counts.get(i);
                        expectedCount += aggResult.expectedCounts.get(i);
                    }
                }

                // Divides by the number of inputs, not by how many had a row at index i: with
                // sizes 3 and 2, index 2 holding 6 gives 6 / 2 = 3.
                integrityResult.add(sum / (double) aggResults.length, count, expectedCount);
            }
        } else {
            result = new AggregatorResult(zonedInterval, start, integrityTolerance, integrityThreshold);

            double sum;
            long count;

            for (int i = 0; i < maxSize; i++) {
                sum = 0d;
                count = 0L;
                for (AggregatorResult aggResult : aggResults) {
                    if (i < aggResult.size()) {
                        sum += (double) aggResult.values.get(i);
                        count += aggResult.counts.get(i);
                    }
                }

                // Counts are summed, not averaged.
                result.add(sum / (double) aggResults.length, count);
            }
        }

        result.close();

        return result;
    }

    /**
     * Appends a closed series with the same interval that starts no earlier than this one ends,
     * padding any gap between them.
     */
    public void append(AggregatorResult aggregatorResult) {
        if (!aggregatorResult.closed) {
            throw new RuntimeException("Can't append an open time series to another series");
        } else if (!isBefore(aggregatorResult)) {
            throw new RuntimeException("Aggregator Result being appended does not start after this one");
        } else if (!interval.equals(aggregatorResult.interval)) {
            throw new RuntimeException("Aggregator result can't be merged due to differing intervals");
        }
        // Adds zero-value, zero-count buckets until the next bucket of this series equals the
        // argument's truncated start time.
        while (!isDirectlyAfter(aggregatorResult))
            insertEmpty();
        int size = aggregatorResult.size();
        // Only values and counts are copied; add regenerates timestamps as consecutive buckets, so
        // gaps inside the argument are closed up.
        for (int i = 0; i < size; i++)
            add(aggregatorResult.values.get(i), aggregatorResult.counts.get(i));
    }

    protected boolean isBefore(AggregatorResult aggregatorResult) {
        // True when this series' last bucket is not after the argument's first bucket, both
        // truncated to the interval.
        return interval.truncate(lastTime) <= interval.truncate(aggregatorResult.startTime);
    }

    protected boolean isDirectlyAfter(AggregatorResult aggregatorResult) {
        // An empty series counts as adjacent to anything, so append then copies without padding.
        return isEmpty() || (interval.next(lastTime) == interval.truncate(aggregatorResult.startTime));
    }

    /**
     * Copies rows whose timestamp passes the predicate, keeping each row's original timestamp and
     * count.
     */
    private AggregatorResult filter(Predicate<Long> timestampPredicate, long defaultStartTime) {
        AggregatorResult result = new AggregatorResult(interval, integrityTolerance, integrityThreshold);
        int size = size();
        long timestamp;
        for (int i = 0; i < size; i++) {
            timestamp = timestamps.get(i);
            if (timestampPredicate.test(timestamp)) {
                result.add(timestamp, values.get(i));
                result.counts.add(counts.get(i));
            }
        }
        // With no matching rows the start time falls back to defaultStartTime, which the shorter
        // overloads set to Long.MAX_VALUE.
        if (result.isEmpty())
            result.setStartTime(defaultStartTime);
        result.close();
        return result;
    }

    private AggregatorResult filter(Predicate<Long> timestampPredicate) {
        return filter(timestampPredicate, Long.MAX_VALUE);
    }

    private AggregatorResult filter(DatePredicate datePredicate, ZoneId tzId) {
        // Converts each epoch timestamp to a date in tzId before testing it.
        return filter((Predicate<Long>) timestamp -> datePredicate.test(Utils.toDate(timestamp, tzId)));
    }

    private AggregatorResult filter(DatePredicate datePredicate) {
        return filter(datePredicate, ZoneId.systemDefault());
    }

    @Override
    public AggregatorResult filterLastTwoYears() {
        // now is read once in the system default zone, so for a current year Y the result keeps
        // rows dated Y or Y - 1.
        ZonedDateTime now = ZonedDateTime.now();
        return filter((DatePredicate) date -> now.getYear() == date.getYear() || now.getYear() - 1 == date.getYear());
    }

    /**
     * Regroups a series measured at costInterval into queryInterval buckets starting at
     * queryStart, summing values or, for averages, taking a count-weighted mean.
     */
    public static AggregatorResult rollUp(AggregatorResult aggregatorResult, long queryStart, long queryEnd, Interval queryInterval, Interval costInterval, boolean isIntegrityResult, boolean isAverageAgg, int integrityTolerance, double integrityThreshold) {
        Interval calculatedInterval = queryInterval;
        ZonedInterval outputInterval = new ZonedInterval(queryInterval, ZoneId.systemDefault());
        ZoneId timezone = outputInterval.getTimezone();
        // The anonymous subclass reports the query interval as its input interval.
        IntegritySeries integritySeries = new IntegritySeries(outputInterval, queryStart, integrityTolerance, integrityThreshold) {
            @Override
            public Interval getInputInterval() {
                return calculatedInterval;
            }
        };
        AggregatorResult aggRes = null;
        // Rows are assigned to buckets by position: currentInputTime starts at queryStart and
        // advances one costInterval step per row, and the input's own timestamps are never read.
        long currentInputTime = queryStart;
        int size = aggregatorResult.size();

        for (int i = 0; i < size; i++) {
            float value;
            // For averages the stored mean is multiplied back by its count, so dividing the bucket
            // total by the summed count gives a count-weighted mean.
            if (isAverageAgg)
                value = aggregatorResult.values.get(i) * aggregatorResult.counts.get(i);
            else value = aggregatorResult.values.get(i);
            long count = aggregatorResult.counts.get(i);
            long expectedCount = isIntegrityResult ? ((IntegritySeries) aggregatorResult).expectedCounts.get(i) : 0L;
            int avgCount = 1;
            long nextDisplayTime = outputInterval.next(integritySeries.getCurrentBucketTime());

            // Example: hourly output, 15-minute cost steps, queryStart 0: steps to 15, 30 and 45
            // each pull in one more row, the step to 60 ends the loop, so four rows form one
            // bucket.
            while (currentInputTime < nextDisplayTime) {
                currentInputTime = costInterval.next(currentInputTime, timezone);
                if (currentInputTime < nextDisplayTime && i + 1 < size) {
                    i++;
                    if (isAverageAgg)
                        value += aggregatorResult.values.get(i) * aggregatorResult.counts.get(i);
                    else
                        value += aggregatorResult.values.get(i);
                    count += aggregatorResult.counts.get(i);
                    if (isIntegrityResult)
                        expectedCount += ((IntegritySeries) aggregatorResult).expectedCounts.get(i);
                    avgCount++;
                }
            }
            if (isAverageAgg) {
                // Example: means 10 over 2 samples and 20 over 3 give (20 + 60) / 5 = 16; a bucket
                // with zero count gets 0.
                integritySeries.add(count == 0 ? 0d : value / count, count, expectedCount);
            } else {
                integritySeries.add(value, count, expectedCount);
            }
        }

        integritySeries.close();
        aggRes = integritySeries;

        // Non-integrity inputs get a plain result; append copies only values and counts, so
        // expected counts are dropped.
        if (!isIntegrityResult) {
            AggregatorResult res = new AggregatorResult(outputInterval, queryStart, integrityTolerance, integrityThreshold);
            res.append(integritySeries);
            res.close();
            aggRes = res;
        }

        return aggRes;
    }

    /**
     * Like mixAverage, but signs each input and sums without dividing.
     */
    public static AggregatorResult mixSum(AggregatorResult[] aggResults, boolean[] meterEffects, long start, Interval interval, int integrityTolerance, double integrityThreshold) {
        AggregatorResult result;
        boolean allIntegrityResults = true;
        int size, maxSize = aggResults[0].size();
        ZoneId tzId = aggResults[0].getTimezone();

        for (AggregatorResult aggResult : aggResults) {
            if (!tzId.equals(aggResult.getTimezone()))
                throw new RuntimeException("Tired to mix results of different timeZones");

            if (!(aggResult instanceof IntegritySeries))
                allIntegrityResults = false;
            size = aggResult.size();
            if (size > maxSize) {
                maxSize = size;
            }
        }

        ZonedInterval zonedInterval = new ZonedInterval(interval, ZoneId.systemDefault());

        if (allIntegrityResults) {
            double sum;
            long count, expectedCount;
            IntegritySeries aggResult;
            IntegritySeries integrityResult = new IntegritySeries(zonedInterval, start, integrityTolerance, integrityThreshold);
            result = integrityResult;
            for (int i = 0; i < maxSize; i++) {
                sum = 0d;
                expectedCount = 0L;
                count = 0L;
                for (int j = 0; j < aggResults.length; j++) {
                    aggResult = (IntegritySeries) aggResults[j];
                    if (i < aggResult.size()) {
                        // meterEffects[j] true adds the input and false subtracts it: 5 and 2
                        // flagged true and false give 3. meterEffects needs at least as many
                        // entries as aggResults.
                        sum += meterEffects[j] ? (double) aggResult.values.get(i) : -aggResult.values.get(i);
                        // Counts are summed whatever the sign of the value.
                        count += aggResult.counts.get(i);
                        expectedCount += aggResult.expectedCounts.get(i);
                    }
                }

                integrityResult.add(sum, count, expectedCount);
            }
        } else {
            result = new AggregatorResult(zonedInterval, start, integrityTolerance, integrityThreshold);

            double sum;
            long count;

            for (int i = 0; i < maxSize; i++) {
                sum = 0d;
                count = 0L;
                for (int j = 0; j < aggResults.length; j++) {
                    AggregatorResult aggResult = aggResults[j];
                    if (i < aggResult.size()) {
                        sum += meterEffects[j] ? (double) aggResult.values.get(i) : -aggResult.values.get(i);
                        count += aggResult.counts.get(i);
                    }
                }

                result.add(sum, count);
            }
        }

        result.close();

        return result;
    }

    public Interval getInterval() {
        return interval;
    }

    /**
     * Places the row at startTime when empty, otherwise at the bucket after the last one, so rows
     * added this way are consecutive.
     */
    public void add(double value, long count) {
        long timestamp = getCurrentBucketTime();

        add(timestamp, value);
        counts.add(count);
    }

    protected long getCurrentBucketTime() {
        return isEmpty() ? startTime : interval.next(lastTime);
    }

    /**
     * Zero-value, zero-count bucket used to pad gaps.
     */
    public void insertEmpty() {
        add(0d, 0L);
    }

    @Override
    public void setValue(int i, double value) {
        // The value column stores floats, so the double is narrowed and may lose precision.
        values.set(i, (float) value);
    }

    public LongColumn getTimestamps() {
        return timestamps.copy();
    }

    public FloatColumn getValues() {
        return values.copy();
    }

    /**
     * Applies function to each value, keeping counts and start time; throws if this series is
     * open.
     */
    @Override
    public AggregatorResult map(MapFunction function) {
        if (closed) {
            AggregatorResult series = new AggregatorResult(interval, startTime, integrityTolerance, integrityThreshold);
            int size = size();
            for (int i = 0; i < size; i++) {
                series.add(function.apply((double) values.get(i)), counts.get(i));
            }
            series.close();
            return series;
        }
        throw new RuntimeException("Series must be closed to perform mathematical transformations");
    }

    /**
     * Combines two closed series with equal intervals into one starting at the earlier start.
     * Example: this starts two buckets after series, both 3 rows long: two series-only rows, one
     * paired row, then two this-only rows.
     */
    public AggregatorResult merge(AggregatorResult series, BiFunction<Float, Float, Float> function) {
        if (closed && series.closed) {
            AggregatorResult result;
            if (!interval.equals(series.interval)) {
                throw new RuntimeException("Aggregator Results can't be merged due to differing intervals");
            }
            long firstStartTime = startTime;
            // Ties leave this series first.
            boolean seriesFirst = series.startTime < startTime;
            if (seriesFirst)
                firstStartTime = series.startTime;
            result = new AggregatorResult(interval, firstStartTime, integrityTolerance, integrityThreshold);
            if (isOverlapping(series)) {
                int thisIndex = 0, seriesIndex = 0;
                int thisSize = size(), seriesSize = series.size();
                // Rows of the earlier series are copied alone until the result reaches the other's
                // first bucket; series-only rows pass 0f for this side, this-only rows pass null
                // for the other.
                if (interval.truncate(series.startTime) != interval.truncate(startTime)) {
                    if (seriesFirst) {
                        while (result.getCurrentBucketTime() != interval.truncate(startTime)) {
                            result.add(function.apply(0f, series.values.get(seriesIndex)), series.counts.get(seriesIndex));
                            seriesIndex++;
                        }
                    } else {
                        while (result.getCurrentBucketTime() != interval.truncate(series.startTime)) {
                            result.add(function.apply(values.get(thisIndex), null), counts.get(thisIndex));
                            thisIndex++;
                        }
                    }
                }
                // Pairs rows for as long as both have some left, summing their counts.
                int seriesLeft = seriesSize - seriesIndex, thisLeft = thisSize - thisIndex;
                boolean seriesStopsFirst = seriesLeft < thisLeft;
                int mergeStop = seriesStopsFirst ? seriesLeft : thisLeft;
                for (int i = 0; i < mergeStop; i++) {
                    int thisFloatingIndex = i + thisIndex;
                    int seriesFloatingIndex = i + seriesIndex;
                    result.add(
                            function.apply(values.get(thisFloatingIndex), series.values.get(seriesFloatingIndex)),
                            counts.get(thisFloatingIndex) + series.counts.get(seriesFloatingIndex));
                }

                seriesIndex += mergeStop;
                thisIndex += mergeStop;

                // Whichever series is longer supplies the remaining rows on its own.
                if (seriesStopsFirst) {
                    for (int i = 0, left = thisSize - thisIndex; i < left; i++) {
                        int floatingIndex = i + thisIndex;
                        result.add(function.apply(values.get(floatingIndex), null), counts.get(floatingIndex));
                    }
                } else {
                    for (int i = 0, left = seriesSize - seriesIndex; i < left; i++) {
                        int floatingIndex = i + seriesIndex;
                        result.add(function.apply(0f, series.values.get(floatingIndex)), series.counts.get(floatingIndex));
                    }
                }
            } else {
                // Disjoint series are appended in time order, which pads the gap with empty
                // buckets; function is not applied in this branch.
                if (seriesFirst) {
                    result.append(series);
                    result.append(this);
                } else {
                    result.append(this);
                    result.append(series);
                }
            }

            result.close();

            return result;
        }
        throw new RuntimeException("Aggregator Results must be closed in order to merge");
    }

    public AggregatorResult plus(AggregatorResult operand) {
        return merge(operand, (that, op) -> {
            if (that == null)
                return op;
            if (op == null)
                return that;
            return that + op;
        });
    }

    public AggregatorResult subtract(AggregatorResult operand) {
        return merge(operand, (that, op) -> {
            if (that == null)
                return -op;
            if (op == null)
                return that;
            return that - op;
        });
    }

    public AggregatorResult divide(AggregatorResult operand) {
        return merge(operand, (that, op) -> {
            // Any missing side yields 0.
            if (that == null || op == null)
                return 0f;
            return that / op;
        });
    }

    public AggregatorResult multiply(AggregatorResult operand) {
        return merge(operand, (that, op) -> {
            if (that == null || op == null)
                return 0f;
            return that * op;
        });
    }


    /**
     * Multiplies in place index by index, ignoring timestamps; the argument's size drives the
     * loop.
     */
    public void multiply(TimeSeries timeSeries) {
        for (int i = 0, size = timeSeries.size(); i < size; i++) {
            setValue(i, values.get(i) * timeSeries.getValue(i));
        }
    }


    /**
     * Scales every value through map, leaving counts unchanged.
     */
    public AggregatorResult multiply(float operand) {
        return map(x -> {
            if (x == null)
                return x;
            return x * operand;
        });
    }


    public ZoneId getTimezone() {
        return interval.getTimezone();
    }

    @Override
    public String toString() {
        return toString("Aggregator Result");
    }

    @Override
    public boolean equalsDomain(TimeSeries series) {
        // Also requires the other series to be an AggregatorResult with an equal interval.
        return series instanceof AggregatorResult && super.equalsDomain(series) && ((AggregatorResult) series).interval.equals(interval);
    }
}
