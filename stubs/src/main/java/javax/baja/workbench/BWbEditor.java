/*
 * Stand-in for the Niagara host: a widget that edits a value. loadValue shows it, saveValue answers
 * the edited value; setModified marks unsaved edits and fires pluginModified.
 */
package javax.baja.workbench;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public abstract class BWbEditor
  extends BWidget
{
  public static final Action setModified = newAction(0, null);
  public static final Topic pluginModified = newTopic(0, null);

  public static final Type TYPE = Sys.loadType(BWbEditor.class);

  @Override
  public Type getType() { return TYPE; }

  private BObject value;
  private Context cx;
  private boolean modified;
  private boolean readonly;

  public void setModified() { invoke(setModified, null, null); }

  public void doSetModified()
  {
    modified = true;
    fire(pluginModified, null, null);
  }

  public boolean isModified() { return modified; }

  public void loadValue(BObject value) { loadValue(value, null); }

  public void loadValue(BObject value, Context cx)
  {
    this.value = value;
    this.cx = cx;
    modified = false;
    try { doLoadValue(value, cx); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException("Cannot load " + value, e); }
  }

  public BObject saveValue() throws Exception
  {
    value = doSaveValue(value, cx);
    modified = false;
    return value;
  }

  /** Shows the value; an editor that shows nothing of it has nothing to load. */
  protected void doLoadValue(BObject value, Context cx) throws Exception {}

  /** The edited value; an editor that changes nothing answers the value it was loaded with. */
  protected BObject doSaveValue(BObject value, Context cx) throws Exception { return value; }

  public BObject getCurrentValue() { return value; }

  public Context getCurrentContext() { return cx; }

  public boolean isReadonly() { return readonly; }

  public void setReadonly(boolean readonly)
  {
    this.readonly = readonly;
    doSetReadonly(readonly);
  }

  /** Lets the editor's widgets follow the read-only state; the base has none. */
  protected void doSetReadonly(boolean readonly) {}

  public BWidget getContent() { return (BWidget)get("content"); }

  public void setContent(BWidget content) { put("content", content); }
}
