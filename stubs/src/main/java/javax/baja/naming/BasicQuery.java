/*
 * Stand-in for the Niagara host: an ord query kept as its scheme and body.
 */
package javax.baja.naming;

public class BasicQuery
  implements OrdQuery
{
  private final String scheme;
  private final String body;

  public BasicQuery(String scheme, String body)
  {
    this.scheme = scheme;
    this.body = body;
  }

  @Override
  public String getScheme() { return scheme; }

  @Override
  public String getBody() { return body; }

  @Override
  public String toString() { return scheme + ":" + body; }

  @Override
  public boolean equals(Object o) { return o instanceof OrdQuery && toString().equals(o.toString()); }

  @Override
  public int hashCode() { return toString().hashCode(); }
}
