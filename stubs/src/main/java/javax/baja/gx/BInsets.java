/*
 * Stand-in for the Niagara host: the top, right, bottom and left widths around a widget's content.
 */
package javax.baja.gx;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BInsets
  extends BSimple
{
  public static final BInsets NULL = new BInsets(0, 0, 0, 0);
  public static final BInsets DEFAULT = NULL;

  public static final Type TYPE = Sys.loadType(BInsets.class);

  @Override
  public Type getType() { return TYPE; }

  public final double top, right, bottom, left;

  private BInsets(double top, double right, double bottom, double left)
  {
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.left = left;
  }

  public static BInsets make(double top, double right, double bottom, double left) { return new BInsets(top, right, bottom, left); }

  public static BInsets make(double all) { return new BInsets(all, all, all, all); }

  @Override
  public String encodeToString() { return top + " " + right + " " + bottom + " " + left; }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      String[] p = s.trim().split("[ ,]+");
      return p.length == 1 ? make(Double.parseDouble(p[0])) : make(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
    }
    catch (RuntimeException e) { throw new IOException("Invalid insets: " + s); }
  }
}
