/*
 * Holds the settings for launching a Chrome process (executable path, one argument string and a
 * headless flag) and serializes them into a JSON object with one key per field.
 */
package com.telritec.n4energymanager.report.model;

import com.tridium.json.JSONObject;

import javax.annotation.Nonnull;

public class ChromeRequest {

  public ChromeRequest() {
  }

  /**
   * Sets all three fields at once, while the no-argument constructor keeps the defaults of an
   * empty path, empty arguments and headless true.
   */
  public ChromeRequest(@Nonnull String chromeExecutablePath, @Nonnull String chromeArgs, boolean headless) {
    this.chromeArgs = chromeArgs;
    this.chromeExecutablePath = chromeExecutablePath;
    this.headless = headless;
  }

  public boolean isHeadless() {
    return headless;
  }

  public void setHeadless(boolean headless) {
    this.headless = headless;
  }

  public String getChromeExecutablePath() {
    return chromeExecutablePath;
  }

  public void setChromeExecutablePath(@Nonnull String chromeExecutablePath) {
    this.chromeExecutablePath = chromeExecutablePath;
  }

  public String getChromeArgs() {
    return chromeArgs;
  }

  public void setChromeArgs(String chromeArgs) {
    this.chromeArgs = chromeArgs;
  }

  @Override
  public String toString() {
    return "ChromeRequest{" +
            "chromeArgs='" + chromeArgs + '\'' +
            ", chromeExecutablePath='" + chromeExecutablePath + '\'' +
            ", headless=" + headless +
            '}';
  }

  @Nonnull
  private String chromeArgs = "";

  @Nonnull
  private String chromeExecutablePath = "";

  /**
   * Defaults to true, so a request built without arguments runs headless.
   */
  @Nonnull
  private boolean headless = true;

  /**
   * Writes the keys chromeArgs, chromeExecutablePath and headless, reading each value through its
   * getter.
   */
  public JSONObject toJson() {
    JSONObject obj = new JSONObject();

    obj.put("chromeArgs", getChromeArgs());
    obj.put("chromeExecutablePath", getChromeExecutablePath());
    obj.put("headless", isHeadless());

    return obj;
  }

}
