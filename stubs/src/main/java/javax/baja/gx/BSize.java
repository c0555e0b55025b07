/*
 * Stand-in for the Niagara host: a width and height.
 */
package javax.baja.gx;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSize
  extends BSimple
{
  public static final BSize NULL = new BSize(0, 0);
  public static final BSize DEFAULT = NULL;

  public static final Type TYPE = Sys.loadType(BSize.class);

  @Override
  public Type getType() { return TYPE; }

  public final double width, height;

  private BSize(double width, double height)
  {
    this.width = width;
    this.height = height;
  }

  public static BSize make(double width, double height) { return new BSize(width, height); }

  @Override
  public String encodeToString() { return width + "," + height; }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      String[] p = s.split(",");
      return make(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()));
    }
    catch (RuntimeException e) { throw new IOException("Invalid size: " + s); }
  }
}
