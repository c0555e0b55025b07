/*
 * Stand-in for the Niagara host: a plain Context.
 */
package javax.baja.sys;

import javax.baja.user.BUser;

public class BasicContext
  implements Context
{
  public static final BasicContext NULL = new BasicContext();

  private final BUser user;
  private final BFacets facets;
  private final String language;

  public BasicContext() { this(null, BFacets.NULL, "en"); }
  public BasicContext(BUser user) { this(user, BFacets.NULL, "en"); }
  public BasicContext(BUser user, String language) { this(user, BFacets.NULL, language); }
  public BasicContext(BUser user, BFacets facets) { this(user, facets, "en"); }
  public BasicContext(Context base, BFacets facets) { this(base == null ? null : base.getUser(), BFacets.make(base == null ? null : base.getFacets(), facets), base == null ? "en" : base.getLanguage()); }

  public BasicContext(BUser user, BFacets facets, String language)
  {
    this.user = user;
    this.facets = facets == null ? BFacets.NULL : facets;
    this.language = language;
  }

  @Override
  public BUser getUser() { return user; }

  @Override
  public BFacets getFacets() { return facets; }

  @Override
  public String getLanguage() { return language; }
}
