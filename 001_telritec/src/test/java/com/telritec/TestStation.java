package com.telritec;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;

/**
 * Boots a test station (src/test/resources/<folder>/config.bog) in a fresh station folder.
 */
public final class TestStation {

  private TestStation() {
  }

  public static BStation boot(String folder) throws Exception {
    // Each boot gets a new temp folder, so a station never starts from files an earlier test
    // wrote.
    File home = Files.createTempDirectory("station").toFile();
    // If the resource folder is missing, getResourceAsStream gives null and the copy fails before
    // the station boots.
    try (InputStream in = TestStation.class.getResourceAsStream("/" + folder + "/config.bog")) {
      Files.copy(in, new File(home, "config.bog").toPath());
    }
    return Sys.bootStation(home);
  }

  public static void stop() {
    Sys.stopStation();
  }

  /** The port the station's web server bound (its httpPort is 0: any free port). */
  public static int webPort() {
    return ((BWebService) Sys.getService(BWebService.TYPE)).getHttpPort().getPublicServerPort();
  }
}
