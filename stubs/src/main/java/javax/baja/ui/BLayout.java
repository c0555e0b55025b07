/*
 * Stand-in for the Niagara host: how a widget sits in its parent ("fill", or "x, y, width, height").
 */
package javax.baja.ui;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLayout
  extends BSimple
{
  public static final BLayout FILL = new BLayout("fill");
  public static final BLayout DEFAULT = FILL;

  public static final Type TYPE = Sys.loadType(BLayout.class);

  @Override
  public Type getType() { return TYPE; }

  private final String layout;

  private BLayout(String layout) { this.layout = layout; }

  public static BLayout make(String layout) { return layout.trim().equals("fill") ? FILL : new BLayout(layout.trim()); }

  @Override
  public String encodeToString() { return layout; }

  @Override
  public BObject decodeFromString(String s) { return make(s); }
}
