package com.telritec.n4energymanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

/**
 * Boots the test station (src/test/resources/station/config.bog) in a fresh station folder.
 */
public final class TestStation {

  private TestStation() {
  }

  public static BStation boot() throws Exception {
    File home = Files.createTempDirectory("station").toFile();
    try (InputStream in = TestStation.class.getResourceAsStream("/station/config.bog")) {
      Files.copy(in, new File(home, "config.bog").toPath());
    }
    return Sys.bootStation(home);
  }

  public static void stop() {
    Sys.stopStation();
  }

  public static File home() {
    return Sys.getStationHome();
  }

  public static void write(String path, String text) throws IOException {
    File f = new File(home(), path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }
}
