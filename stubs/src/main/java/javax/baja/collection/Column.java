/*
 * Stand-in for the Niagara host: a column of a table.
 */
package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

public interface Column
{
  String getName();

  default String getDisplayName(Context cx) { return getName(); }

  Type getType();

  default int getFlags() { return 0; }

  default BFacets getFacets() { return BFacets.NULL; }
}
