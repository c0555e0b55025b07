/*
 * Stand-in for the Niagara host: an object resolution descriptor, queries joined by '|'.
 */
package javax.baja.naming;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

public final class BOrd
  extends BSimple
{
  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;

  public static final Type TYPE = Sys.loadType(BOrd.class);

  @Override
  public Type getType() { return TYPE; }

  private final String ord;

  private BOrd(String ord) { this.ord = ord; }

  public static BOrd make(String s)
  {
    if (s == null) return NULL;
    s = s.trim();
    return s.isEmpty() || s.equals("null") ? NULL : new BOrd(s);
  }

  public static BOrd make(OrdQuery[] queries)
  {
    StringBuilder b = new StringBuilder();
    for (OrdQuery q : queries) b.append(b.length() > 0 ? "|" : "").append(q);
    return make(b.toString());
  }

  public static BOrd make(BOrd base, BOrd child)
  {
    if (base == null || base.isNull()) return child;
    if (child == null || child.isNull()) return base;
    return make(base.ord + "|" + child.ord).normalize();
  }

  public static BOrd make(BOrd base, String child) { return make(base, make(child)); }

  public static BOrd make(String base, String child) { return make(make(base), make(child)); }

  public boolean isNull() { return this == NULL || ord.equals("null"); }

  /** The queries of this ord; slot-like bodies parse to SlotPath. */
  public OrdQuery[] parse()
  {
    if (isNull()) return new OrdQuery[0];
    List<OrdQuery> out = new ArrayList<>();
    for (String part : split(ord))
    {
      int colon = part.indexOf(':');
      if (colon < 0) throw new SyntaxException("Invalid ord query: " + part);
      String scheme = part.substring(0, colon).trim(), body = part.substring(colon + 1);
      OrdQuery parsed = null;
      if (scheme.equals("slot")) parsed = new SlotPath(scheme, body);
      else if (OrdTarget.builtIn(scheme) == null && Sys.getRegistry().getDef("ordScheme." + scheme) != null)
      {
        try { parsed = BOrdScheme.lookup(scheme).parse(body); }
        catch (UnknownSchemeException e) { parsed = null; }
      }
      out.add(parsed != null ? parsed : new BasicQuery(scheme, body));
    }
    return out.toArray(new OrdQuery[0]);
  }

  /** Splits on '|' outside of quotes (bql bodies may quote). */
  private static List<String> split(String s)
  {
    List<String> out = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    boolean quoted = false;
    for (char c : s.toCharArray())
    {
      if (c == '\'' || c == '"') quoted = !quoted;
      if (c == '|' && !quoted) { out.add(cur.toString()); cur.setLength(0); }
      else cur.append(c);
    }
    if (cur.length() > 0) out.add(cur.toString());
    return out;
  }

  /** Drops queries that a later local:/station: or absolute slot path makes moot, merges relative slot paths. */
  public BOrd normalize()
  {
    List<OrdQuery> out = new ArrayList<>();
    for (OrdQuery q : parse())
    {
      if (q.isHost()) out.clear();
      else if (q.isSession()) out.removeIf(x -> !x.isHost());
      else if (q instanceof SlotPath && !out.isEmpty() && out.get(out.size() - 1) instanceof SlotPath)
      {
        SlotPath prev = (SlotPath)out.remove(out.size() - 1);
        q = prev.merge((SlotPath)q);
      }
      else if (q instanceof SlotPath && ((SlotPath)q).isAbsolute() && !out.isEmpty() && "h".equals(out.get(out.size() - 1).getScheme()))
        out.remove(out.size() - 1);
      out.add(q);
    }
    return make(out.toArray(new OrdQuery[0]));
  }

  /** The ord without its local: and station: queries. */
  public BOrd relativizeToSession()
  {
    List<OrdQuery> out = new ArrayList<>();
    for (OrdQuery q : normalize().parse()) if (!q.isHost() && !q.isSession()) out.add(q);
    return make(out.toArray(new OrdQuery[0]));
  }

  public OrdTarget resolve() { return resolve(null, (Context)null); }

  public OrdTarget resolve(BObject base) { return resolve(base, (Context)null); }

  public OrdTarget resolve(BObject base, BUser user) { return resolve(base, new BasicContext(user)); }

  public OrdTarget resolve(BObject base, Context cx)
  {
    if (isNull()) throw new NullOrdException("null ord");
    OrdTarget target = new OrdTarget(null, this, base, cx);
    for (OrdQuery q : parse())
    {
      BOrdScheme scheme = OrdTarget.builtIn(q.getScheme());
      if (scheme == null) scheme = BOrdScheme.lookup(q.getScheme());
      target = scheme.resolve(target, q);
    }
    return target;
  }

  public BObject get() { return resolve().get(); }

  public BObject get(BObject base) { return resolve(base).get(); }

  public BObject get(BObject base, Context cx) { return resolve(base, cx).get(); }

  @Override
  public String encodeToString() { return ord; }

  @Override
  public BObject decodeFromString(String s) throws IOException { return make(s); }

  @Override
  public String toString() { return ord; }

  @Override
  public String toString(Context cx) { return ord; }

  @Override
  public boolean equals(Object o) { return o instanceof BOrd && ((BOrd)o).ord.equals(ord); }

  @Override
  public int hashCode() { return ord.hashCode(); }
}
