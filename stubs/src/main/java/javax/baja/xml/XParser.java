/*
 * Stand-in for the Niagara host: parses XML text into XElem trees.
 */
package javax.baja.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class XParser
{
  private final String xml;

  private XParser(String xml) { this.xml = xml; }

  public static XParser make(String xml) { return new XParser(xml); }

  /** The document's root element. */
  public XElem parse() throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    return convert(root);
  }

  private static XElem convert(Element e)
  {
    XElem x = new XElem(e.getTagName());
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) x.attrs.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    NodeList kids = e.getChildNodes();
    for (int i = 0; i < kids.getLength(); i++)
    {
      Node n = kids.item(i);
      // All text and CDATA join into one string per element here, while Niagara's XElem keeps each
      // text run as its own content among the children.
      if (n instanceof Element) x.kids.add(convert((Element)n));
      else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) x.text.append(n.getNodeValue());
    }
    return x;
  }
}
