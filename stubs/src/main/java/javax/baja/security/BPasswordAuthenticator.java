/*
 * Stand-in for the Niagara host: authenticates a user by password.
 */
package javax.baja.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPasswordAuthenticator
  extends BStruct
{
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  public static final Type TYPE = Sys.loadType(BPasswordAuthenticator.class);

  @Override
  public Type getType() { return TYPE; }

  public BPassword getPassword() { return (BPassword)get(password); }

  public void setPassword(BPassword v) { set(password, v, null); }
}
