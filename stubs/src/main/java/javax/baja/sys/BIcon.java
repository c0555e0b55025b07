/*
 * Stand-in for the Niagara host: an icon named by ord. Nothing is drawn, so a missing image is no error.
 */
package javax.baja.sys;

import java.io.IOException;

public final class BIcon
  extends BSimple
{
  public static final BIcon DEFAULT = new BIcon("");
  public static final BIcon NULL = DEFAULT;

  public static final Type TYPE = Sys.loadType(BIcon.class);

  @Override
  public Type getType() { return TYPE; }

  private final String ord;

  private BIcon(String ord) { this.ord = ord; }

  public static BIcon make(String ord) { return new BIcon(ord); }

  public static BIcon make(javax.baja.naming.BOrd ord) { return new BIcon(ord.toString()); }

  /** One of the host's standard icons. */
  public static BIcon std(String name) { return new BIcon("module://icons/x16/" + name); }

  public String getOrdString() { return ord; }

  @Override
  public String encodeToString() { return ord; }

  @Override
  public BObject decodeFromString(String s) throws IOException { return make(s); }
}
