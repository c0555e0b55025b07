/*
 * Stand-in for the Niagara host: what the registry knows of a type without loading it.
 */
package javax.baja.registry;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public final class TypeInfo
{
  private final String module;
  private final String name;
  private final String className;

  TypeInfo(String module, String name, String className)
  {
    this.module = module;
    this.name = name;
    this.className = className;
  }

  public String getModuleName() { return module; }
  public String getTypeName() { return name; }
  public String getTypeClassName() { return className; }
  public BTypeSpec getTypeSpec() { return BTypeSpec.make(module, name); }

  public Class<?> getTypeClass()
  {
    try { return Class.forName(className, true, TypeInfo.class.getClassLoader()); }
    catch (ClassNotFoundException e) { return null; }
  }

  public Type getType()
  {
    Class<?> c = getTypeClass();
    if (c == null) throw new BajaRuntimeException("Class not found: " + className);
    return Sys.loadType(c);
  }

  public boolean is(TypeInfo t)
  {
    Class<?> a = getTypeClass(), b = t.getTypeClass();
    return a != null && b != null && b.isAssignableFrom(a);
  }

  public Object getInstance() { return getType().getInstance(); }

  @Override
  public boolean equals(Object o) { return o instanceof TypeInfo && ((TypeInfo)o).getTypeSpec().equals(getTypeSpec()); }

  @Override
  public int hashCode() { return getTypeSpec().hashCode(); }

  @Override
  public String toString() { return module + ":" + name; }
}
