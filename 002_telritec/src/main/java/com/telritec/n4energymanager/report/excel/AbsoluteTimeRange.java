/*
 * Turns a relative report period, such as the current or previous day, week, fortnight, month,
 * quarter, year or five-year span, into a fixed pair of epoch-millisecond bounds. Every path ends
 * in the (long, long) constructor. The enum constructors resolve a reference time and pass it to
 * evaluateStart and evaluateEnd. Those shift the reference back where needed and snap it with the
 * dayStart, weekStart, monthStart and yearStart helpers and their End counterparts. Starts are the
 * local midnight that opens a unit, and ends are the midnight that opens the following unit, so a
 * range reads as start inclusive, end exclusive. The static factories only pick a period and
 * range, and they default the reference to now in the system zone.
 */
package com.telritec.n4energymanager.report.excel;

import com.telritec.energyvision.aggregator.Interval;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

/**
 *
 * Coming from the UI a time range definition might be relative such as: last month, this week, etc. This
 * definition of those is relative to the current instant in time. Thus, if one prepares a report on the minute
 * at 0 hours first of January, the report "last month" is going to be set on December and "this week" will be
 * the first week of January with only a few days of it.
 *
 * Instead, by converting each of those into an absolute time range, it is possible to transform those relative
 * definitions into absolute instants in times.
 *
 * For example "last month" is defined as LAST_PERIOD and MONTH resolving to a specific instant.
 *
 */
public class AbsoluteTimeRange {

    /**
     * Chooses between the unit that holds the reference and the one before it; CUSTOM gets no
     * special result, as every branch resolves it exactly as CURRENT_PERIOD.
     */
    public enum TimePeriod {
        CURRENT_PERIOD, LAST_PERIOD, CUSTOM
    }

    /**
     * Span length; FORTNIGHT, QUARTER and YEAR_5 are rolling runs of two weeks, three months and
     * five years anchored on the unit that holds the reference, not calendar-aligned blocks.
     */
    public enum TimeRange {
        DAY, WEEK, FORTNIGHT, MONTH, QUARTER, YEAR, YEAR_5
    }

    /**
     * Bounds in epoch milliseconds, set once by the constructor; when built from the enum or week
     * constructors, end is the first millisecond after the range.
     */
    private long start;
    private long end;

    private AbsoluteTimeRange() {
    }

    public AbsoluteTimeRange(TimePeriod timePeriod, TimeRange range) {
        this(timePeriod, range, ZoneId.systemDefault());
    }

    /**
     * Reads the clock once, so the bounds reflect the moment of construction and do not move
     * afterwards.
     */
    public AbsoluteTimeRange(TimePeriod timePeriod, TimeRange range, ZoneId zoneId) {
        this(timePeriod, range, ZonedDateTime.now(zoneId));
    }

    /**
     * Start and end are computed separately from the same reference, so each case in evaluateStart
     * must shift into the same unit as its matching case in evaluateEnd.
     */
    public AbsoluteTimeRange(TimePeriod timePeriod, TimeRange range, ZonedDateTime reference) {
        this(evaluateStart(timePeriod, range, reference), evaluateEnd(timePeriod, range, reference));
    }

    /**
     * Any sub-millisecond part is dropped, and an instant beyond the long millisecond range makes
     * toEpochMilli throw ArithmeticException.
     */
    public AbsoluteTimeRange(Instant start, Instant end) {
        this(start.toEpochMilli(), end.toEpochMilli());
    }

    /**
     * Values are stored as given, with no check that start precedes end.
     */
    public AbsoluteTimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Constructs a start of week range.
     *
     * @param reference  the current time
     * @param startOfWeek defines the start of the week
     */
    public AbsoluteTimeRange(ZonedDateTime reference, DayOfWeek startOfWeek) {
        // Here the caller picks the week boundary. With MONDAY and a Wednesday reference, start is
        // the previous Monday midnight and end the following Monday midnight. A Monday reference
        // starts that same day, because previousOrSame keeps it while next always moves forward.
        this(weekStart(reference, startOfWeek).toInstant(), weekEnd(reference, startOfWeek).toInstant());
    }

    public static AbsoluteTimeRange startOfWeek(ZonedDateTime reference, DayOfWeek startOfWeek) {
        return new AbsoluteTimeRange(reference, startOfWeek);
    }

    public long start() {
        return start;
    }

