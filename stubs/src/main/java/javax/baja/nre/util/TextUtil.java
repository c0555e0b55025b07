/*
 * Stand-in for the Niagara host: string helpers.
 */
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.List;

public final class TextUtil
{
  private TextUtil() {}

  /** Every occurrence of from replaced by to. */
  public static String replace(String s, String from, String to) { return s.replace(from, to); }

  /** Splits on a character, keeping empty parts. */
  public static String[] split(String s, char sep)
  {
    List<String> out = new ArrayList<>();
    int start = 0;
    for (int i = 0; i < s.length(); i++)
    {
      if (s.charAt(i) == sep)
      {
        out.add(s.substring(start, i));
        start = i + 1;
      }
    }
    out.add(s.substring(start));
    return out.toArray(new String[0]);
  }
}
