/*
 * Stand-in for the Niagara station launcher: boots a station folder (config.bog plus the files the station
 * writes) with the project's modules on the class path, prints the web port and runs the console.
 */
package standin.station;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;

public final class StationMain
{
  private StationMain() {}

  /** Args: [station folder] (default target/station, made from the example station if it has no config.bog). */
  public static void main(String[] args) throws Exception
  {
    File home = new File(args.length > 0 ? args[0] : "target/station").getAbsoluteFile();
    File config = new File(home, "config.bog");
    if (!config.exists())
    {
      Files.createDirectories(home.toPath());
      try (InputStream in = StationMain.class.getResourceAsStream("/station/config.bog"))
      {
        Files.copy(in, config.toPath());
      }
    }
    if (System.getProperty("niagara.home") == null)
      System.setProperty("niagara.home", new File("target/niagara").getAbsolutePath());

    BStation station = Sys.bootStation(home);
    BWebService web = (BWebService)Sys.getService(BWebService.TYPE);
    System.out.println("Station " + station.getStationName() + " started from " + home);
    System.out.println("Web server on http://127.0.0.1:" + web.getHttpPort().getBindingPort() + "/");
    new Console(station, System.in, System.out).run();
    Sys.stopStation();
    System.exit(0);
  }
}
