/*
 * Stand-in for the Niagara host: a property of a px page (an element of <properties>), kept as
 * written so that it encodes back unchanged.
 */
package javax.baja.ui.px;

import org.w3c.dom.Element;

public class PxProperty
{
  final Element xml;

  PxProperty(Element xml) { this.xml = xml; }

  public String getName() { return xml.getTagName(); }

  /** The type spec ("module:Name") of the value, or null. */
  public String getTypeSpec() { return xml.hasAttribute("type") ? xml.getAttribute("type") : null; }

  /** The encoded value, or null. */
  public String getValueString() { return xml.hasAttribute("value") ? xml.getAttribute("value") : null; }

  @Override
  public String toString() { return getName() + "=" + getValueString(); }
}
