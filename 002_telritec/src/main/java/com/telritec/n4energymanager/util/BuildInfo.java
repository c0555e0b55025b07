/*
 * Reads the build commit, version and timestamp for the module that holds this class from the
 * Niagara registry, once, when the class is loaded. The values are kept in a private Properties
 * table. The module key is derived from the name of the jar that the class was loaded from. A
 * failure during loading is logged at FINE, and the entries not yet set stay absent, so the
 * matching getters return an empty Optional.
 */
package com.telritec.n4energymanager.util;

import com.tridium.nre.util.tuple.Pair;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Sys;

public final class BuildInfo
{

  private BuildInfo() {}

  private static final Logger LOG = EV.LOG;
  /**
   * Written only by init; the getters treat a missing key as unknown.
   */
  private static final Properties PROPS = new Properties();
  private static final String BUILD_TIMESTAMP = "Build-Timestamp";
  private static final String BUILD_COMMIT = "Build-Commit";
  private static final String BUILD_VERSION = "Build-Version";

  /**
   * Loads the build info before any getter can run.
   */
  static
  {
    init();
  }

  public static Optional<String> getBuildCommit()
  {
    return Optional.ofNullable(PROPS.getProperty(BUILD_COMMIT));
  }

  public static Optional<String> getBuildVersion()
  {
    return Optional.ofNullable(PROPS.getProperty(BUILD_VERSION));
  }

  public static Optional<Long> getBuildTimestamp()
  {
    try
    {
      // A missing key gives empty, and so does a value that Long.valueOf cannot parse, after the
      // exception is logged at FINE.
      if( PROPS.containsKey(BUILD_TIMESTAMP))
      {
        long buildTimeStamp = Long.valueOf(PROPS.getProperty(BUILD_TIMESTAMP));
        return Optional.of(buildTimeStamp);
      }
    } catch (Exception e)
    {
      LOG.log(Level.FINE, e.getMessage(), e);
    }
    return Optional.empty();
  }

  /**
   * Assumes how runtime modules are named.
   */
  private static String getJarParentPath(final Class cls)
  {
    // Resolves the class file next to the class itself, so the URL shows where the class was
    // loaded from.
    final URL classResource = cls.getResource(cls.getSimpleName() + ".class");
    if (classResource == null)
    {
      throw new RuntimeException("Resource of enclosing class is null");
    }

    final String url = classResource.toString();

    // Only jar URLs are handled; a class loaded from a directory or any other scheme ends in the
    // exception below.
    if (url.startsWith("jar:file:"))
    {
      // Keeps the jar's file URL and drops the entry path, so jar:file:/m/abc-rt.jar!/x/Y.class
      // becomes file:/m/abc-rt.jar.
      final String path = url.replaceAll("^jar:(file:.*[.]jar)!/.*", "$1");
      try
      {
        // Going through a URI turns the file URL into a platform path and decodes escapes such as
        // %20.
        return Paths.get(new URL(path).toURI()).toString();
      }
      catch (Exception e)
      {
        throw new RuntimeException("Invalid Jar file URL string");
      }
    }

    throw new RuntimeException("Invalid Jar file URL string");
  }

  private static Pair<String, Optional<String>> getModuleSpec(final Class cls) throws Exception
  {
    final String jarPath = getJarParentPath(cls);
    // Takes the file name after the last separator, cuts it at the first dot, then splits it at
    // the first dash: abc-rt.jar gives (abc, rt), while abc.jar gives (abc, empty).
    final String childPath = jarPath.substring(jarPath.lastIndexOf(File.separator) + 1 );
    final String name = childPath.substring(0, childPath.indexOf("."));
    if( name.contains("-"))
    {
      final int dashPos = name.indexOf("-");
      return new Pair<>(name.substring(0, dashPos), Optional.of(name.substring(dashPos + 1)));
    }
    return new Pair<>(name, Optional.empty());
  }

  @SuppressWarnings("squid:S106")
  private static synchronized void init()
  {
    try
    {
      final Pair<String, Optional<String>> moduleSpec = getModuleSpec(BuildInfo.class);
      String moduleKey;
      if(moduleSpec.getSecond().isPresent())
      {
        // Rejoining the parts makes moduleKey the jar's base name, so the keys look up entries
        // such as abc-rt.Build-Commit.
        moduleKey = moduleSpec.getFirst() + "-" + moduleSpec.getSecond().get();
      }
      else
      {
        moduleKey = moduleSpec.getFirst();
      }
      // Any exception here skips the remaining assignments, and entries already set are kept.
      PROPS.setProperty(BUILD_COMMIT, Sys.getRegistry().getDef(moduleKey + "." + BUILD_COMMIT));
      PROPS.setProperty(BUILD_VERSION, Sys.getRegistry().getDef(moduleKey + "." + BUILD_VERSION));
      PROPS.setProperty(BUILD_TIMESTAMP, Sys.getRegistry().getDef(moduleKey + "." + BUILD_TIMESTAMP));
    } catch (Exception e)
    {
      LOG.log(Level.FINE, "Failed to load build info", e);
    }
  }

  /**
   * Prints each key with its value on its own line, using 0 for a missing timestamp and na for a
   * missing commit or version.
   */
  public static void dump()
  {
    StringBuilder data = new StringBuilder();
    data.append(BUILD_TIMESTAMP).append(" ");
    data.append(getBuildTimestamp().orElse(0L));
    data.append(System.lineSeparator());

    data.append(BUILD_COMMIT).append(" ");
    data.append(getBuildCommit().orElse("na"));
    data.append(System.lineSeparator());

    data.append(BUILD_VERSION).append(" ");
    data.append(getBuildVersion().orElse("na"));
    data.append(System.lineSeparator());
    System.out.println(data.toString());
  }
}
