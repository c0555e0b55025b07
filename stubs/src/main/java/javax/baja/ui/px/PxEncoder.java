/*
 * Stand-in for the Niagara host: encodes a widget tree, with the page's properties and layers, as a
 * px file in the form PxDecoder reads. Frozen simple properties that differ from their defaults and
 * dynamic strings are attributes; other dynamic simples are <Type name value> elements; complex
 * values are child elements. A tree decoded by PxDecoder keeps its media and imports.
 */
package javax.baja.ui.px;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.baja.agent.BPxView;
import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PxEncoder
{
  private final OutputStream out;
  private final List<String> modules = new ArrayList<>();
  private Document doc;

  public PxEncoder(OutputStream out) { this.out = out; }

  public void encodeDocument(BWidget root, PxProperty[] properties, PxLayer[] layers, BPxView view) throws Exception
  {
    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    String[] header = PxDecoder.HEADERS.get(root);
    String media = header != null ? header[1] : "workbench:WbPxMedia";
    if (header == null && view != null && view.get("media") != null) media = String.valueOf(view.get("media"));
    if (header != null) for (int i = 2; i < header.length; i++) modules.add(header[i]);

    Element px = doc.createElement("px");
    px.setAttribute("version", header != null ? header[0] : "1.0");
    px.setAttribute("media", media);
    doc.appendChild(px);
    Element imports = doc.createElement("import");
    Element content = doc.createElement("content");
    content.appendChild(encode(root, null));
    px.appendChild(imports);
    px.appendChild(content);
    for (String m : modules)
    {
      Element e = doc.createElement("module");
      e.setAttribute("name", m);
      imports.appendChild(e);
    }
    if (properties != null && properties.length > 0)
    {
      Element ps = doc.createElement("properties");
      for (PxProperty p : properties) ps.appendChild(doc.importNode(p.xml, true));
      px.appendChild(ps);
    }
    if (layers != null && layers.length > 0)
    {
      Element ls = doc.createElement("layers");
      for (PxLayer l : layers) ls.appendChild(doc.importNode(l.xml, true));
      px.appendChild(ls);
    }

    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- Niagara Presentation XML -->\n".getBytes(StandardCharsets.UTF_8));
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    t.transform(new DOMSource(doc), new StreamResult(out));
  }

  public void close() throws IOException { out.close(); }

  private Element encode(BComplex c, String name) throws IOException
  {
    String unknown = PxDecoder.UNKNOWN_TAGS.get(c);
    Element e = doc.createElement(unknown != null ? unknown : tag(c.getType()));
    if (name != null) e.setAttribute("name", name);
    List<Element> kids = new ArrayList<>();
    for (Property p : c.getPropertiesArray())
    {
      BValue v = c.get(p);
      if ((c.getFlags(p) & Flags.TRANSIENT) != 0) continue;
      if (v instanceof BSimple)
      {
        if (p.isFrozen() && v.equivalent(p.getDefaultValue())) continue;
        if (p.isFrozen() || v instanceof BString) e.setAttribute(p.getName(), ((BSimple)v).encodeToString());
        else
        {
          Element s = doc.createElement(tag(v.getType()));
          s.setAttribute("name", p.getName());
          s.setAttribute("value", ((BSimple)v).encodeToString());
          kids.add(s);
        }
      }
      else if (v instanceof BComplex && !(p.isFrozen() && v.equivalent(p.getDefaultValue())))
        kids.add(encode((BComplex)v, p.getName()));
    }
    for (Element k : kids) e.appendChild(k);
    return e;
  }

  /** The element name of a type: its name, qualified by its module if an import resolves it otherwise. */
  private String tag(Type type)
  {
    String module = type.getModuleName(), name = type.getTypeName();
    for (String m : modules)
    {
      if (m.equals(module)) return name;
      if (Sys.getRegistry().hasType(m + ":" + name)) return module + ":" + name;
    }
    modules.add(module);
    return name;
  }
}
