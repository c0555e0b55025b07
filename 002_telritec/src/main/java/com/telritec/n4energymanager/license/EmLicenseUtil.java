/*
 * Interprets license maintenance dates. An integer attribute is decoded into a BAbsTime, which is
 * compared with the build's release day to decide validity or with the current time to decide
 * expiry, and is rendered as a status string.
 */
package com.telritec.n4energymanager.license;

import com.telritec.n4energymanager.util.EV;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;

public final class EmLicenseUtil {

  /**
   * @return true if release date is after maintenance expiration date.
   */
  public final static boolean isMaintenanceInvalid(BAbsTime maintenanceEndTime) {
    return getEvReleaseDate().isAfter(maintenanceEndTime);
  }

  static final boolean isMaintenanceExpired(BAbsTime maintenanceEndTime) {
    BAbsTime now=BAbsTime.now();
    return now.isAfter(maintenanceEndTime);
  }


  public final static String getMaintenanceStatusString(BAbsTime maintenanceEndTime)
  {
    // A time at epoch millis 0 reports no maintenance.
    if (maintenanceEndTime.getMillis() == 0) return "No Maintenance";
    // The month is zero-padded to two digits but the day is not, so the ninth day prints as 9.
    return String.format("Maintenance %s on %s-%02d-%s",
        isMaintenanceExpired(maintenanceEndTime)?"ended":"ends",
        maintenanceEndTime.getYear(),
        maintenanceEndTime.getMonth().getMonthOfYear(),
        maintenanceEndTime.getDay());
  }

  public final static BAbsTime getMaintenanceExpirationTime(int attributeValue)
  {
    BAbsTime maintenanceExpirationTime = BAbsTime.NULL;
    if (attributeValue == 0)
      return maintenanceExpirationTime;
    String sAttributeVal = Integer.toString(attributeValue);
    // Digits are read as yyyyMMdd, and the month is shifted to the zero-based BMonth index, so
    // month digits 03 give index 2. A value with fewer than seven digits throws from substring or
    // parseInt.
    int year = Integer.parseInt(sAttributeVal.substring(0, 4));
    int month = Integer.parseInt(sAttributeVal.substring(4,6)) - 1;
    int day = Integer.parseInt(sAttributeVal.substring(6));
    maintenanceExpirationTime = BAbsTime.make(year, BMonth.make(month), day);
    return maintenanceExpirationTime;
  }

   /**
    * @return BAbsTime for the release day at midnight, without the time of day of EV.buildTime()
    */
   static BAbsTime getEvReleaseDate() {
      final BAbsTime buildTime = EV.buildTime();
      // Keeping only the date and the build time zone makes isMaintenanceInvalid compare against
      // the start of the release day rather than the exact build instant.
      return BAbsTime.make(buildTime.getDate(), BTime.MIDNIGHT, buildTime.getTimeZone());
   }
}
