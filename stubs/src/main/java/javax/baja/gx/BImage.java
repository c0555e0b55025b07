/*
 * Stand-in for the Niagara host: an image named by ord (or by an icon). Nothing is drawn, so a missing
 * image is no error.
 */
package javax.baja.gx;

import java.io.IOException;

import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BImage
  extends BSimple
{
  public static final BImage NULL = new BImage("");
  public static final BImage DEFAULT = NULL;

  public static final Type TYPE = Sys.loadType(BImage.class);

  @Override
  public Type getType() { return TYPE; }

  private final String ord;

  private BImage(String ord) { this.ord = ord; }

  public static BImage make(String ord) { return new BImage(ord); }

  public static BImage make(BIcon icon) { return new BImage(icon.getOrdString()); }

  @Override
  public boolean isNull() { return ord.isEmpty(); }

  @Override
  public String encodeToString() { return ord; }

  @Override
  public BObject decodeFromString(String s) throws IOException { return make(s); }
}
