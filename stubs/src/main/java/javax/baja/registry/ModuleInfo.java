/*
 * Stand-in for the Niagara host: a module known to the registry.
 */
package javax.baja.registry;

import javax.baja.util.Version;

public final class ModuleInfo
{
  private final String name;
  private final Version vendorVersion;

  ModuleInfo(String name, String vendorVersion)
  {
    this.name = name;
    this.vendorVersion = new Version(vendorVersion == null || vendorVersion.isEmpty() ? "0" : vendorVersion);
  }

  public String getModuleName() { return name; }

  public Version getVendorVersion() { return vendorVersion; }
}
