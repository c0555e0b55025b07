/*
 * Stand-in for the Niagara host: a border drawn around a pane, by its width.
 */
package javax.baja.ui;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBorder
  extends BSimple
{
  public static final BBorder NULL = new BBorder(0);
  public static final BBorder DEFAULT = NULL;

  public static final Type TYPE = Sys.loadType(BBorder.class);

  @Override
  public Type getType() { return TYPE; }

  private final double width;

  private BBorder(double width) { this.width = width; }

  public static BBorder make(double width) { return width == 0 ? NULL : new BBorder(width); }

  @Override
  public String encodeToString() { return String.valueOf(width); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try { return make(Double.parseDouble(s.trim())); }
    catch (NumberFormatException e) { throw new IOException("Invalid border: " + s); }
  }
}
