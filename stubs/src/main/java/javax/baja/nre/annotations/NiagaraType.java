/*
 * Stand-in for the Niagara host: slot-code generator annotation (the slot code is already generated).
 */
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NiagaraType
{
  AgentOn[] agent() default {};
  FileExt[] ext() default {};
}
