/*
 * Chooses the runtime environment from a Java system property, defaulting to production when the
 * property is unset or unknown.
 */
package com.telritec.n4energymanager.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

public enum HostEnvironment {
  DEVELOPMENT, TEST, PRODUCTION;

  /**
   * Represents the java system property denoting the runtime environment
   * <p>
   * use -Dn4EnergyManager.env to pass values on runtime
   */
  public static final String JAVA_PROP = "n4EnergyManager" + ".env";

  /**
   * Keys are lower-case constant names, built once when the enum is loaded.
   */
  private static final HashMap<String, HostEnvironment> cache = setCacheFromHostEnvironmentValues();

  public static HostEnvironment get() {

    // The property is read on every call, so a later change takes effect.
    final String mode = System.getProperty(JAVA_PROP, PRODUCTION.name());

    // Matching ignores case: -Dn4EnergyManager.env=Test gives TEST.
    final HostEnvironment env = cache.get(mode.toLowerCase());
    // An unknown value such as staging is logged as an error that lists the allowed keys, and
    // PRODUCTION is returned.
    if (Objects.isNull(env)) {
      EvLog.error(String.format("unknown %s value [%s]. allowed values: %s", JAVA_PROP, mode, Arrays.toString(cache
        .keySet().toArray())));
      return PRODUCTION;
    } else return env;
  }

  @Override public String toString() {
    return this.name().toLowerCase();
  }

  private static HashMap<String, HostEnvironment> setCacheFromHostEnvironmentValues() {
    final HashMap<String, HostEnvironment> cache = new HashMap<>();
    Arrays.stream(HostEnvironment.values()).forEach(v -> cache.put(v.name().toLowerCase(), v));
    return cache;
  }
}
