/*
 * Stand-in for the Niagara host: marks a public static method that browser code may call as a remote
 * procedure (the web server's POST /rpc answers the box transport).
 */
package javax.baja.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NiagaraRpc
{
  /** The transports the method may be called through. */
  Transport[] transports() default { @Transport(type = TransportType.box) };

  /** "unrestricted": any authenticated user; otherwise only a super user may call the method. */
  String permissions() default "";
}