    /**
     * Shifts the reference back where the period needs it and snaps it to the start of its unit in
     * the reference's zone. A null range throws NullPointerException from the switch. A null
     * timePeriod counts as current in every case except YEAR_5, whose inner switch throws
     * NullPointerException.
     */
    private static Instant evaluateStart(TimePeriod timePeriod, final TimeRange range, final ZonedDateTime reference) {
        ZonedDateTime ref = reference;
        switch (range) {
            case DAY: {
                if (isLastPeriod(timePeriod)) {
                    ref = reference.minusDays(1);
                }
                return dayStart(ref).toInstant();
            }
            case WEEK:
                if (isLastPeriod(timePeriod)) {
                    ref = reference.minusWeeks(1);
                }
                return weekStart(ref).toInstant();
            // The current fortnight starts at the beginning of last week, giving two weeks that
            // end with the current one; the last fortnight starts at the beginning of the week two
            // weeks back.
            case FORTNIGHT: {
                if (isLastPeriod(timePeriod)) {
                    ref = reference.minusWeeks(2);
                } else {
                    ref = reference.minusWeeks(1);
                }
                return weekStart(ref).toInstant();
            }
            case MONTH: {
                if (isLastPeriod(timePeriod)) {
                    ref = reference.minusMonths(1);
                }
                return monthStart(ref).toInstant();
            }
            // The current quarter is three months ending with the current month, so a reference in
            // May starts on 1 March; the last quarter starts three months back, on 1 February for
            // the same reference.
            case QUARTER: {
                if (isLastPeriod(timePeriod)) {
                    ref = reference.minusMonths(3);
                } else {
                    ref = reference.minusMonths(2);
                }
                return monthStart(ref).toInstant();
            }
            case YEAR: {
                if (isLastPeriod(timePeriod)) {
                    ref = reference.minusYears(1);
                }
                return yearStart(ref).toInstant();
            }
            // The current five years start four years back so that the current year is the fifth;
            // the last period goes back nine years. For a reference in year Y this gives January 1
            // of Y-4 or of Y-9.
            case YEAR_5: {
                switch (timePeriod) {
                    case CURRENT_PERIOD: {
                        ref = reference.minusYears(4);
                        break;
                    }
                    case LAST_PERIOD: {
                        ref = reference.minusYears(9);
                        break;
                    }
                    case CUSTOM: {
                        ref = reference.minusYears(4);
                        break;
                    }
                }
                return yearStart(ref).toInstant();
            }
            // Only reached if TimeRange gains a constant without a case here.
            default: {
                throw new RuntimeException(String.format("time range unsupported %s", range));
            }
        }
    }

    public long end() {
        return end;
    }

    /**
     * Mirrors evaluateStart but returns the exclusive end, the midnight that opens the unit after
     * the last one covered.
     */
    private static Instant evaluateEnd(TimePeriod timePeriod, TimeRange range, ZonedDateTime reference) {
        ZonedDateTime ref = reference;
        switch (range) {
            case DAY: {
                if (isLastPeriod(timePeriod)) {
                    ref = reference.minusDays(1);
                }
                return dayEnd(ref).toInstant();
            }
            case WEEK: {
                if (isLastPeriod(timePeriod)) {
                    ref = reference.minusWeeks(1);
                }
                return weekEnd(ref).toInstant();
            }
            // The current fortnight ends at the next week start after the reference. For the last
            // one the reference becomes the start of the previous week, so the end lands on the
            // start of the current week.
            case FORTNIGHT: {
                if (isLastPeriod(timePeriod)) {
                    ref = weekStart(reference.minusWeeks(2)).plusWeeks(1);
                }
                return weekEnd(ref).toInstant();
            }
            case MONTH: {
                if (isLastPeriod(timePeriod)) {
                    ref = reference.minusMonths(1);
                }
                return monthEnd(ref).toInstant();
            }
            // Last quarter: the start of the month three back plus two months is the start of last
            // month, and its monthEnd is the first of the current month, so a May reference gives
            // 1 February to 1 May.
            case QUARTER: {
                if (isLastPeriod(timePeriod)) {
                    ref = monthStart(reference.minusMonths(3)).plusMonths(2);
                }
                return monthEnd(ref).toInstant();
            }
            case YEAR: {
                if (isLastPeriod(timePeriod)) {
                    ref = reference.minusYears(1);
                }
                return yearEnd(ref).toInstant();
            }
            // The last five years end at the January 1 after Y-5, which is January 1 of Y-4 and
            // meets the start of the current range; the current range ends on January 1 of Y+1.
            case YEAR_5: {
                if (isLastPeriod(timePeriod)) {
                    ref = reference.minusYears(5);
                }
                return yearEnd(ref).toInstant();
            }
            default: {
                throw new RuntimeException(String.format("time range unsupported %s", range));
            }
        }
    }

