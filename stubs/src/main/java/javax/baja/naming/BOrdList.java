/*
 * Stand-in for the Niagara host: a list of ords, encoded joined by newlines.
 */
package javax.baja.naming;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrdList
  extends BSimple
{
  public static final BOrdList NULL = new BOrdList(new BOrd[0]);
  public static final BOrdList DEFAULT = NULL;

  public static final Type TYPE = Sys.loadType(BOrdList.class);

  @Override
  public Type getType() { return TYPE; }

  private final BOrd[] ords;

  private BOrdList(BOrd[] ords) { this.ords = ords; }

  public static BOrdList make(BOrd ord) { return new BOrdList(new BOrd[] { ord }); }

  public static BOrdList make(BOrd[] ords) { return new BOrdList(ords.clone()); }

  public int size() { return ords.length; }

  public BOrd get(int i) { return ords[i]; }

  public boolean isNull() { return ords.length == 0; }

  @Override
  public String encodeToString()
  {
    StringBuilder b = new StringBuilder();
    for (BOrd o : ords) b.append(b.length() > 0 ? "\n" : "").append(o.encodeToString());
    return b.toString();
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    List<BOrd> out = new ArrayList<>();
    for (String line : s.split("\n")) if (!line.trim().isEmpty()) out.add(BOrd.make(line.trim()));
    return new BOrdList(out.toArray(new BOrd[0]));
  }
}
