/*
 * Binds a fixed ZoneId to an Interval, so truncate, addTo, next and subtractFrom can be called
 * without a zone. Each forwards to the parent overload that takes a zone, passing the stored one.
 */
package com.telritec.energyvision.aggregator;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

public class ZonedInterval extends Interval {

  private final ZoneId zoneId;

  public ZonedInterval(long intervalAmount, ChronoUnit intervalUnit, ZoneId zoneId) {
    super(intervalAmount, intervalUnit);
    this.zoneId = zoneId;
  }

  public ZonedInterval(Interval interval, ZoneId zoneId) {
    // Copies amount and unit from the given interval.
    this(interval.getIntervalAmount(), interval.getIntervalUnit(), zoneId);
  }

  public ZoneId getTimezone() {
    return zoneId;
  }

  public long truncate(long timestamp) {
    return super.truncate(timestamp, zoneId);
  }

  public long addTo(long timestamp, int iterations) {
    return super.addTo(timestamp, iterations, zoneId);
  }

  public long next(long timestamp) {
    return super.next(timestamp, zoneId);
  }

  public long subtractFrom(long timestamp, int iterations) {
    return super.subtractFrom(timestamp, iterations, zoneId);
  }
}