    private static boolean isLastPeriod(TimePeriod timePeriod) {
        return timePeriod == TimePeriod.LAST_PERIOD;
    }

    /**
     * truncatedTo(DAYS) drops the time of day in the reference's own zone, so every bound is a
     * local midnight.
     */
    private static ZonedDateTime dayStart(ZonedDateTime ref) {
        return ref.truncatedTo(ChronoUnit.DAYS);
    }

    /**
     * Adding a day before truncating yields tomorrow's midnight, the exclusive end of the
     * reference's day.
     */
    private static ZonedDateTime dayEnd(ZonedDateTime ref) {
        return ref.plusDays(1).truncatedTo(ChronoUnit.DAYS);
    }

    /**
     * The week start comes from Interval.START_OF_WEEK; previousOrSame keeps the reference's date
     * when it already falls on that day.
     */
    private static ZonedDateTime weekStart(ZonedDateTime ref) {
        return ref.with(TemporalAdjusters.previousOrSame(Interval.START_OF_WEEK)).truncatedTo(ChronoUnit.DAYS);
    }

    private static ZonedDateTime weekStart(ZonedDateTime reference, DayOfWeek startOfWeek) {
        return reference.with(TemporalAdjusters.previousOrSame(startOfWeek)).truncatedTo(ChronoUnit.DAYS);
    }

    /**
     * Uses next rather than nextOrSame, so a reference on the week-start day ends a full week
     * later rather than at its own start.
     */
    private static ZonedDateTime weekEnd(ZonedDateTime ref) {
        return ref.with(TemporalAdjusters.next(Interval.START_OF_WEEK)).truncatedTo(ChronoUnit.DAYS);
    }

    private static ZonedDateTime weekEnd(ZonedDateTime reference, DayOfWeek startOfWeek) {
        return reference.with(TemporalAdjusters.next(startOfWeek)).truncatedTo(ChronoUnit.DAYS);
    }

