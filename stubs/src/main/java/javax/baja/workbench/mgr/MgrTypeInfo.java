/*
 * Stand-in for the Niagara host: a type a manager can make new components of.
 */
package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

public class MgrTypeInfo
{
  private final Type type;

  private MgrTypeInfo(Type type) { this.type = type; }

  public static MgrTypeInfo make(Type type) { return new MgrTypeInfo(type); }

  public Type getType() { return type; }

  public BComponent newInstance() { return (BComponent)type.getInstance(); }

  @Override
  public String toString() { return type.toString(); }
}
