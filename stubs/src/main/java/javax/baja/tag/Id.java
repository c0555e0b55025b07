/*
 * Stand-in for the Niagara host: the identity of a tag or relation, "dictionary:name" (e.g. "hs:siteRef"),
 * or a plain name with no dictionary.
 */
package javax.baja.tag;

public final class Id
{
  private final String dictionary;
  private final String name;

  private Id(String dictionary, String name)
  {
    if (name == null || name.isEmpty()) throw new IllegalArgumentException("Empty tag name");
    this.dictionary = dictionary == null ? "" : dictionary;
    this.name = name;
  }

  /** Parses "dictionary:name" or a plain "name". */
  public static Id newId(String qname)
  {
    if (qname == null) throw new NullPointerException("qname");
    int colon = qname.indexOf(':');
    return colon < 0 ? new Id("", qname.trim()) : new Id(qname.substring(0, colon).trim(), qname.substring(colon + 1).trim());
  }

  public String getDictionary() { return dictionary; }

  public String getName() { return name; }

  public String getQName() { return dictionary.isEmpty() ? name : dictionary + ":" + name; }

  @Override
  public boolean equals(Object o) { return o instanceof Id && ((Id)o).dictionary.equals(dictionary) && ((Id)o).name.equals(name); }

  @Override
  public int hashCode() { return getQName().hashCode(); }

  @Override
  public String toString() { return getQName(); }
}
