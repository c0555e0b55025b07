/*
 * Stand-in for the Niagara host: file helpers.
 */
package javax.baja.nre.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtil
{
  private FileUtil() {}

  /** The extension of a file name without its dot, or null if it has none. */
  public static String getExtension(String name)
  {
    int dot = name.lastIndexOf('.');
    return dot < 0 || dot < name.lastIndexOf('/') ? null : name.substring(dot + 1);
  }

  /** Copies everything from in to out. */
  public static void pipe(InputStream in, OutputStream out) throws IOException { in.transferTo(out); }

  public static String readString(File file) throws IOException { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

  public static String readString(Reader in) throws IOException
  {
    StringBuilder b = new StringBuilder();
    char[] buf = new char[8192];
    for (int n; (n = in.read(buf)) > 0; ) b.append(buf, 0, n);
    return b.toString();
  }
}
