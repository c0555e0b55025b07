/*
 * Stand-in for the Niagara host: a dotted version number.
 */
package javax.baja.util;

public final class Version
  implements Comparable<Version>
{
  private final int[] parts;

  public Version(String s)
  {
    String[] p = s.trim().split("\\.");
    parts = new int[p.length];
    for (int i = 0; i < p.length; i++)
    {
      try { parts[i] = Integer.parseInt(p[i].replaceAll("[^0-9].*$", "")); }
      catch (NumberFormatException e) { parts[i] = 0; }
    }
  }

  private int at(int i) { return i < parts.length ? parts[i] : 0; }

  public int major() { return at(0); }
  public int minor() { return at(1); }
  public int build() { return at(2); }
  public int patch() { return at(3); }

  @Override
  public int compareTo(Version o)
  {
    for (int i = 0; i < Math.max(parts.length, o.parts.length); i++)
      if (at(i) != o.at(i)) return Integer.compare(at(i), o.at(i));
    return 0;
  }

  @Override
  public boolean equals(Object o) { return o instanceof Version && compareTo((Version)o) == 0; }

  @Override
  public int hashCode() { return toString().hashCode(); }

  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder();
    for (int p : parts) b.append(b.length() > 0 ? "." : "").append(p);
    return b.toString();
  }
}
