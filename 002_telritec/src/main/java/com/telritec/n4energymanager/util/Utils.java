package com.telritec.n4energymanager.util;

import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.TimePeriod;
import com.telritec.n4energymanager.report.excel.AbsoluteTimeRange;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.units.BUnit;

public final class Utils {
  private Utils() {
  }

  public static Context getRoundingCx(int precision) {
    // The precision is wrapped as numeric facets and used as a formatting context.
    return BFacets.makeNumeric(precision);
  }

  public static String getUnits(BFacets facets, String def) {
    // Treats a units facet equal to BUnit.NULL the same as a missing one. Otherwise the value is
    // returned trimmed.
    String units = facets.gets("units", null);
    if (units != null && !units.equals(BUnit.NULL.toString())) {
      return units.trim();
    } else {
      return def;
    }
  }

  public static String getEmVersion() {
    return Sys.getRegistry().getModule("n4EnergyManager", RuntimeProfile.rt).getVendorVersion().toString();

  }

  /**
   * Returns date/time in current timezone.
   * @param timestamp if is in milliseconds (epoch).
   */
  public static ZonedDateTime toLocalTime(long timestamp) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
  }

  /**
   * Returns date/time in UTC.
   * @param timestamp if is in milliseconds (epoch).
   */
  public static ZonedDateTime toUTCTime(long timestamp) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.UTC);
  }

  /**
   * Returns the start of the given month in UTC.
   * @param year the year to represent
   * @param month the month-of-year to represent
   */
  public static ZonedDateTime utcMonth(int year, int month) {
    // The month runs from 1 to 12, and out-of-range values throw DateTimeException.
    return ZonedDateTime.of(year, month, 1, 0, 0, 0, 0, ZoneOffset.UTC);
  }

  public static String getThisJvmLocation() {
    String jvmLocation;
    if (System.getProperty("os.name").startsWith("Win")) {
      jvmLocation = System.getProperties().getProperty("java.home") + File.separator + "bin" + File.separator
        + "java.exe";
    } else {
      jvmLocation = System.getProperties().getProperty("java.home") + File.separator + "bin" + File.separator
        + "java";
    }
    return jvmLocation;
  }

  public static boolean isJvm64() {
    // Relies on the VM name containing "64-Bit".
    return System.getProperties().getProperty("java.vm.name").contains("64-Bit");
  }

  public static String hash(String v, String algorithm) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      EV.logException(e);
      // For an unknown algorithm this returns an empty string, logged only at FINEST.
      return "";
    }
    // getBytes uses the platform default charset, so non-ASCII input can hash differently on
    // different hosts. A SHA-256 digest of 32 bytes encodes to 44 Base64 characters.
    byte[] hash = digest.digest(v.getBytes());
    return Base64.getEncoder().encodeToString(hash);
  }

  public static final String SHA_256_ALGORITHM = "SHA-256";

  public static String sha256hash(String v) {
    return hash(v, SHA_256_ALGORITHM);
  }

  private static BOrd getModuleOrd(String path) {
    return BOrd.make(String.format("module://n4EnergyManager/%s", path));
  }

  /**
   * Converts Ord to a relative Slot Path from a component.
   */
  public static BOrd relativiseOrd(final BOrd from, final BOrd to) {
    // Resolves the ord, which must point at a component.
    return relativiseOrd((BComponent) from.get(), to);
  }

  /**
   * Converts Ord to a relative Slot Path from a component.
   */
  public static BOrd relativiseOrd(BComponent bc, BOrd ordTo) {
    // Builds a slot path relative to bc. With base names [Drivers, Net, Dev] and target names
    // [Drivers, Net, Pts, X], the common prefix ends at i = 2, upCount is 1, and the result is
    // slot:../Pts/X.
    String[] baseNames = bc.getSlotPath().getNames();
    int baseSize = baseNames.length;
    if (ordTo.isNull()) {
      return null;
    }
    OrdQuery[] queries = ordTo.parse();
    if (queries.length == 0) {
      return null;
    }
    int index = 0;
    String queryScheme = queries[index].getScheme();
    // A memory ord has two queries before the slot query. With exactly two queries there is no
    // slot part.
    if (queryScheme.equals("memory")) {
      if (queries.length == 2) {
        return null;
      }
      index += 2;
    } else if (queryScheme.equals("station") || queryScheme.equals("bog")) {
      if (queries.length == 1) {
        return null;
      }
      index += 1;
    }

    if (!queries[index].getScheme().equals("slot")) {
      return null;
    }
    SlotPath destinationPath = (SlotPath) queries[index];
    String[] destinationNames = destinationPath.getNames();
    if (destinationNames.length == 0) {
      return null;
    }
    // The first names must match or the result is null.
    if (!destinationNames[0].equals(baseNames[0])) {
      // Cross station
      return null;
    }
    StringBuilder sb = new StringBuilder();
    int i;
    for (i = 1; i < destinationNames.length; i++) {
      if (i >= baseSize) {
        break;
      }
      if (!baseNames[i].equals(destinationNames[i])) {
        break;
      }
    }
    int upCount = baseSize - i;
    for (int j = 0; j < upCount; j++) {
      if (sb.length() > 0) {
        sb.append("/");
      }
      sb.append("..");
    }
    for (int j = i; j < destinationNames.length; j++) {
      if (sb.length() > 0) {
        sb.append("/");
      }
      sb.append(destinationNames[j]);
    }
    String relative = sb.toString();
    List<OrdQuery> allQueries = new ArrayList<>();
    allQueries.add(new SlotPath("slot", relative));
    // Queries that follow the slot query are kept after the new relative slot query.
    for (int j = index + 1; j < queries.length; j++) {
      allQueries.add(queries[j]);
    }
    return BOrd.make(allQueries.toArray(new OrdQuery[0]));
  }


  /**
   * Strips file extension
   *
   * @return a file name without an extension (or original file if is not applicable)
   */
  public static String stripFileExtension(final String fileName) {
    final String extension = FileUtil.getExtension(fileName);
    if (Objects.isNull(extension) || extension.length() == 0) {
      return fileName;
    }
    // Cuts at the last occurrence of "." plus the extension. When the extension is csv, data.csv
    // becomes data.
    final int extensionStart = fileName.lastIndexOf("." + extension);
    if (extensionStart == -1) {
      return fileName;
    }
    return fileName.substring(0, extensionStart);
  }

  /**
   * Returns a time period enum
   *
   * @param start start of the time range
   * @param end   end of a time range
   * @return an enum value that represents this time range
   */
  public static TimePeriod getTimeTag(final long start, final long end) {
    // The end argument is treated as inclusive and compared as end + 1 against each range end.
    // Only exact millisecond matches count, and anything else is RANDOM.
    final AbsoluteTimeRange year = AbsoluteTimeRange.thisYear();
    final AbsoluteTimeRange lastYear = AbsoluteTimeRange.lastYear();

    final long endCorrected = (end + 1);
    if (year.start() == start && year.end() == endCorrected) {
      return TimePeriod.YEAR;
    }
    if (lastYear.start() == start && lastYear.end() == endCorrected) {
      return TimePeriod.LAST_YEAR;
    }

    final AbsoluteTimeRange month = AbsoluteTimeRange.thisMonth();
    final AbsoluteTimeRange lastMonth = AbsoluteTimeRange.lastMonth();
    if (month.start() == start && month.end() == endCorrected) {
      return TimePeriod.MONTH;
    }
    if (lastMonth.start() == start && lastMonth.end() == endCorrected) {
      return TimePeriod.LAST_MONTH;
    }

    final ZonedDateTime ref = ZonedDateTime.now();
    // The week uses the user-defined start of week. Last week is the same computation for a moment
    // seven days earlier.
    final AbsoluteTimeRange week = AbsoluteTimeRange.startOfWeek(ref, BN4EnergyManager.getUserDefinedStartOfWeek());
    final AbsoluteTimeRange lastWeek = AbsoluteTimeRange
      .startOfWeek(ref.minusDays(7L), BN4EnergyManager.getUserDefinedStartOfWeek());
    if (week.start() == start && week.end() == endCorrected) {
      return TimePeriod.WEEK;
    }
    if (lastWeek.start() == start && lastWeek.end() == endCorrected) {
      return TimePeriod.LAST_WEEK;
    }

    final AbsoluteTimeRange day = AbsoluteTimeRange.today();
    final AbsoluteTimeRange lastDay = AbsoluteTimeRange.yesterday();
    if (day.start() == start && day.end() == endCorrected) {
      return TimePeriod.DAY;
    }
    if (lastDay.start() == start && lastDay.end() == endCorrected) {
      return TimePeriod.LAST_DAY;
    }

    return TimePeriod.RANDOM;
  }

  private static boolean isStartAndEndOfYear(final ZonedDateTime startDate, final ZonedDateTime endDate) {
    return startDate.getDayOfYear() == 1
      && endDate.getMonthValue() == 12
      && endDate.getDayOfMonth() == 31;
  }

  private static boolean isStartAndEndOfMonth(final ZonedDateTime startDate, final ZonedDateTime endDate) {
    return startDate.getDayOfMonth() == 1
      && (endDate.getDayOfMonth() == endDate.toLocalDate().lengthOfMonth());
  }

  /**
   * Accepts only weeks that run from Sunday to Saturday.
   */
  private static boolean isStartAndEndOfWeek(final ZonedDateTime startDate, final ZonedDateTime endDate) {
    return endDate.minusDays(6L).isEqual(startDate)
      && startDate.getDayOfWeek() == DayOfWeek.SUNDAY
      && endDate.getDayOfWeek() == DayOfWeek.SATURDAY;
  }

  private static boolean isTheSameDay(final ZonedDateTime startDate, final ZonedDateTime endDate) {
    // Compares the day of the month only, so month and year are not checked.
    return startDate.getDayOfMonth() == endDate.getDayOfMonth();
  }

  /**
   * Compares two float number containing the fact they aren't guaranteed to be canonic representation
   *
   * @param f1 first value
   * @param f2 second value
   * @return true if both floats are considered equal or false otherwise
   */
  public static boolean isEqual(float f1, float f2) {
    // Matches bit-level ordering with no tolerance. NaN equals NaN, while 0.0f and -0.0f differ.
    return Float.compare(f1, f2) == 0;
  }

  /**
   * Compares two double number containing the fact they aren't guaranteed to be canonic representation
   *
   * @param d1 first value
   * @param d2 second value
   * @return true if both doubles are considered equal or false otherwise
   */
  public static boolean isEqual(double d1, double d2) {
    return Double.compare(d1, d2) == 0;
  }

}
