/*
 * Describes a time step as an amount of one calendar unit from seconds to years, and uses it to
 * find bucket boundaries in a given zone. truncate finds the start of the unit a timestamp falls
 * in, next finds the following boundary, and addTo and subtractFrom move a timestamp by whole
 * intervals. Weeks start on a shared, changeable day. Equality compares fixed-length intervals by
 * their length, and months and years by amount and unit.
 */
package com.telritec.energyvision.aggregator;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Objects;

public class Interval {

    /**
     * Shared by every Interval and read by next and truncate for weekly units, so changing it
     * shifts week boundaries everywhere.
     */
    public static DayOfWeek START_OF_WEEK = DayOfWeek.MONDAY;
    private final long intervalAmount;
    private final ChronoUnit intervalUnit;

    public Interval(long intervalAmount, ChronoUnit intervalUnit) {
        // Only zero is rejected here; the unit must then be seconds, minutes, hours, days, weeks,
        // months or years, or the constructor throws.
        if (intervalAmount == 0) {
            throw new IllegalArgumentException("Invalid interval amount: 0");
        }
        this.intervalAmount = intervalAmount;
        this.intervalUnit = intervalUnit;
        if (!isValidIntervalUnit(intervalUnit)) {
            throw new RuntimeException("Invalid ChronoUnit " + intervalUnit);
        }
    }

    /**
     * Though called on one instance, this sets the static start of week and so affects all
     * intervals.
     */
    public void setStartOfWeek(DayOfWeek dayOfWeek) {
        START_OF_WEEK = dayOfWeek;
    }

    private static boolean isValidIntervalUnit(ChronoUnit intervalUnit) {
        return intervalUnit.equals(ChronoUnit.SECONDS) ||
                intervalUnit.equals(ChronoUnit.MINUTES) ||
                intervalUnit.equals(ChronoUnit.HOURS) ||
                intervalUnit.equals(ChronoUnit.DAYS) ||
                intervalUnit.equals(ChronoUnit.WEEKS) ||
                intervalUnit.equals(ChronoUnit.MONTHS) ||
                intervalUnit.equals(ChronoUnit.YEARS);
    }

    /**
     * Months and years vary in length with the date, so they cannot be compared or hashed by a
     * fixed duration.
     */
    private boolean isVariableInterval() {
        return intervalUnit.equals(ChronoUnit.MONTHS)
                || intervalUnit.equals(ChronoUnit.YEARS);
    }

    public long getIntervalAmount() {
        return intervalAmount;
    }

    public ChronoUnit getIntervalUnit() {
        return intervalUnit;
    }

