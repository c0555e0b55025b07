/*
 * Stand-in for the Niagara host: a Px view, naming the .px file that describes it.
 */
package javax.baja.agent;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPxView
  extends BComponent
{
  public static final Property pxFile = newProperty(0, BOrd.NULL, null);

  public BOrd getPxFile() { return (BOrd)get(pxFile); }
  public void setPxFile(BOrd v) { set(pxFile, v, null); }

  public static final Type TYPE = Sys.loadType(BPxView.class);

  @Override
  public Type getType() { return TYPE; }

  public BPxView() {}

  public BPxView(BOrd pxFile) { setPxFile(pxFile); }
}
