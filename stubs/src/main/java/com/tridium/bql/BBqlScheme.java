/*
 * Stand-in for the Niagara host: the "bql:" ord scheme. Runs
 *   select <path>[, <path>...] from <module:Type> [where <predicate>] [order by <path> [asc|desc][, ...]]
 * over the base component and its descendants (depth first) that are or extend the type and that the
 * user may read, giving a BQueryTable: a row per component, a column per path, named by its text.
 * A path is dotted names; each name is a property (frozen or dynamic) of the value reached so far, else
 * its public getter (parent, name, displayName, slotPath, slotPathOrd, handle, type, ...), whose result
 * becomes a BObject (String as BString, SlotPath as its text, Type as its BTypeSpec). A bare path in the
 * predicate is true when it is the boolean true.
 */
package com.tridium.bql;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

public class BBqlScheme
  extends BOrdScheme
{
  @Override
  public String getId() { return "bql"; }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BComponent root = base.getComponent();
    if (root == null) root = Sys.getConnectedStation();
    if (root == null) throw new UnresolvedException("No component to query: " + query);

    Query q = new Query(query.getBody());
    q.expectKeyword("select");
    List<String> columns = new ArrayList<>();
    do columns.add(q.word()); while (q.op(","));
    q.expectKeyword("from");
    Type type = Sys.getType(q.word());
    Predicate<BComponent> where = q.keyword("where") ? q.predicate(VALUES) : c -> true;
    Comparator<BComponent> order = null;
    if (q.keyword("order"))
    {
      q.expectKeyword("by");
      do
      {
        String path = q.word();
        Comparator<BComponent> by = (a, b) -> order(path(a, path), path(b, path));
        if (q.keyword("desc")) by = by.reversed();
        else q.keyword("asc");
        order = order == null ? by : order.thenComparing(by);
      }
      while (q.op(","));
    }
    q.expectEnd();

    BUser user = base.getUser();
    List<BComponent> rows = new ArrayList<>();
    Query.walk(root, c ->
    {
      if (c.getType().is(type) && (user == null || user.hasPermission(c, 'r')) && where.test(c)) rows.add(c);
    });
    if (order != null) rows.sort(order);
    List<BObject[]> cells = new ArrayList<>();
    for (BComponent c : rows)
    {
      BObject[] row = new BObject[columns.size()];
      for (int i = 0; i < row.length; i++) row[i] = path(c, columns.get(i));
      cells.add(row);
    }
    return new OrdTarget(base, new BQueryTable(columns.toArray(new String[0]), rows, cells));
  }

  /** Sorting order of two values, missing ones first. */
  private static int order(BObject a, BObject b)
  {
    Integer r = Query.compare(a, b);
    if (r != null) return r;
    return a == null ? (b == null ? 0 : -1) : 1;
  }

  private static final Query.Values VALUES = new Query.Values()
  {
    @Override
    public BObject value(BComponent c, String name) { return path(c, name); }

    @Override
    public boolean test(BComponent c, String name) { return path(c, name) == BBoolean.TRUE; }
  };

////////////////////////////////////////////////////////////////
// Paths
////////////////////////////////////////////////////////////////

  /** The value of a dotted path from the object, or null where a step has none. */
  static BObject path(BObject from, String path)
  {
    BObject cur = from;
    for (String name : path.split("\\."))
    {
      if (cur == null || name.isEmpty()) return null;
      BValue v = cur instanceof BComplex ? ((BComplex)cur).get(name) : null;
      cur = v != null ? v : getter(cur, name);
    }
    return cur;
  }

  private static BObject getter(BObject o, String name)
  {
    String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    Method found = null;
    for (Method m : o.getClass().getMethods())
    {
      if (!m.getName().equals("get" + cap) && !m.getName().equals("is" + cap)) continue;
      Class<?>[] p = m.getParameterTypes();
      if (p.length == 0) { found = m; break; }
      if (p.length == 1 && p[0] == Context.class && found == null) found = m;
    }
    if (found == null || found.getReturnType() == void.class) return null;
    try
    {
      Object r = found.invoke(o, found.getParameterCount() == 0 ? new Object[0] : new Object[] { null });
      return toBObject(r);
    }
    catch (ReflectiveOperationException | RuntimeException e)
    {
      return null;
    }
  }

  private static BObject toBObject(Object r)
  {
    if (r == null || r instanceof BObject) return (BObject)r;
    if (r instanceof Type) return ((Type)r).getTypeSpec();
    if (r instanceof Boolean) return BBoolean.make((Boolean)r);
    if (r instanceof Integer || r instanceof Short || r instanceof Byte) return BInteger.make(((Number)r).intValue());
    if (r instanceof Long) return BLong.make((Long)r);
    if (r instanceof Float) return BFloat.make((Float)r);
    if (r instanceof Double) return BDouble.make((Double)r);
    return BString.make(r.toString());
  }
}