    /**
     * Returns the timestamp of the next milestone in milliseconds, using start of week if needed.
     *
     * @param timestamp milliseconds since epoch
     * @param tzId      the timezone id used to generate the initial date
     */
    public long next(long timestamp, ZoneId tzId) {
        ZonedDateTime date = Utils.toDate(timestamp, tzId);
        ZonedDateTime result;
        // Adds the full amount and then truncates to the unit alone, not to a multiple of the
        // amount: with 15 minutes, 10:07:30 becomes 10:22:30 and then 10:22.
        switch (intervalUnit) {
            case MILLIS:
                result = date.plus(1, ChronoUnit.MILLIS).truncatedTo(ChronoUnit.MILLIS);
                break;
            case SECONDS:
                result = date.plusSeconds(intervalAmount).truncatedTo(ChronoUnit.SECONDS);
                break;
            case MINUTES:
                result = date.plusMinutes(intervalAmount).truncatedTo(ChronoUnit.MINUTES);
                break;
            case HOURS:
                result = date.plusHours(intervalAmount).truncatedTo(ChronoUnit.HOURS);
                break;
            case DAYS:
                result = date.plusDays(intervalAmount).truncatedTo(ChronoUnit.DAYS);
                break;
            case WEEKS:
                // Moves to the next start-of-week day strictly after the date, then adds the
                // remaining weeks: for 2 weeks, a Wednesday and Monday as week start, the result
                // is midnight on the Monday 12 days later.
                result = date.with(TemporalAdjusters.next(START_OF_WEEK)).plusWeeks(intervalAmount - 1).truncatedTo(ChronoUnit.DAYS);
                break;
            case MONTHS:
                // Month and year steps land on the first day of the resulting month or year at
                // midnight in the given zone.
                result = date.plusMonths(intervalAmount).with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS);
                break;
            case YEARS:
                result = date.plusYears(intervalAmount).with(TemporalAdjusters.firstDayOfYear()).truncatedTo(ChronoUnit.DAYS);
                break;
            default:
                return timestamp;
        }
        return result.toInstant().toEpochMilli();
    }

    /**
     * Adds this interval to the given timestamp the stated number of times
     *
     * @param timestamp The timestamp of the initial date
     * @param iterations  The number of iterations to add
     * @param tzId        The tzId of the return date
     */
    public long addTo(long timestamp, int iterations, ZoneId tzId) {
        // intervalAmount is a long, so amount times iterations is computed in long arithmetic; the
        // zoned addition follows calendar rules, so one month from 31 January lands on the last
        // day of February.
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), tzId).plus(intervalAmount * iterations, intervalUnit)
                .toInstant().toEpochMilli();
    }

    public long subtractFrom(long timestamp, int iterations, ZoneId tzId) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), tzId).minus(intervalAmount * iterations, intervalUnit)
                .toInstant().toEpochMilli();
    }

    /**
     * Truncate a timestamp to the start of the interval
     */
    public long truncate(long timestamp, ZoneId tzId) {
        ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), tzId);
        ZonedDateTime result;
        // Truncates to the start of the unit only, ignoring the amount: a 15-minute interval turns
        // 10:07:30 into 10:07, and weeks go back to the latest start-of-week day, or stay on it.
        switch (intervalUnit) {
            case MILLIS:
                result = time;
                break;
            case SECONDS:
                result = time.truncatedTo(ChronoUnit.SECONDS);
                break;
            case MINUTES:
                result = time.truncatedTo(ChronoUnit.MINUTES);
                break;
            case HOURS:
                result = time.truncatedTo(ChronoUnit.HOURS);
                break;
            case DAYS:
                result = time.truncatedTo(ChronoUnit.DAYS);
                break;
            case WEEKS:
                result = time.with(TemporalAdjusters.previousOrSame(START_OF_WEEK)).truncatedTo(ChronoUnit.DAYS);
                break;
            case MONTHS:
                result = time.with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS);
                break;
            case YEARS:
                result = time.with(TemporalAdjusters.firstDayOfYear()).truncatedTo(ChronoUnit.DAYS);
                break;
            default:
                throw new RuntimeException("Interval with unit " + intervalUnit + " is not able to be truncated");
        }
        return Utils.toEpochMilli(result);
    }

    @Override
    public boolean equals(Object obj) {
        if (!Objects.isNull(obj)) {
            if (getClass() != obj.getClass()) {
                return false;
            }
        } else {
            return false;
        }
        Interval interval = (Interval) obj;
        // either both are either variable or not
        // (months/years have variable length depending on start date)
        boolean variableInterval = isVariableInterval();
        if (variableInterval != interval.isVariableInterval()) {
            return false;
        } else if (variableInterval) {
            return interval.intervalAmount == intervalAmount && interval.intervalUnit == intervalUnit;
        } else {
            // Fixed intervals compare by length, so 60 minutes equals 1 hour and 7 days equals 1
            // week; variable ones never reach toDuration, which rejects months and years.
            return this.toDuration().toMillis() == interval.toDuration().toMillis();
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same way equals compares, so equal fixed-length intervals such as 24 hours
        // and 1 day share a hash.
        return isVariableInterval() ? Objects.hash(intervalAmount, intervalUnit) : Long.hashCode(toDuration().toMillis());
    }

    /**
     * Returns a duration object representing the interval
     */
    public Duration toDuration() {
        // Weeks are turned into days because Duration.of accepts days but not weeks.
        if (intervalUnit == ChronoUnit.WEEKS) {
            return Duration.of(intervalAmount * 7, ChronoUnit.DAYS);
        }
        return Duration.of(intervalAmount, intervalUnit);
    }

    public long toSeconds() {
        // Uses the unit's standard length, which is an estimate for months and years, and throws
        // ArithmeticException if the product overflows a long.
        return Math.multiplyExact(intervalUnit.getDuration().getSeconds(), intervalAmount);
    }

    public long toMillis() {
        return toSeconds() * 1000;
    }

    @Override
    public String toString() {
        return String.format("Interval: %d %s", intervalAmount, intervalUnit);
    }
}
