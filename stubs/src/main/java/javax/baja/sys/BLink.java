/*
 * Stand-in for the Niagara host: a link from a source slot to a target slot (a struct of ords and names).
 */
package javax.baja.sys;

import javax.baja.naming.BOrd;

public class BLink
  extends BStruct
{
  public static final Property sourceOrd = newProperty(0, BOrd.NULL, null);
  public static final Property sourceSlotName = newProperty(0, "", null);
  public static final Property targetSlotName = newProperty(0, "", null);
  public static final Property enabled = newProperty(0, true, null);

  public static final Type TYPE = Sys.loadType(BLink.class);

  @Override
  public Type getType() { return TYPE; }

  /** The source component of a direct link (held, not resolved by ord). */
  transient BComponent source;

  public BLink() {}

  /** A direct link from a source component's slot to a slot of the component it is added to. */
  public BLink(BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    this.source = source;
    setString(sourceSlotName, sourceSlot.getName());
    setString(targetSlotName, targetSlot.getName());
  }

  /** Carries a source event or value to the target slot: an action is invoked, a topic fired, a property set. */
  void propagate(BValue value)
  {
    if (!(getParent() instanceof BComponent) || !getBoolean(enabled)) return;
    BComponent target = (BComponent)getParent();
    Slot slot = target.getSlot(getString(targetSlotName));
    if (slot == null) return;
    if (slot.isAction()) target.invoke(slot.asAction(), value, null);
    else if (slot.isTopic()) target.fire(slot.asTopic(), value, null);
    else if (value != null) target.set(slot.asProperty(), value.newCopy(), null);
  }
}
