/*
 * Stand-in for the Niagara host: decodes a px file (Presentation XML) into its widget tree, properties
 * and layers. <px version media> holds <import> (the modules whose types the element names are),
 * <content> (one root widget), and optional <properties> and <layers>. An element is a component of
 * the named type ("Name" from an imported module, or "module:Name"); its "name" attribute is its slot
 * name in the parent; its other attributes are property values (frozen properties decode to their
 * types, others become dynamic strings); a child element with a "value" attribute and a simple type is
 * a dynamic property of that type; other child elements are child components and structs. An element
 * whose type the registry does not know decodes as a plain widget that encodes back under its name.
 */
package javax.baja.ui.px;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PxDecoder
{
  static final Logger LOG = Logger.getLogger("px");

  /** Element names of the widgets decoded from types the registry does not know. */
  static final Map<BComplex, String> UNKNOWN_TAGS = Collections.synchronizedMap(new WeakHashMap<>());

  /** The header (version, media, imports) of each decoded root widget. */
  static final Map<BWidget, String[]> HEADERS = Collections.synchronizedMap(new WeakHashMap<>());

  private final InputStream in;
  private final String source;
  private final List<String> modules = new ArrayList<>();
  private final List<PxProperty> properties = new ArrayList<>();
  private final List<PxLayer> layers = new ArrayList<>();
  private String media = "workbench:WbPxMedia";

  public PxDecoder(BIFile file) throws IOException
  {
    this(file.getInputStream(), file.getFilePath().toString());
  }

  private PxDecoder(InputStream in, String source)
  {
    this.in = in;
    this.source = source;
  }

  public BWidget decodeDocument() throws Exception
  {
    Document doc;
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setExpandEntityReferences(false);
      doc = f.newDocumentBuilder().parse(in);
    }
    finally
    {
      in.close();
    }
    Element px = doc.getDocumentElement();
    if (!px.getTagName().equals("px")) throw new IOException("Not a px file: " + source);
    if (px.hasAttribute("media")) media = px.getAttribute("media");
    for (Element imp : kids(px, "import"))
      for (Element m : kids(imp, "module")) modules.add(m.getAttribute("name"));
    for (Element ps : kids(px, "properties"))
      for (Element p : kids(ps, null)) properties.add(new PxProperty(p));
    for (Element ls : kids(px, "layers"))
      for (Element l : kids(ls, null)) layers.add(new PxLayer(l));
    List<Element> content = kids(px, "content");
    List<Element> roots = content.isEmpty() ? List.of() : kids(content.get(0), null);
    if (roots.isEmpty()) throw new IOException("No content in px file: " + source);
    BValue v = decodeValue(roots.get(0));
    BWidget root;
    if (v instanceof BWidget) root = (BWidget)v;
    else
    {
      root = new BWidget();
      UNKNOWN_TAGS.put(root, roots.get(0).getTagName());
      decodeInto(root, roots.get(0));
    }
    List<String> header = new ArrayList<>();
    header.add(px.getAttribute("version").isEmpty() ? "1.0" : px.getAttribute("version"));
    header.add(media);
    header.addAll(modules);
    HEADERS.put(root, header.toArray(new String[0]));
    return root;
  }

  public PxProperty[] getPxProperties() { return properties.toArray(new PxProperty[0]); }

  public PxLayer[] getPxLayers() { return layers.toArray(new PxLayer[0]); }

  /** The media type spec of the page (workbench:WbPxMedia unless the file names another). */
  public String getMedia() { return media; }

  public void close() throws IOException { in.close(); }

////////////////////////////////////////////////////////////////
// Elements
////////////////////////////////////////////////////////////////

  /** The registered type an element names, or null. */
  private TypeInfo typeOf(String tag)
  {
    if (tag.indexOf(':') > 0) return Sys.getRegistry().hasType(tag) ? Sys.getRegistry().getType(tag) : null;
    for (String m : modules) if (Sys.getRegistry().hasType(m + ":" + tag)) return Sys.getRegistry().getType(m + ":" + tag);
    return null;
  }

  private BValue decodeValue(Element e) throws IOException
  {
    TypeInfo t = typeOf(e.getTagName());
    Object o = null;
    try { o = t == null ? null : t.getInstance(); }
    catch (RuntimeException ex) { LOG.fine("Cannot make " + t + ": " + ex); }
    if (o instanceof BSimple) return (BValue)((BSimple)o).decodeFromString(e.getAttribute("value"));
    BComplex c;
    if (o instanceof BComplex) c = (BComplex)o;
    else
    {
      c = new BWidget();
      UNKNOWN_TAGS.put(c, e.getTagName());
    }
    decodeInto(c, e);
    return c;
  }

  private void decodeInto(BComplex c, Element e) throws IOException
  {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      Attr a = (Attr)attrs.item(i);
      if (a.getName().equals("name")) continue;
      Property p = c.getProperty(a.getName());
      BValue cur = p == null ? null : c.get(p);
      if (p != null && p.isFrozen() && cur instanceof BSimple)
      {
        BObject v = ((BSimple)cur).decodeFromString(a.getValue());
        if (v instanceof BValue) c.set(p, (BValue)v);
      }
      else if (p != null && p.isDynamic()) c.set(p, BString.make(a.getValue()));
      else if (p == null && c instanceof BComponent) ((BComponent)c).add(a.getName(), BString.make(a.getValue()));
      else LOG.fine("Attribute " + a.getName() + " ignored on " + e.getTagName() + " in " + source);
    }
    for (Element k : kids(e, null))
    {
      String name = k.hasAttribute("name") ? k.getAttribute("name") : null;
      Property p = name == null ? null : c.getProperty(name);
      TypeInfo t = typeOf(k.getTagName());
      if (p != null && p.isFrozen() && c.get(p) instanceof BComplex && t != null && t.getTypeClass() == c.get(p).getClass())
      {
        decodeInto((BComplex)c.get(p), k);
        continue;
      }
      BValue v = decodeValue(k);
      if (p != null) c.set(p, v);
      else if (c instanceof BComponent)
      {
        String base = UNKNOWN_TAGS.containsKey(v) ? UNKNOWN_TAGS.get(v).replaceAll("[^A-Za-z0-9_]", "") : v.getType().getTypeName();
        ((BComponent)c).add(name != null ? name : base + "?", v);
      }
      else LOG.fine("Element " + k.getTagName() + " ignored in " + e.getTagName() + " of " + source);
    }
  }

  private static List<Element> kids(Element e, String tag)
  {
    List<Element> out = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && (tag == null || ((Element)n).getTagName().equals(tag))) out.add((Element)n);
    return out;
  }
}
