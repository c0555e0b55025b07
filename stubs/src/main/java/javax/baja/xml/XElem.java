/*
 * Stand-in for the Niagara host: an XML element (name, attributes, child elements, text).
 */
package javax.baja.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XElem
{
  private final String name;
  final Map<String, String> attrs = new LinkedHashMap<>();
  final List<XElem> kids = new ArrayList<>();
  final StringBuilder text = new StringBuilder();

  public XElem(String name) { this.name = name; }

  public String name() { return name; }

  /** The attribute's value; an element without it is an error. */
  public String get(String attr)
  {
    String v = attrs.get(attr);
    // A missing attribute throws IllegalStateException in this stub, where Niagara's XElem throws
    // its XException.
    if (v == null) throw new IllegalStateException("Missing attribute '" + attr + "' on <" + name + ">");
    return v;
  }

  public String get(String attr, String def) { return attrs.getOrDefault(attr, def); }

  public boolean getb(String attr, boolean def)
  {
    String v = attrs.get(attr);
    return v == null ? def : Boolean.parseBoolean(v.trim());
  }

  public int geti(String attr, int def)
  {
    try { return Integer.parseInt(attrs.get(attr).trim()); }
    catch (RuntimeException e) { return def; }
  }

  public String[] attrNames() { return attrs.keySet().toArray(new String[0]); }

  /** The child elements with this name. */
  public XElem[] elems(String childName)
  {
    List<XElem> out = new ArrayList<>();
    for (XElem k : kids) if (k.name.equals(childName)) out.add(k);
    return out.toArray(new XElem[0]);
  }

  public XElem[] elems() { return kids.toArray(new XElem[0]); }

  public XElem elem(String childName)
  {
    for (XElem k : kids) if (k.name.equals(childName)) return k;
    return null;
  }

  public String text() { return text.toString(); }

  public XElem setAttr(String attr, String value)
  {
    attrs.put(attr, value);
    return this;
  }

  public XElem addContent(XElem child)
  {
    kids.add(child);
    return this;
  }
}
