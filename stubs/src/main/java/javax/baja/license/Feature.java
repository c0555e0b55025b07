/*
 * Stand-in for the Niagara host: a licensed feature with its attributes.
 */
package javax.baja.license;

import java.util.Map;

public final class Feature
{
  private final String vendor;
  private final String name;
  private final long expiration;
  private final Map<String, String> attributes;

  Feature(String vendor, String name, long expiration, Map<String, String> attributes)
  {
    this.vendor = vendor;
    this.name = name;
    this.expiration = expiration;
    this.attributes = attributes;
  }

  public String getVendorName() { return vendor; }
  public String getFeatureName() { return name; }
  public long getExpiration() { return expiration; }
  public boolean isExpired() { return expiration < System.currentTimeMillis(); }

  public String get(String attr) { return attributes.get(attr); }

  public String get(String attr, String def) { return attributes.getOrDefault(attr, def); }

  public boolean getb(String attr, boolean def)
  {
    String v = attributes.get(attr);
    return v == null ? def : Boolean.parseBoolean(v);
  }

  public int geti(String attr, int def)
  {
    try { return Integer.parseInt(attributes.get(attr)); }
    catch (RuntimeException e) { return def; }
  }

  public String[] list() { return attributes.keySet().toArray(new String[0]); }

  @Override
  public String toString() { return vendor + ":" + name; }
}
