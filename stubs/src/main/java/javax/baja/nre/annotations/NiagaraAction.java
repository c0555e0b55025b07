/*
 * Stand-in for the Niagara host: slot-code generator annotation (the slot code is already generated).
 */
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Repeatable(NiagaraActions.class)
@Target(ElementType.TYPE)
public @interface NiagaraAction
{
  String name();
  String parameterType() default "";
  String defaultValue() default "";
  String returnType() default "";
  int flags() default 0;
  Facet[] facets() default {};
}
