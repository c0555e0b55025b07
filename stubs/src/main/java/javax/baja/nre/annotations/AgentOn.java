/*
 * Stand-in for the Niagara host: slot-code generator annotation (the slot code is already generated).
 */
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface AgentOn
{
  enum Preference { NONE, PREFERRED }

  String[] types();
  Preference defaultAgent() default Preference.NONE;
  String requiredPermissions() default "";
}
