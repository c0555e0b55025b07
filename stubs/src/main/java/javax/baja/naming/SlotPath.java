/*
 * Stand-in for the Niagara host: a path of slot names ("slot:/a/b", or relative "slot:a/../b").
 * Names escape characters other than ASCII letters, digits and '_' as $xx (or $uxxxx).
 */
package javax.baja.naming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.IllegalNameException;

public class SlotPath
  implements OrdQuery
{
  private final String scheme;
  private final String body;

  public SlotPath(String body) { this("slot", body); }

  public SlotPath(String scheme, String body)
  {
    this.scheme = scheme;
    this.body = body == null ? "" : body;
  }

  @Override
  public String getScheme() { return scheme; }

  @Override
  public String getBody() { return body; }

  public boolean isAbsolute() { return body.startsWith("/"); }

  /** The names of the path (".." kept in relative paths). */
  public String[] getNames()
  {
    List<String> out = new ArrayList<>();
    for (String s : body.split("/")) if (!s.isEmpty()) out.add(s);
    return out.toArray(new String[0]);
  }

  public int depth() { return getNames().length; }

  public String nameAt(int i) { return getNames()[i]; }

  public SlotPath getParentPath()
  {
    String[] n = getNames();
    if (n.length == 0) return null;
    return new SlotPath(scheme, (isAbsolute() ? "/" : "") + String.join("/", Arrays.copyOf(n, n.length - 1)));
  }

  /** This path followed by a relative one (an absolute one replaces it). */
  public SlotPath merge(SlotPath rel)
  {
    if (rel.isAbsolute()) return rel;
    List<String> names = new ArrayList<>(Arrays.asList(getNames()));
    for (String s : rel.getNames())
    {
      if (s.equals("..") && !names.isEmpty() && !names.get(names.size() - 1).equals("..")) names.remove(names.size() - 1);
      else if (!s.equals(".")) names.add(s);
    }
    return new SlotPath(scheme, (isAbsolute() ? "/" : "") + String.join("/", names));
  }

  @Override
  public String toString() { return scheme + ":" + body; }

  @Override
  public boolean equals(Object o) { return o instanceof SlotPath && toString().equals(o.toString()); }

  @Override
  public int hashCode() { return toString().hashCode(); }

////////////////////////////////////////////////////////////////
// Names
////////////////////////////////////////////////////////////////

  private static boolean plain(char c) { return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'; }

  public static String escape(String s)
  {
    if (s == null) return null;
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (plain(c) && !(i == 0 && Character.isDigit(c))) b.append(c);
      else if (c < 0x100) b.append('$').append(String.format("%02x", (int)c));
      else b.append("$u").append(String.format("%04x", (int)c));
    }
    return b.toString();
  }

  public static String unescape(String s)
  {
    if (s == null || s.indexOf('$') < 0) return s;
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      try
      {
        if (c == '$' && i + 6 <= s.length() && s.charAt(i + 1) == 'u')
        {
          b.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
          i += 5;
          continue;
        }
        if (c == '$' && i + 3 <= s.length())
        {
          b.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
          i += 2;
          continue;
        }
      }
      catch (NumberFormatException ignore) {}
      b.append(c);
    }
    return b.toString();
  }

  public static boolean isValidName(String s)
  {
    if (s == null || s.isEmpty() || Character.isDigit(s.charAt(0))) return false;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (plain(c)) continue;
      if (c != '$') return false;
      if (i + 1 < s.length() && s.charAt(i + 1) == 'u') { if (!hex(s, i + 2, 4)) return false; i += 5; }
      else { if (!hex(s, i + 1, 2)) return false; i += 2; }
    }
    return true;
  }

  private static boolean hex(String s, int from, int n)
  {
    if (from + n > s.length()) return false;
    for (int i = from; i < from + n; i++) if (Character.digit(s.charAt(i), 16) < 0) return false;
    return true;
  }

  public static void verifyValidName(String s)
  {
    if (!isValidName(s)) throw new IllegalNameException(s);
  }
}
