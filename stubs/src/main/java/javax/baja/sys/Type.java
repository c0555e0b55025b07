/*
 * Stand-in for the Niagara host: the type of a Niagara object ("module:Name"), with its frozen slots.
 */
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.registry.TypeInfo;
import javax.baja.util.BTypeSpec;

public final class Type
{
  private final Class<?> cls;
  private final String module;
  private final String name;
  private volatile List<SlotImpl> frozenSlots;

  Type(Class<?> cls, String module, String name)
  {
    this.cls = cls;
    this.module = module;
    this.name = name;
  }

  public Class<?> getJavaClass() { return cls; }
  public String getTypeName() { return name; }
  public String getModuleName() { return module; }
  public BTypeSpec getTypeSpec() { return BTypeSpec.make(module, name); }
  public TypeInfo getTypeInfo() { return Sys.getRegistry().getType(toString()); }
  public Type getResolvedType() { return this; }
  public boolean isAbstract() { return Modifier.isAbstract(cls.getModifiers()); }
  public boolean isInterface() { return cls.isInterface(); }
  public boolean isComponent() { return BComponent.class.isAssignableFrom(cls); }
  public boolean isSimple() { return BSimple.class.isAssignableFrom(cls); }
  public boolean isComplex() { return BComplex.class.isAssignableFrom(cls); }
  public boolean is(Type t) { return t != null && t.cls.isAssignableFrom(cls); }

  public Type getSuperType()
  {
    Class<?> s = cls.getSuperclass();
    return s == null || !BInterface.class.isAssignableFrom(s) ? null : Sys.loadType(s);
  }

  public String getDisplayName(Context cx) { return SlotImpl.friendly(name); }

  /**
   * Every type gets the same icon in this stub; in Niagara the icon depends on the type.
   */
  public BIcon getIcon() { return BIcon.std("object.png"); }

  /** A new instance: the DEFAULT of a simple or singleton type, else a new object. */
  public BObject getInstance()
  {
    try
    {
      if (!BComplex.class.isAssignableFrom(cls))
      {
        for (String f : new String[] { "DEFAULT", "INSTANCE", "NULL" })
        {
          try
          {
            Field field = cls.getField(f);
            if (Modifier.isStatic(field.getModifiers()) && cls.isAssignableFrom(field.getType())) return (BObject)field.get(null);
          }
          catch (NoSuchFieldException ignore) {}
        }
      }
      java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (BObject)c.newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new BajaRuntimeException("Cannot make an instance of " + this, e);
    }
  }

  /** The public static Property/Action/Topic fields of the class chain, superclasses first. */
  List<SlotImpl> getFrozenSlots()
  {
    List<SlotImpl> slots = frozenSlots;
    if (slots != null) return slots;
    List<SlotImpl> out = new ArrayList<>();
    boolean complete = collect(cls, out);
    slots = Collections.unmodifiableList(out);
    if (complete) frozenSlots = slots;
    return slots;
  }

  private static boolean collect(Class<?> c, List<SlotImpl> out)
  {
    if (c == null || c == Object.class) return true;
    boolean complete = collect(c.getSuperclass(), out);
    for (Field f : c.getDeclaredFields())
    {
      int m = f.getModifiers();
      if (!Modifier.isStatic(m) || !Modifier.isPublic(m) || !Slot.class.isAssignableFrom(f.getType())) continue;
      try
      {
        Object v = f.get(null);
        if (!(v instanceof SlotImpl)) { complete = false; continue; }
        SlotImpl s = (SlotImpl)v;
        if (s.name == null) s.name = f.getName();
        out.removeIf(x -> x.getName().equals(s.getName()));
        out.add(s);
      }
      catch (IllegalAccessException e) { complete = false; }
    }
    return complete;
  }

  @Override
  public String toString() { return module + ":" + name; }
}
