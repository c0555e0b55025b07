/*
 * Stand-in for the Niagara host: an object that takes part in relations (every component is one).
 */
package javax.baja.tag;

public interface Entity
{
  Relations relations();
}
