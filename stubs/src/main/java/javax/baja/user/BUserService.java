/*
 * Stand-in for the Niagara host: the service that holds the station's users as children.
 */
package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserService
  extends BComponent
  implements BIService
{
  public static final Type TYPE = Sys.loadType(BUserService.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public BUser getUser(String name)
  {
    BValue v = get(name);
    return v instanceof BUser ? (BUser)v : null;
  }

  public BUser[] getUsers() { return getChildren(BUser.class); }

  /** The enabled user with this name whose password matches, else null. */
  public BUser authenticate(String name, String password)
  {
    BUser u = getUser(name);
    return u != null && u.getEnabled() && u.getAuthenticator().getPassword().validate(password) ? u : null;
  }
}
