/*
 * Stand-in for the Niagara host: a relation, kept as a property of its source component: the relation's
 * id ("hs:siteRef") and the ord of the entity it points to (resolved from the source). A component's
 * relations() are the BRelation properties it holds (outbound) and those held anywhere in its tree
 * that resolve to it (inbound).
 */
package javax.baja.sys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.baja.naming.BOrd;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;

public final class BRelation
  extends BStruct
{
  public static final Property relationId = newProperty(0, "", null);

  public String getRelationId() { return getString(relationId); }
  public void setRelationId(String v) { setString(relationId, v, null); }

  public static final Property endpointOrd = newProperty(0, BOrd.NULL, null);

  public BOrd getEndpointOrd() { return (BOrd)get(endpointOrd); }
  public void setEndpointOrd(BOrd v) { set(endpointOrd, v, null); }

  public static final Type TYPE = Sys.loadType(BRelation.class);

  @Override
  public Type getType() { return TYPE; }

  /** The relation's id, or null when none is set. */
  Id id()
  {
    String s = getRelationId();
    return s == null || s.trim().isEmpty() ? null : Id.newId(s);
  }

  /** The component the endpoint ord resolves to from the holding component, or null. */
  BComponent endpoint()
  {
    BOrd ord = getEndpointOrd();
    if (ord == null || ord.isNull()) return null;
    try
    {
      BObject o = ord.get(getParent());
      return o instanceof BComponent ? (BComponent)o : null;
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Relations of a component
////////////////////////////////////////////////////////////////

  static Relations relationsOf(BComponent entity) { return new ComponentRelations(entity); }

  /** The BRelation properties of a component with the given id (any id when null). */
  private static List<BRelation> held(BComponent c, Id id)
  {
    List<BRelation> out = new ArrayList<>();
    for (Property p : c.getPropertiesArray())
    {
      BValue v = c.get(p);
      if (!(v instanceof BRelation)) continue;
      Id rid = ((BRelation)v).id();
      if (rid != null && (id == null || id.equals(rid))) out.add((BRelation)v);
    }
    return out;
  }

  private static final class ComponentRelations
    implements Relations
  {
    private final BComponent entity;

    ComponentRelations(BComponent entity) { this.entity = entity; }

    @Override
    public Optional<Relation> get(Id id, int direction) { return getAll(id, direction).stream().findFirst(); }

    @Override
    public Collection<Relation> getAll() { return getAll(null, Relation.OUTBOUND | Relation.INBOUND); }

    @Override
    public Collection<Relation> getAll(Id id, int direction)
    {
      List<Relation> out = new ArrayList<>();
      if ((direction & Relation.OUTBOUND) != 0)
        for (BRelation r : held(entity, id)) out.add(new End(r.id(), r.endpoint(), true));
      if ((direction & Relation.INBOUND) != 0)
      {
        BComplex root = entity;
        while (root.getParent() != null) root = root.getParent();
        if (root instanceof BComponent) inbound((BComponent)root, id, out);
      }
      return out;
    }

    private void inbound(BComponent c, Id id, List<Relation> out)
    {
      for (BRelation r : held(c, id)) if (r.endpoint() == entity) out.add(new End(r.id(), c, false));
      for (BComponent kid : c.getChildComponents()) inbound(kid, id, out);
    }
  }

  private static final class End
    implements Relation
  {
    private final Id id;
    private final BComponent endpoint;
    private final boolean outbound;

    End(Id id, BComponent endpoint, boolean outbound)
    {
      this.id = id;
      this.endpoint = endpoint;
      this.outbound = outbound;
    }

    @Override
    public Id getId() { return id; }

    @Override
    public Entity getEndpoint() { return endpoint; }

    @Override
    public String toString() { return id + (outbound ? " -> " : " <- ") + endpoint; }
  }
}
