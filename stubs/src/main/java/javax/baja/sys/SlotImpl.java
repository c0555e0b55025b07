/*
 * Stand-in for the Niagara host: the one implementation of frozen and dynamic slots.
 */
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class SlotImpl
  implements Property, Action, Topic
{
  static final int PROPERTY = 0, ACTION = 1, TOPIC = 2;

  final int kind;
  String name;
  final int flags;
  BFacets facets;
  final BValue defaultValue;
  final Class<?> declaringClass;
  final boolean dynamic;
  Method doMethod;

  SlotImpl(int kind, String name, int flags, BValue defaultValue, BFacets facets, Class<?> declaringClass, boolean dynamic)
  {
    this.kind = kind;
    this.name = name;
    this.flags = flags;
    this.defaultValue = defaultValue;
    this.facets = facets == null ? BFacets.NULL : facets;
    this.declaringClass = declaringClass;
    this.dynamic = dynamic;
  }

  /** A frozen slot learns its name from the static field that holds it. */
  @Override
  public String getName()
  {
    if (name == null && declaringClass != null)
    {
      for (Field f : declaringClass.getDeclaredFields())
      {
        if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) continue;
        try
        {
          f.setAccessible(true);
          if (f.get(null) == this) { name = f.getName(); break; }
        }
        catch (Exception ignore) {}
      }
    }
    return name;
  }

  @Override public String getDefaultDisplayName(Context cx) { return friendly(getName()); }
  @Override public int getDefaultFlags() { return flags; }
  @Override public BFacets getFacets() { return facets; }
  @Override public boolean isProperty() { return kind == PROPERTY; }
  @Override public boolean isAction() { return kind == ACTION; }
  @Override public boolean isTopic() { return kind == TOPIC; }
  @Override public boolean isFrozen() { return !dynamic; }
  @Override public boolean isDynamic() { return dynamic; }
  @Override public Property asProperty() { return kind == PROPERTY ? this : null; }
  @Override public Action asAction() { return kind == ACTION ? this : null; }
  @Override public Topic asTopic() { return kind == TOPIC ? this : null; }
  @Override public Type getDeclaringType() { return declaringClass == null ? null : Sys.loadType(declaringClass); }
  @Override public BValue getDefaultValue() { return defaultValue; }
  @Override public Type getType() { return defaultValue == null ? BValue.TYPE : defaultValue.getType(); }
  @Override public BValue getParameterDefault() { return defaultValue; }
  @Override public Type getParameterType() { return defaultValue == null ? null : defaultValue.getType(); }
  @Override public Type getReturnType() { return doMethod == null || doMethod.getReturnType() == void.class ? null : Sys.loadType(doMethod.getReturnType()); }
  @Override public boolean isAsync() { return (flags & Flags.ASYNC) != 0; }
  @Override public Type getEventType() { return defaultValue == null ? null : defaultValue.getType(); }
  @Override public String toString() { return getName(); }

  /** "fooBar" reads as "Foo Bar", escapes decoded. */
  static String friendly(String name)
  {
    if (name == null) return null;
    String s = javax.baja.naming.SlotPath.unescape(name);
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (i == 0) c = Character.toUpperCase(c);
      else if (Character.isUpperCase(c) && Character.isLowerCase(s.charAt(i - 1))) b.append(' ');
      b.append(c);
    }
    return b.toString();
  }
}
