/*
 * Stand-in for the Niagara host: a station user, with roles and a password authenticator.
 */
package javax.baja.user;

import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUser
  extends BComponent
{
  public static final Property fullName = newProperty(0, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property roles = newProperty(0, "", null);
  public static final Property authenticator = newProperty(0, new BPasswordAuthenticator(), null);

  public static final Type TYPE = Sys.loadType(BUser.class);

  @Override
  public Type getType() { return TYPE; }

  private static final ThreadLocal<BUser> CURRENT = new ThreadLocal<>();

  public String getFullName() { return getString(fullName); }
  public void setFullName(String v) { setString(fullName, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public String getRoles() { return getString(roles); }
  public void setRoles(String v) { setString(roles, v, null); }
  public BPasswordAuthenticator getAuthenticator() { return (BPasswordAuthenticator)get(authenticator); }
  public void setAuthenticator(BPasswordAuthenticator v) { set(authenticator, v, null); }

  public String getUsername() { return getName(); }

  /** The user the current request runs as (null outside of a request). */
  public static BUser getCurrentAuthenticatedUser() { return CURRENT.get(); }

  /** Host side: set by the web server for the thread serving a request. */
  public static void setCurrentAuthenticatedUser(BUser user)
  {
    if (user == null) CURRENT.remove();
    else CURRENT.set(user);
  }

  public boolean isSuperUser()
  {
    for (BRole r : roleList()) if (r.getSuperUser()) return true;
    return false;
  }

  /** True if one of the user's roles grants the permission ('r', 'w' or 'i'); a super user has all. */
  public boolean hasPermission(BComponent target, char permission)
  {
    if (!getEnabled()) return false;
    for (BRole r : roleList())
      if (r.getSuperUser() || r.getPermissions().indexOf(permission) >= 0) return true;
    return false;
  }

  private java.util.List<BRole> roleList()
  {
    java.util.List<BRole> out = new java.util.ArrayList<>();
    BRoleService service;
    try { service = BRoleService.getService(); }
    catch (RuntimeException e) { return out; }
    for (String name : getRoles().split(","))
    {
      BRole r = service.getRole(name.trim());
      if (r != null) out.add(r);
    }
    return out;
  }
}