    private static ZonedDateTime monthStart(ZonedDateTime ref) {
        return ref.with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS);
    }

    /**
     * firstDayOfNextMonth absorbs month lengths, so 31 January ends on 1 February and December
     * rolls into January of the next year.
     */
    private static ZonedDateTime monthEnd(ZonedDateTime ref) {
        return ref.with(TemporalAdjusters.firstDayOfNextMonth()).truncatedTo(ChronoUnit.DAYS);
    }

    private static ZonedDateTime yearStart(ZonedDateTime ref) {
        return ref.with(TemporalAdjusters.firstDayOfYear()).truncatedTo(ChronoUnit.DAYS);
    }

    private static ZonedDateTime yearEnd(ZonedDateTime ref) {
        return ref.with(TemporalAdjusters.firstDayOfNextYear()).truncatedTo(ChronoUnit.DAYS);
    }

    public static AbsoluteTimeRange today() {
        return today(ZoneId.systemDefault());
    }

    public static AbsoluteTimeRange today(ZoneId zone) {
        return today(ZonedDateTime.now(zone));
    }

    /**
     * Runs from local midnight of ref to the next midnight; yesterday is the same span one day
     * earlier.
     */
    public static AbsoluteTimeRange today(ZonedDateTime ref) {
        return new AbsoluteTimeRange(AbsoluteTimeRange.TimePeriod.CURRENT_PERIOD, AbsoluteTimeRange.TimeRange.DAY, ref);
    }

    public static AbsoluteTimeRange yesterday() {
        return yesterday(ZoneId.systemDefault());
    }

    public static AbsoluteTimeRange yesterday(ZoneId zone) {
        return yesterday(ZonedDateTime.now(zone));
    }

    public static AbsoluteTimeRange yesterday(ZonedDateTime ref) {
        return new AbsoluteTimeRange(AbsoluteTimeRange.TimePeriod.LAST_PERIOD, AbsoluteTimeRange.TimeRange.DAY, ref);
    }

    public static AbsoluteTimeRange thisWeek() {
        return thisWeek(ZoneId.systemDefault());
    }

    public static AbsoluteTimeRange thisWeek(ZoneId zone) {
        return thisWeek(ZonedDateTime.now(zone));
    }

    public static AbsoluteTimeRange thisWeek(ZonedDateTime ref) {
        return new AbsoluteTimeRange(AbsoluteTimeRange.TimePeriod.CURRENT_PERIOD, AbsoluteTimeRange.TimeRange.WEEK, ref);
    }

    public static AbsoluteTimeRange lastWeek() {
        return lastWeek(ZoneId.systemDefault());
    }

    public static AbsoluteTimeRange lastWeek(ZoneId zone) {
        return lastWeek(ZonedDateTime.now(zone));
    }

    public static AbsoluteTimeRange lastWeek(ZonedDateTime ref) {
        return new AbsoluteTimeRange(AbsoluteTimeRange.TimePeriod.LAST_PERIOD, AbsoluteTimeRange.TimeRange.WEEK, ref);
    }

    public static AbsoluteTimeRange thisMonth() {
        return thisMonth(ZoneId.systemDefault());
    }

    public static AbsoluteTimeRange thisMonth(ZoneId zone) {
        return thisMonth(ZonedDateTime.now(zone));
    }

    public static AbsoluteTimeRange thisMonth(ZonedDateTime ref) {
        return new AbsoluteTimeRange(AbsoluteTimeRange.TimePeriod.CURRENT_PERIOD, AbsoluteTimeRange.TimeRange.MONTH, ref);
    }

    public static AbsoluteTimeRange lastMonth() {
        return lastMonth(ZoneId.systemDefault());
    }

    /**
     * Same as the three-argument constructor, with the reference taken first.
     */
    public static AbsoluteTimeRange reportRange(ZonedDateTime ref, TimePeriod period, TimeRange range) {
        return new AbsoluteTimeRange(period, range, ref);
    }

    public static AbsoluteTimeRange lastMonth(ZoneId zone) {
        return lastMonth(ZonedDateTime.now(zone));
    }

    public static AbsoluteTimeRange lastMonth(ZonedDateTime ref) {
        return new AbsoluteTimeRange(AbsoluteTimeRange.TimePeriod.LAST_PERIOD, AbsoluteTimeRange.TimeRange.MONTH, ref);
    }

    public static AbsoluteTimeRange thisYear() {
        return thisYear(ZoneId.systemDefault());
    }

    public static AbsoluteTimeRange thisYear(ZoneId zone) {
        return thisYear(ZonedDateTime.now(zone));
    }

    public static AbsoluteTimeRange thisYear(ZonedDateTime ref) {
        return new AbsoluteTimeRange(AbsoluteTimeRange.TimePeriod.CURRENT_PERIOD, AbsoluteTimeRange.TimeRange.YEAR, ref);
    }

    public static AbsoluteTimeRange lastYear() {
        return lastYear(ZoneId.systemDefault());
    }

    public static AbsoluteTimeRange lastYear(ZoneId zone) {
        return lastYear(ZonedDateTime.now(zone));
    }

    public static AbsoluteTimeRange lastYear(ZonedDateTime ref) {
        return new AbsoluteTimeRange(AbsoluteTimeRange.TimePeriod.LAST_PERIOD, AbsoluteTimeRange.TimeRange.YEAR, ref);
    }

    public static AbsoluteTimeRange current5Years() {
        return current5Years(ZoneId.systemDefault());
    }

    public static AbsoluteTimeRange current5Years(ZoneId zone) {
        return current5Years(ZonedDateTime.now(zone));
    }

    /**
     * Covers the year of ref and the four years before it.
     */
    public static AbsoluteTimeRange current5Years(ZonedDateTime ref) {
        return new AbsoluteTimeRange(AbsoluteTimeRange.TimePeriod.CURRENT_PERIOD, AbsoluteTimeRange.TimeRange.YEAR_5, ref);
    }

    public static AbsoluteTimeRange last5Years() {
        return last5Years(ZoneId.systemDefault());
    }

    public static AbsoluteTimeRange last5Years(ZoneId zone) {
        return last5Years(ZonedDateTime.now(zone));
    }

    /**
     * Covers the five years just before those of current5Years.
     */
    public static AbsoluteTimeRange last5Years(ZonedDateTime ref) {
        return new AbsoluteTimeRange(AbsoluteTimeRange.TimePeriod.LAST_PERIOD, AbsoluteTimeRange.TimeRange.YEAR_5, ref);
    }

}
