/*
 * Stand-in for the Niagara host: one relation seen from one of its ends: its id and the entity at the
 * other end. Directions combine as a mask (INBOUND | OUTBOUND is both).
 */
package javax.baja.tag;

public interface Relation
{
  int INBOUND = 1;
  int OUTBOUND = 2;

  Id getId();

  /** The entity at the other end, or null when it cannot be resolved. */
  Entity getEndpoint();
}
