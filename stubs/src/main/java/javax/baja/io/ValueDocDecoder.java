/*
 * Stand-in for the Niagara host: decodes a BOG document (plain XML, or a zip holding file.xml) into
 * values. Elements are <p n="name" t="prefix:Type" m="prefix=module" f="flags" v="text" x="facets">;
 * a type the registry does not know is skipped with a warning, so decoding goes on.
 */
package javax.baja.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ValueDocDecoder
  implements AutoCloseable
{
  private static final Logger LOG = Logger.getLogger("sys.bog");
  private static final String FLAG_CHARS = "rthsandcoxfApRm";

  private final byte[] xml;
  private final boolean zipped;

  public ValueDocDecoder(File file) throws IOException
  {
    try (InputStream in = new FileInputStream(file))
    {
      byte[] bytes = in.readAllBytes();
      zipped = bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K';
      xml = zipped ? unzip(bytes) : bytes;
    }
  }

  private static byte[] unzip(byte[] bytes) throws IOException
  {
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes)))
    {
      for (ZipEntry e; (e = zip.getNextEntry()) != null; )
        if (e.getName().equals("file.xml")) return zip.readAllBytes();
    }
    throw new IOException("Zipped BOG without file.xml");
  }

  public boolean isZipped() { return zipped; }

  /** The document's root value. */
  public BValue decodeDocument() throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && ((Element)n).getTagName().equals("p"))
        return decodeNew((Element)n, new HashMap<>());
    }
    throw new IOException("BOG document has no root value");
  }

  private static Map<String, String> modules(Element e, Map<String, String> outer)
  {
    String m = e.getAttribute("m");
    if (m.isEmpty()) return outer;
    Map<String, String> map = new HashMap<>(outer);
    for (String pair : m.split(","))
    {
      int eq = pair.indexOf('=');
      if (eq > 0) map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
    }
    return map;
  }

  private static Type type(String t, Map<String, String> modules)
  {
    int colon = t.indexOf(':');
    String prefix = t.substring(0, colon);
    return Sys.getType(modules.getOrDefault(prefix, prefix) + ":" + t.substring(colon + 1));
  }

  /** A new value of the element's type (null if the type is unknown). */
  private BValue decodeNew(Element e, Map<String, String> outer) throws Exception
  {
    Map<String, String> modules = modules(e, outer);
    Type type;
    try { type = type(e.getAttribute("t"), modules); }
    catch (RuntimeException ex)
    {
      LOG.warning("Skipping " + e.getAttribute("n") + ": unknown type " + e.getAttribute("t"));
      return null;
    }
    BValue value = (BValue)type.getInstance();
    return decodeInto(value, e, modules);
  }

  private BValue decodeInto(BValue value, Element e, Map<String, String> modules) throws Exception
  {
    if (value instanceof BSimple)
      return e.hasAttribute("v") ? (BValue)((BSimple)value).decodeFromString(e.getAttribute("v")) : value;
    if (value == null) return null;
    BComplex complex = (BComplex)value;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof Element)) continue;
      Element kid = (Element)n;
      Slot slot = complex.getSlot(kid.getAttribute("n"));
      switch (kid.getTagName())
      {
        case "p": decodeProperty(complex, slot, kid, modules); break;
        case "a": case "t":
          if (slot != null && kid.hasAttribute("f")) complex.setFlags(slot, flags(kid.getAttribute("f")));
          break;
        default: break;
      }
    }
    return complex;
  }

  private void decodeProperty(BComplex parent, Slot slot, Element kid, Map<String, String> outer) throws Exception
  {
    Map<String, String> modules = modules(kid, outer);
    if (slot != null && slot.isProperty() && !kid.hasAttribute("t"))
    {
      Property p = slot.asProperty();
      BValue v = decodeInto(parent.get(p), kid, modules);
      if (v != parent.get(p)) parent.set(p, v, null);
      if (kid.hasAttribute("f")) parent.setFlags(p, flags(kid.getAttribute("f")));
      return;
    }
    BValue v = decodeNew(kid, outer);
    if (v == null) return;
    if (slot != null && slot.isProperty())
    {
      parent.set(slot.asProperty(), v, null);
      if (kid.hasAttribute("f")) parent.setFlags(slot, flags(kid.getAttribute("f")));
    }
    else if (parent instanceof BComponent)
    {
      BFacets facets = kid.hasAttribute("x") ? (BFacets)BFacets.NULL.decodeFromString(kid.getAttribute("x")) : null;
      ((BComponent)parent).add(kid.getAttribute("n"), v, flags(kid.getAttribute("f")), facets, null);
    }
    else LOG.warning("Skipping " + kid.getAttribute("n") + ": no such property on " + parent.getType());
  }

  /** Flag letters: r t h s a n d c o x f A p R m. */
  private static int flags(String s)
  {
    int flags = 0;
    for (char c : s.toCharArray())
    {
      int i = FLAG_CHARS.indexOf(c);
      if (i >= 0) flags |= 1 << i;
    }
    return flags;
  }

  /** The document is read into memory when the decoder is made; nothing stays open. */
  @Override
  public void close() {}
}
