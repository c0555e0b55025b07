/*
 * Stand-in for the Niagara host: slot-code generator annotation (the slot code is already generated).
 */
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Repeatable(NiagaraProperties.class)
@Target(ElementType.TYPE)
public @interface NiagaraProperty
{
  String name();
  String type();
  String defaultValue();
  int flags() default 0;
  Facet[] facets() default {};
}
