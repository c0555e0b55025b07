/*
 * Stand-in for the Niagara host: a layer of a px page (an element of <layers>), kept as written so
 * that it encodes back unchanged.
 */
package javax.baja.ui.px;

import org.w3c.dom.Element;

public class PxLayer
{
  final Element xml;

  PxLayer(Element xml) { this.xml = xml; }

  public String getName() { return xml.hasAttribute("name") ? xml.getAttribute("name") : xml.getTagName(); }

  /** The layer's status (e.g. visible, hidden, locked), or null. */
  public String getStatus() { return xml.hasAttribute("status") ? xml.getAttribute("status") : null; }

  @Override
  public String toString() { return getName(); }
}
