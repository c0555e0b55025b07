/*
 * Holds an ordered time series of long millisecond timestamps and float values in two Tablesaw
 * columns, and derives new series from it by filtering or mapping values. Points enter through
 * add, which requires non-decreasing timestamps and sets the start time from the first point;
 * lastTime always tracks the latest timestamp added. A closed flag gates append and map, and every
 * derived series is returned already closed. Offline and inactivity checks compare lastTime and
 * the trailing run of equal values against an interval, which is either supplied or inferred by
 * Aggregator from the timestamps.
 */
package com.telritec.energyvision.aggregator;

import com.github.lwhite1.tablesaw.api.FloatColumn;
import com.github.lwhite1.tablesaw.api.LongColumn;
import com.github.lwhite1.tablesaw.api.Table;

import it.unimi.dsi.fastutil.floats.FloatIterator;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeSeries {

  protected static Logger LOGGER = Logger.getLogger("aggregator.ts");
  protected final LongColumn timestamps = new LongColumn("timestamp");
  /**
   * Values are stored as float, so doubles passed to add or setValue lose precision beyond float
   * range.
   */
  protected final FloatColumn values = new FloatColumn("value");
  protected final Table resultTable = Table.create("Time Series", timestamps, values);

  protected long startTime;
  protected long lastTime;

  /**
   * Set once by close and never cleared; a closed series can still be added to, as only append and
   * map check this flag.
   */
  protected boolean closed = false;

  protected int integrityTolerance;

  protected double integrityThreshold;

  public TimeSeries() {
    // The start time defaults to zero until the first add replaces it.
    setStartTime(0L);
  }

  public TimeSeries(int integrityTolerance, double integrityThreshold) {
    setStartTime(0L);
    this.integrityTolerance = integrityTolerance;
    this.integrityThreshold = integrityThreshold;
  }

  /**
   * Returns a series that is already closed, so it can be appended to another series or mapped
   * straight away.
   */
  public static TimeSeries empty(int integrityTolerance, double integrityThreshold) {
    TimeSeries series = new TimeSeries(integrityTolerance, integrityThreshold);
    series.close();
    return series;
  }

  public void setIntegrityPrecision() {
  }

  public long getTimestamp(int i) {
    return timestamps.get(i);
  }

  public double getValue(int i) {
    return values.get(i);
  }

  public void setValue(int i, double value) {
    values.set(i, (float) value);
  }

  public int size() {
    return values.size();
  }

  public double sum() {
    return values.sum();
  }

  public double mean() {
    double mean = values.mean();
    // Any non-finite mean is reported as 0.
    return Double.isFinite(mean) ? mean : 0;
  }

  public boolean containsOnlyZeros() {
    float val;
    for (FloatIterator iterator = values.iterator(); iterator.hasNext(); ) {
      val = iterator.next();
      // Values within 1e-6 of zero count as zero; an empty series returns true.
      if (Math.abs(val) > 1e-6) return false;
    }
    return true;
  }

  public void close() {
    if (closed) return;
    closed = true;
  }

  public String print() {
    return resultTable.print();
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public void setStartTime(long startTime) {
    // Start time may change only while the series is empty. It also resets lastTime, so an empty
    // series spans a single instant.
    if (!isEmpty()) {
      throw new RuntimeException("Can not set start time for non-empty result");
    }
    this.startTime = startTime;
    lastTime = startTime;
  }

  public boolean isOffline(Interval interval) {

    long now = Instant.now().toEpochMilli();

    // An empty series counts as offline with any interval.
    if (isEmpty()) {
      return true;
    }
    LOGGER.fine(interval.toString());
    // Offline means the newest point is older than one interval before the current time, measured
    // in the system default zone.
    long offlineBoundary = interval.subtractFrom(now, 1, ZoneId.systemDefault());
    LOGGER.fine(
        String.format(
            "Offline boundary: %d, lastTime: %d",
            offlineBoundary,
            lastTime
        )
    );
    return lastTime < offlineBoundary;
  }

  public boolean isOffline() {

    long now = Instant.now().toEpochMilli();

    try {
      Interval interval = this.getInputInterval();
      LOGGER.fine(interval.toString());
      // Here the interval is inferred from the data, and two intervals of slack are allowed
      // instead of one.
      long offlineBoundary = interval.subtractFrom(now, 2, ZoneId.systemDefault());
      LOGGER.fine(String.format(
          "Offline boundary: %d, lastTime: %d", offlineBoundary, lastTime
        )
      );
      return (lastTime < offlineBoundary) || isEmpty();
    } catch (DataIntegrityException e) {
      LOGGER.log(Level.SEVERE, "No Interval", e);
      // When no interval can be inferred, the series is reported as online.
      return false;
    }
  }

  public long getInactiveStart(Interval interval)
      throws DataIntegrityException {
    int size = size();

    long startTime = getStartTime();
    long endTime = getLastTime();

    // The series must span at least one interval from its first to its last point before
    // inactivity is judged.
    if (endTime < interval.addTo(startTime, 1, ZoneId.systemDefault())) {
      throw new DataIntegrityException(
          "Time series too small to be inactive");
    }

    double lastValue = getValue(size - 1);
    long since = getTimestamp(size - 1);
    int j = 1;
    for (; j < size; j++) {
      double value = getValue(size - j - 1);
      if (!Utils.checkDoubleEquality(value, lastValue)) {
        // A differing value ends the trailing run of equal values. The run, from since to the last
        // point, must cover at least one interval. Example with timestamps 0, 10, 20, 30, values
        // 5, 3, 3, 3 and an interval of 15: the walk sets since to 20 and then 10, hits 5 at index
        // 0, 30 is not below 25, so it returns 10.
        if (endTime < interval.addTo(since,1, ZoneId.systemDefault())) {
          throw new DataIntegrityException("Not inactive");
        } else {
          break;
        }
      }
      since = getTimestamp(size - j - 1);
    }
    // If every value equals the last one, the first timestamp is returned.
    return since;
  }

  public long getInactiveStart()
      throws DataIntegrityException {
    int INACTIVITY_THRESHOLD = 20;

    int size = size();

    // The count-based variant needs at least 20 samples in total.
    if (size < INACTIVITY_THRESHOLD) {
      throw new DataIntegrityException(
          "Time series too small to be inactive");
    }

    double lastValue = getValue(size - 1);
    long since = getTimestamp(size - 1);
    int j = 1;
    for (; j < size; j++) {
      double value = getValue(size - j - 1);
      if (!Utils.checkDoubleEquality(value, lastValue)) {
        // At this point j equals the number of equal trailing samples, so the run must hold at
        // least 20 samples. Otherwise the series is still active.
        if (j < INACTIVITY_THRESHOLD) {
          throw new DataIntegrityException("Not inactive");
        } else {
          break;
        }
      }
      since = getTimestamp(size - j - 1);
    }
    return since;
  }

  public long getLastTime() {
    return lastTime;
  }

  public void add(long timestamp, double value) {
    // The first point fixes the start time. Later points may repeat the last timestamp but never
    // go back in time.
    if (isEmpty()) {
      setStartTime(timestamp);
    } else if (timestamp < lastTime) {
      throw new RuntimeException(
          String.format(
              "Can not add value with timestamp older than last received. %d < %d",
              timestamp,
              lastTime
          )
      );
    }
    timestamps.add(timestamp);
    values.add(value);
    lastTime = timestamp;
  }

  public void append(TimeSeries timeSeries) {
    if (!timeSeries.closed) {
      throw new RuntimeException("Can't append an open time series to another series");
    }
    // The appended series must start strictly after this one ends; equal boundary timestamps are
    // rejected.
    if (lastTime >= timeSeries.startTime) {
      throw new RuntimeException("Time series being appended does not start after this one");
    }
    int size = timeSeries.size();
    for (int i = 0; i < size; i++) {
      add(timeSeries.timestamps.get(i), timeSeries.values.get(i));
    }
  }

  public Interval getInputInterval() throws DataIntegrityException {
    // The inferred interval depends on the integrity settings given at construction. Series made
    // by filter or map use the no-argument constructor, so theirs are zero.
    return Aggregator.calculateInputInterval(timestamps, this.integrityTolerance, this.integrityThreshold);
  }

  @Override
  public String toString() {
    return toString("Time Series");
  }

  String toString(String seriesType) {
    int size = size();
    if (size == 0) {
      return String.format(
          "%s { No values from %s}",
          seriesType,
          Utils.toDate(startTime)
      );
    } else {
      return String.format(
          "%s { %d values from %s to %s }",
          seriesType,
          size,
          Utils.toDate(startTime),
          Utils.toDate(lastTime)
      );
    }
  }

  private TimeSeries filter(DatePredicate datePredicate) {
    return filter(datePredicate, ZoneId.systemDefault());
  }

  private TimeSeries filter(DatePredicate datePredicate, ZoneId tzId) {
    return filter((Predicate<Long>) timestamp -> datePredicate.test(Utils.toDate(timestamp, tzId)));
  }

  private TimeSeries filter(Predicate<Long> timestampPredicate) {
    return filter(timestampPredicate, Long.MAX_VALUE);
  }

  public TimeSeries filter(long startTime, long endTime) {
    // Half-open range: start is included, end excluded. An empty result takes endTime as its start
    // time.
    return filter(timestamp -> timestamp >= startTime && timestamp < endTime, endTime);
  }

  public TimeSeries filterFrom(long startTime) {
    return filter((Predicate<Long>) timestamp -> timestamp >= startTime);
  }

  public TimeSeries rollup(long startTime, long endTime, long rollupValue) {
    // Keeps points whose offset from startTime is an exact multiple of rollupValue. For example,
    // start 0 and rollup 900000 keep 0, 900000, 1800000 and so on. A rollupValue of zero throws
    // ArithmeticException.
    return filter(timestamp -> ((timestamp - startTime) % rollupValue) == 0, endTime);
  }

  /**
   * Copies matching points in their original order into a new series. The default start time is
   * applied only when nothing matched; filterFrom and the date filters pass Long.MAX_VALUE.
   */
  private TimeSeries filter(Predicate<Long> timestampPredicate, long defaultStartTime) {
    TimeSeries result = new TimeSeries();
    int size = size();
    for (int i = 0; i < size; i++) {
      long timestamp = timestamps.get(i);
      if (timestampPredicate.test(timestamp)) {
        result.add(
            timestamp,
            values.get(i)
        );
      }
    }
    if (result.isEmpty()) {
      result.setStartTime(defaultStartTime);
    }
    result.close();
    return result;
  }

  public TimeSeries filterCurrentYear() {
    ZonedDateTime now = ZonedDateTime.now();
    // The date filters read the clock once per call and convert each timestamp in the system
    // default zone.
    return filter((DatePredicate) date -> now.getYear() == date.getYear());
  }

  public TimeSeries filterLastYear() {
    ZonedDateTime now = ZonedDateTime.now();
    return filter((DatePredicate) date -> now.getYear() - 1 == date.getYear());
  }

  public TimeSeries filterLastTwoYears() {
    ZonedDateTime now = ZonedDateTime.now();
    return filter((DatePredicate) date -> now.getYear() == date.getYear() || now.getYear() - 1 == date.getYear());
  }

  public TimeSeries filterCurrentMonth() {
    ZonedDateTime now = ZonedDateTime.now();
    return filter((DatePredicate) date -> now.getYear() == date.getYear() && now.getMonthValue() == date.getMonthValue());
  }

  public TimeSeries filterLastMonth() {
    ZonedDateTime now = ZonedDateTime.now();
    // Months are numbered as 12 × year + month, so for a current month of January in year Y the
    // target is 12Y, the same number as December of Y − 1.
    return filter(
        (DatePredicate) date -> (12 * now.getYear()) + now.getMonthValue() - 1 == (12 * date.getYear()) + date.getMonthValue()
    );
  }

  public TimeSeries filterCurrentWeek(DayOfWeek startOfWeek) {
    ZonedDateTime now = ZonedDateTime.now();
    return filter(
        (DatePredicate) date -> Utils.isSameWeek(now, date, startOfWeek)
    );
  }

  public TimeSeries filterLastWeek(DayOfWeek startOfWeek) {
    // Last week is the week containing the time exactly seven days before now, with weeks starting
    // on startOfWeek.
    ZonedDateTime lastWeek = ZonedDateTime.now().minusWeeks(1);
    return filter(
        (DatePredicate) date -> Utils.isSameWeek(lastWeek, date, startOfWeek)
    );
  }

  public TimeSeries filterYesterday() {
    ZonedDateTime yesterday = ZonedDateTime.now().minusDays(1);
    return filter(
        (DatePredicate) date -> Utils.sameDay(yesterday, date)
    );
  }

  public TimeSeries filterToday() {
    ZonedDateTime now = ZonedDateTime.now();
    return filter(
        (DatePredicate) date -> Utils.sameDay(now, date)
    );
  }

  public TimeSeries filterCurrentHour() {
    ZonedDateTime now = ZonedDateTime.now();
    return filter(
        (DatePredicate) date -> Utils.sameHour(now, date)
    );
  }

  public TimeSeries filterLastHour() {
    ZonedDateTime lastHour = ZonedDateTime.now().minusHours(1);
    return filter(
        (DatePredicate) date -> Utils.sameHour(lastHour, date)
    );
  }

  public String toJSONArray() {
    StringBuilder sb = new StringBuilder("[");
    int size = size();
    if (size == 0) {
      return sb.append("]").toString();
    }
    int finalIndex = size - 1;
    // Every element but the last gets a trailing comma, so the array has no dangling separator.
    for (int i = 0; i < finalIndex; i++) {
      sb.append(getJSON(i)).append(",");
    }
    return sb.append(getJSON(finalIndex)).append("]").toString();
  }

  public String getJSON(int i) {
    return "{\"ts\":" + timestamps.get(i) + ",\"v\":" + values.get(i) + "}";
  }

  public TimeSeries map(MapFunction function) {
    // Only closed series may be mapped. The result keeps the timestamps, is closed, and goes
    // through add, so it obeys the same ordering rule.
    if (!closed) throw new RuntimeException("Series must be closed to perform mathematical transformations");
    TimeSeries series = new TimeSeries();
    int size = size();
    for (int i = 0; i < size; i++) {
      series.add(
          timestamps.get(i),
          function.apply((double) values.get(i))
      );
    }
    series.close();
    return series;
  }

  public TimeSeries plus(double constant) {
    return map(value -> value + constant);
  }

  public TimeSeries subtract(double constant) {
    return map(value -> value - constant);
  }

  public TimeSeries multiply(double constant) {
    return map(value -> value * constant);
  }

  public TimeSeries divide(double constant) {
    // Division by zero follows double arithmetic and gives infinity or NaN rather than throwing.
    return map(value -> value / constant);
  }

  public long getStartTime() {
    return this.startTime;
  }

  public boolean equalsDomain(TimeSeries series) {
    // Compares only the first and last timestamps, not the number of points or their values.
    return startTime == series.startTime && lastTime == series.lastTime;
  }

  public boolean isOverlapping(TimeSeries series) {
    // Closed-range overlap: series that only touch at one endpoint count as overlapping.
    return series.lastTime >= startTime && this.lastTime >= series.startTime;
  }
}
