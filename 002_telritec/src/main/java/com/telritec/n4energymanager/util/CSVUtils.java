package com.telritec.n4energymanager.util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes CSV lines (RFC 4180 quoting).
 */
public final class CSVUtils {

  private CSVUtils() {
  }

  /**
   * Writes the values as one CSV line; values holding a comma, quote or line break are quoted.
   */
  public static void writeLine(Writer writer, List<String> values) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        line.append(',');
      }
      String value = values.get(i) == null ? "" : values.get(i);
      if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
        value = "\"" + value.replace("\"", "\"\"") + "\"";
      }
      line.append(value);
    }
    writer.write(line.append('\n').toString());
  }
}
