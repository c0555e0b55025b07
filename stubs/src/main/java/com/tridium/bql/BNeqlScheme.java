/*
 * Stand-in for the Niagara host: the "neql:" ord scheme, a tag query
 *   [select <tag>[, <tag>...] where] <predicate>
 * over the base component and its descendants (depth first) that the user may read. The projection is
 * not used (as in Niagara): the result is a BQueryTable of the matched components with one column,
 * "ord", holding each component's ord in the session ("station:|slot:/...").
 * Tags of a component: the implied n:type (its type spec), n:name and n:displayName; a tag "ns:key" is
 * the property named by the escaped id ("hs:siteRef" is the slot "hs$3asiteRef"; a plain "key" is the
 * slot "key"), else an outbound relation with that id (its value is the endpoint's ord); a plain name
 * with no such slot is the implied n: tag. A bare tag in the predicate is true when the tag is present.
 */
package com.tridium.bql;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.user.BUser;

public class BNeqlScheme
  extends BOrdScheme
{
  @Override
  public String getId() { return "neql"; }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BComponent root = base.getComponent();
    if (root == null) root = Sys.getConnectedStation();
    if (root == null) throw new UnresolvedException("No component to query: " + query);

    Query q = new Query(query.getBody());
    if (q.keyword("select"))
    {
      do q.word(); while (q.op(","));
      q.expectKeyword("where");
    }
    Predicate<BComponent> where = q.predicate(VALUES);
    q.expectEnd();

    BUser user = base.getUser();
    List<BComponent> rows = new ArrayList<>();
    List<BObject[]> cells = new ArrayList<>();
    Query.walk(root, c ->
    {
      if ((user != null && !user.hasPermission(c, 'r')) || !where.test(c)) return;
      rows.add(c);
      cells.add(new BObject[] { c.getOrdInSession() });
    });
    return new OrdTarget(base, new BQueryTable(new String[] { "ord" }, rows, cells));
  }

  private static final Query.Values VALUES = new Query.Values()
  {
    @Override
    public BObject value(BComponent c, String name) { return tag(c, name); }

    @Override
    public boolean test(BComponent c, String name) { return tag(c, name) != null; }
  };

  /** The value of a tag on a component, or null when it has no such tag. */
  static BObject tag(BComponent c, String qname)
  {
    BObject implied = implied(c, qname);
    if (implied != null) return implied;
    BValue v = c.get(SlotPath.escape(qname));
    if (v != null) return v;
    Id id = Id.newId(qname);
    Optional<Relation> r = c.relations().get(id, Relation.OUTBOUND);
    if (r.isPresent())
    {
      Entity e = r.get().getEndpoint();
      return e instanceof BComponent ? ((BComponent)e).getOrdInSession() : BOrd.NULL;
    }
    return id.getDictionary().isEmpty() ? implied(c, "n:" + qname) : null;
  }

  private static BObject implied(BComponent c, String qname)
  {
    switch (qname)
    {
      case "n:type": return BString.make(c.getType().toString());
      case "n:name": return c.getName() == null ? null : BString.make(c.getName());
      case "n:displayName": return BString.make(c.getDisplayName(null));
      default: return null;
    }
  }
}
