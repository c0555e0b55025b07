/*
 * Stand-in for the Niagara host: a "module:Name" type specification.
 */
package javax.baja.util;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTypeSpec
  extends BSimple
{
  public static final BTypeSpec NULL = new BTypeSpec("", "");
  public static final BTypeSpec DEFAULT = NULL;

  public static final Type TYPE = Sys.loadType(BTypeSpec.class);

  @Override
  public Type getType() { return TYPE; }

  private final String module;
  private final String name;

  private BTypeSpec(String module, String name)
  {
    this.module = module;
    this.name = name;
  }

  public static BTypeSpec make(String module, String name) { return new BTypeSpec(module, name); }

  public static BTypeSpec make(String spec)
  {
    int colon = spec.indexOf(':');
    if (colon < 0) throw new IllegalArgumentException("Invalid type spec: " + spec);
    return new BTypeSpec(spec.substring(0, colon), spec.substring(colon + 1));
  }

  public static BTypeSpec make(Type type) { return type.getTypeSpec(); }

  public String getModuleName() { return module; }

  public String getTypeName() { return name; }

  public boolean isNull() { return module.isEmpty(); }

  public Type getResolvedType() { return Sys.getType(toString()); }

  public BObject getInstance() { return getResolvedType().getInstance(); }

  @Override
  public String encodeToString() { return isNull() ? "" : module + ":" + name; }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try { return s.trim().isEmpty() ? NULL : make(s.trim()); }
    catch (IllegalArgumentException e) { throw new IOException(e.getMessage()); }
  }
}
