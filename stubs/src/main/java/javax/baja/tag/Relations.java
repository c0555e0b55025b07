/*
 * Stand-in for the Niagara host: the relations of an entity, outbound (held by it) and inbound (held
 * by others and pointing at it).
 */
package javax.baja.tag;

import java.util.Collection;
import java.util.Optional;

public interface Relations
{
  /** The first relation with this id in the given direction(s). */
  Optional<Relation> get(Id id, int direction);

  /** Every relation, outbound then inbound. */
  Collection<Relation> getAll();

  /** The relations with this id in the given direction(s). */
  Collection<Relation> getAll(Id id, int direction);
}
