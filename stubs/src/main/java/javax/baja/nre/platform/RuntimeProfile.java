/*
 * Stand-in for the Niagara host: the runtime profiles a module part is built for.
 */
package javax.baja.nre.platform;

public enum RuntimeProfile
{
  rt, ux, wb, se, doc
}
