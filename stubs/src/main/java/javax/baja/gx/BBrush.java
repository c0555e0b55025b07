/*
 * Stand-in for the Niagara host: a paint (here a solid colour, or none).
 */
package javax.baja.gx;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBrush
  extends BSimple
{
  public static final BBrush NULL = new BBrush(null);
  public static final BBrush DEFAULT = NULL;

  public static final Type TYPE = Sys.loadType(BBrush.class);

  @Override
  public Type getType() { return TYPE; }

  private final BColor color;

  private BBrush(BColor color) { this.color = color; }

  public static BBrush makeSolid(BColor color) { return new BBrush(color); }

  public boolean isNull() { return color == null; }

  public BColor getColor() { return color; }

  @Override
  public String encodeToString() { return isNull() ? "null" : color.encodeToString(); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    return s.trim().equals("null") ? NULL : makeSolid((BColor)BColor.DEFAULT.decodeFromString(s));
  }
}
