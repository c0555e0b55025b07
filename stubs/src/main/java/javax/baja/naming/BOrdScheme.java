/*
 * Stand-in for the Niagara host: resolves the queries of one ord scheme. Schemes are found through the
 * registry def "ordScheme.<id>" naming the class.
 */
package javax.baja.naming;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BOrdScheme
{
  private static final Map<String, BOrdScheme> SCHEMES = new ConcurrentHashMap<>();

  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query) throws UnresolvedException;

  /** Parses a query of this scheme (slot-like schemes parse to a SlotPath). */
  public OrdQuery parse(String body) { return new BasicQuery(getId(), body); }

  public abstract String getId();

  public static BOrdScheme lookup(String id)
  {
    BOrdScheme s = SCHEMES.get(id);
    if (s != null) return s;
    String cls = javax.baja.sys.Sys.getRegistry().getDef("ordScheme." + id);
    if (cls == null) throw new UnknownSchemeException(id);
    try
    {
      s = (BOrdScheme)Class.forName(cls).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new UnknownSchemeException(id);
    }
    SCHEMES.put(id, s);
    return s;
  }
}
