/*
 * Stand-in for the Niagara host: an immutable value with a string encoding.
 */
package javax.baja.sys;

import java.io.IOException;

public abstract class BSimple
  extends BValue
{
  public static final Type TYPE = Sys.loadType(BSimple.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public BValue newCopy(boolean exact) { return this; }

  public abstract String encodeToString() throws IOException;

  public abstract BObject decodeFromString(String s) throws IOException;

  @Override
  public boolean equals(Object o)
  {
    if (o == this) return true;
    if (o == null || o.getClass() != getClass()) return false;
    try { return encodeToString().equals(((BSimple)o).encodeToString()); }
    catch (IOException e) { return false; }
  }

  @Override
  public int hashCode()
  {
    try { return encodeToString().hashCode(); }
    catch (IOException e) { return 0; }
  }

  @Override
  public String toString(Context cx) { return toString(); }

  @Override
  public String toString()
  {
    try { return encodeToString(); }
    catch (IOException e) { return super.toString(); }
  }
}
