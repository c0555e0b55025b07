/*
 * Stand-in for the Niagara host: who is asking, and with which facets.
 */
package javax.baja.sys;

import javax.baja.user.BUser;

public interface Context
{
  Context NULL = new BasicContext();

  BUser getUser();

  BFacets getFacets();

  default BObject getFacet(String name) { return getFacets() == null ? null : getFacets().get(name); }

  default String getLanguage() { return "en"; }
}
