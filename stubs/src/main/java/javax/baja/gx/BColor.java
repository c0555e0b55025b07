/*
 * Stand-in for the Niagara host: an RGB(A) colour, encoded as #rrggbb (or #aarrggbb when not opaque).
 */
package javax.baja.gx;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BColor
  extends BSimple
{
  public static final BColor black = new BColor(0xff000000);
  public static final BColor white = new BColor(0xffffffff);
  public static final BColor whiteSmoke = new BColor(0xfff5f5f5);
  public static final BColor silver = new BColor(0xffc0c0c0);
  public static final BColor lightGreen = new BColor(0xff90ee90);
  public static final BColor forestGreen = new BColor(0xff228b22);
  public static final BColor DEFAULT = black;

  public static final Type TYPE = Sys.loadType(BColor.class);

  @Override
  public Type getType() { return TYPE; }

  private final int argb;

  private BColor(int argb) { this.argb = argb; }

  /** An opaque colour from 0xrrggbb. */
  public static BColor make(int rgb) { return new BColor(0xff000000 | rgb); }

  /** From "#rrggbb", "#aarrggbb" or "rgb(r,g,b)". */
  public static BColor make(String s)
  {
    s = s.trim();
    if (s.startsWith("rgb"))
    {
      String[] p = s.substring(s.indexOf('(') + 1, s.indexOf(')')).split(",");
      return make((Integer.parseInt(p[0].trim()) << 16) | (Integer.parseInt(p[1].trim()) << 8) | Integer.parseInt(p[2].trim()));
    }
    String hex = s.startsWith("#") ? s.substring(1) : s;
    long v = Long.parseLong(hex, 16);
    return hex.length() > 6 ? new BColor((int)v) : make((int)v);
  }

  public int getRgb() { return argb & 0xffffff; }

  public int getAlpha() { return (argb >>> 24) & 0xff; }

  /** A solid brush of this colour. */
  public BBrush toBrush() { return BBrush.makeSolid(this); }

  @Override
  public String encodeToString()
  {
    return getAlpha() == 0xff ? String.format("#%06x", getRgb()) : String.format("#%08x", argb);
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try { return make(s); }
    catch (RuntimeException e) { throw new IOException("Invalid color: " + s); }
  }
}
