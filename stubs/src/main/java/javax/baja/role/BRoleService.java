/*
 * Stand-in for the Niagara host: the service that holds the station's roles; "admin" is the super user role.
 */
package javax.baja.role;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRoleService
  extends BComponent
  implements BIService
{
  public static final Type TYPE = Sys.loadType(BRoleService.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public static BRoleService getService() { return (BRoleService)Sys.getService(TYPE); }

  public BRole getRole(String name)
  {
    BValue v = get(name);
    return v instanceof BRole ? (BRole)v : null;
  }

  /** The admin role, made a super user role if the station lacks it. */
  public BRole getAdmin()
  {
    BRole admin = getRole("admin");
    if (admin == null)
    {
      admin = new BRole();
      admin.setSuperUser(true);
      add("admin", admin);
      admin = getRole("admin");
    }
    return admin;
  }
}
