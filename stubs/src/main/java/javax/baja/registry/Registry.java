/*
 * Stand-in for the Niagara host: the type registry, read from every META-INF/module-include.xml on the
 * class path. Each file names its module(s), their types (name, class, agents), defs, and (for the
 * host stand-in itself) packages whose B-classes are the module's types by name.
 */
package javax.baja.registry;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.agent.AgentList;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Registry
{
  private final Map<String, TypeInfo> bySpec = new LinkedHashMap<>();
  private final Map<String, TypeInfo> byClass = new LinkedHashMap<>();
  private final Map<String, String> packageModules = new LinkedHashMap<>();
  private final Map<String, List<String>> agentsOn = new LinkedHashMap<>();
  private final Map<String, String> defs = new LinkedHashMap<>();
  private final Map<String, TypeInfo> fileTypes = new LinkedHashMap<>();
  private final Map<String, ModuleInfo> modules = new LinkedHashMap<>();

  public Registry(ClassLoader loader)
  {
    try
    {
      Enumeration<URL> files = loader.getResources("META-INF/module-include.xml");
      while (files.hasMoreElements()) read(files.nextElement());
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException("Cannot read the type registry", e);
    }
  }

  private void read(URL url) throws Exception
  {
    Document doc;
    try (InputStream in = url.openStream())
    {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
    NodeList mods = doc.getElementsByTagName("module");
    for (int i = 0; i < mods.getLength(); i++)
    {
      Element m = (Element)mods.item(i);
      String module = m.getAttribute("name");
      modules.putIfAbsent(module, new ModuleInfo(module, m.getAttribute("vendorVersion")));
      for (Element d : children(m, "def")) defs.put(d.getAttribute("name"), d.getAttribute("value"));
      for (Element p : children(m, "package")) packageModules.put(p.getAttribute("name"), module);
      for (Element t : children(m, "type"))
      {
        TypeInfo info = new TypeInfo(module, t.getAttribute("name"), t.getAttribute("class"));
        bySpec.put(info.getTypeSpec().toString(), info);
        byClass.put(info.getTypeClassName(), info);
        for (Element on : children(t, "on"))
          agentsOn.computeIfAbsent(on.getAttribute("type"), k -> new ArrayList<>()).add(info.getTypeSpec().toString());
        for (Element ext : children(t, "ext")) fileTypes.put(ext.getAttribute("name").toLowerCase(), info);
      }
    }
  }

  private static List<Element> children(Element parent, String tag)
  {
    List<Element> out = new ArrayList<>();
    NodeList list = parent.getElementsByTagName(tag);
    for (int i = 0; i < list.getLength(); i++) out.add((Element)list.item(i));
    return out;
  }

  /** module:Name for a class: its registration, else the module of its package. */
  public synchronized TypeInfo forClass(Class<?> cls)
  {
    TypeInfo info = byClass.get(cls.getName());
    if (info != null) return info;
    String pkg = cls.getPackage() == null ? "" : cls.getPackage().getName();
    String module = packageModules.getOrDefault(pkg, "unknown");
    String simple = cls.getSimpleName();
    String name = simple.length() > 1 && simple.charAt(0) == 'B' && Character.isUpperCase(simple.charAt(1)) ? simple.substring(1) : simple;
    info = new TypeInfo(module, name, cls.getName());
    byClass.put(cls.getName(), info);
    bySpec.putIfAbsent(info.getTypeSpec().toString(), info);
    return info;
  }

  /** The type registered under "module:Name" (also found by package convention). */
  public synchronized TypeInfo getType(String spec)
  {
    TypeInfo info = bySpec.get(spec);
    if (info != null) return info;
    int colon = spec.indexOf(':');
    if (colon > 0)
    {
      String module = spec.substring(0, colon), name = spec.substring(colon + 1);
      for (Map.Entry<String, String> p : packageModules.entrySet())
      {
        if (!p.getValue().equals(module)) continue;
        String cn = p.getKey() + ".B" + name;
        try
        {
          Class.forName(cn, false, Registry.class.getClassLoader());
          info = new TypeInfo(module, name, cn);
          bySpec.put(spec, info);
          byClass.putIfAbsent(cn, info);
          return info;
        }
        catch (ClassNotFoundException ignore) {}
      }
    }
    throw new TypeNotFoundException(spec);
  }

  public boolean hasType(String spec)
  {
    try { getType(spec); return true; }
    catch (TypeNotFoundException e) { return false; }
  }

  /** Every registered concrete type that is the given type or extends it. */
  public synchronized TypeInfo[] getConcreteTypes(TypeInfo base)
  {
    List<TypeInfo> out = new ArrayList<>();
    Class<?> b = base.getTypeClass();
    for (TypeInfo t : new ArrayList<>(bySpec.values()))
    {
      Class<?> c = t.getTypeClass();
      if (c != null && b.isAssignableFrom(c) && !c.isInterface() && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())) out.add(t);
    }
    return out.toArray(new TypeInfo[0]);
  }

  /** The agents registered on a type or any of its supertypes and interfaces, nearest first. */
  public synchronized AgentList getAgents(TypeInfo target)
  {
    AgentList list = new AgentList();
    List<Class<?>> chain = new ArrayList<>();
    for (Class<?> c = target.getTypeClass(); c != null; c = c.getSuperclass())
    {
      chain.add(c);
      for (Class<?> i : c.getInterfaces()) chain.add(i);
    }
    for (Class<?> c : chain)
    {
      List<String> agents = agentsOn.get(forClass(c).getTypeSpec().toString());
      if (agents != null) for (String a : agents) list.add(bySpec.get(a));
    }
    return list;
  }

  /** The file type registered for a file extension (a type's <file><ext name="..."/></file>), or null. */
  public synchronized TypeInfo getFileType(String ext) { return ext == null ? null : fileTypes.get(ext.toLowerCase()); }

  public String getDef(String name) { return defs.get(name); }

  public String getDef(String name, String def) { return defs.getOrDefault(name, def); }

  public ModuleInfo getModule(String name, RuntimeProfile profile)
  {
    ModuleInfo m = modules.get(name);
    if (m == null) throw new BajaRuntimeException("Module not found: " + name + "-" + profile);
    return m;
  }

  public Type loadType(TypeInfo info) { return info.getType(); }
}
