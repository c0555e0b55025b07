/*
 * Stand-in for the Niagara host: the root of every Niagara object.
 */
package javax.baja.sys;

import javax.baja.agent.AgentList;

public abstract class BObject
  implements BInterface
{
  public static final Type TYPE = Sys.loadType(BObject.class);

  @Override
  public Type getType() { return TYPE; }

  public BIcon getIcon() { return getType().getIcon(); }

  public boolean isComponent() { return this instanceof BComponent; }
  public boolean isSimple() { return this instanceof BSimple; }
  public boolean isComplex() { return this instanceof BComplex; }

  public BComponent asComponent() { return (BComponent)this; }
  public BComplex asComplex() { return (BComplex)this; }
  public BSimple asSimple() { return (BSimple)this; }
  public BValue asValue() { return (BValue)this; }

  public <T> T as(Class<T> cls) { return cls.cast(this); }

  public boolean equivalent(Object obj) { return equals(obj); }

  public String toString(Context cx) { return toString(); }

  /** The agents registered on this object's type and its supertypes. */
  public AgentList getAgents(Context cx) { return Sys.getRegistry().getAgents(getType().getTypeInfo()); }
}
