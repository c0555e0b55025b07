/*
 * Stand-in for the Niagara host: a named member of a complex (property, action or topic).
 */
package javax.baja.sys;

public interface Slot
{
  String getName();
  String getDefaultDisplayName(Context cx);
  int getDefaultFlags();
  BFacets getFacets();
  boolean isProperty();
  boolean isAction();
  boolean isTopic();
  boolean isFrozen();
  boolean isDynamic();
  Property asProperty();
  Action asAction();
  Topic asTopic();
  Type getDeclaringType();
}
