/*
 * Stand-in for the Niagara host: the root of every B-interface.
 */
package javax.baja.sys;

public interface BInterface
{
  Type getType();
}
