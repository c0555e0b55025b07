/*
 * Stand-in for the Niagara host: a role: super user, or the permissions it grants ("r", "rw", "rwi").
 */
package javax.baja.role;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRole
  extends BComponent
{
  public static final Property superUser = newProperty(0, false, null);
  public static final Property permissions = newProperty(0, "r", null);

  public static final Type TYPE = Sys.loadType(BRole.class);

  @Override
  public Type getType() { return TYPE; }

  public boolean getSuperUser() { return getBoolean(superUser); }
  public void setSuperUser(boolean v) { setBoolean(superUser, v, null); }
  public String getPermissions() { return getString(permissions); }
  public void setPermissions(String v) { setString(permissions, v, null); }

  public String getRoleIdentifier() { return getName(); }
}
