/*
 * Stand-in for the Niagara host: a view managing the child components of its target. Shows the learn
 * table (when the manager discovers), the table of the target's components and a button for each
 * command of the action bar; watches the target for changes.
 */
package javax.baja.workbench.mgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.Command;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.workbench.mgr.MgrController.IMgrCommand;
import javax.baja.workbench.view.BWbComponentView;

public abstract class BAbstractManager
  extends BWbComponentView
{
  public static final Type TYPE = Sys.loadType(BAbstractManager.class);

  @Override
  public Type getType() { return TYPE; }

  private static final Map<String, MgrState> STATES = new ConcurrentHashMap<>();

  private MgrModel model;
  private MgrController controller;
  private MgrLearn learn;
  private MgrState state;
  private boolean initialized;

  protected abstract MgrModel makeModel();

  protected MgrController makeController() { return new MgrController(this); }

  /** The discovery side; a manager that discovers nothing has none. */
  protected MgrLearn makeLearn() { return null; }

  protected MgrState makeState() { return new MgrState(); }

  public MgrModel getModel()
  {
    if (model == null) model = makeModel();
    return model;
  }

  public MgrController getController()
  {
    if (controller == null) controller = makeController();
    return controller;
  }

  public MgrLearn getLearn()
  {
    if (learn == null) learn = makeLearn();
    return learn;
  }

  public void doLoadValue(BObject value, Context cx)
  {
    BComponent target = (BComponent)value;
    getModel().load(target);
    registerForComponentEvents(target);
    if (!initialized)
    {
      initialized = true;
      init();
    }
    state = STATES.getOrDefault(key(), makeState());
    state.restoreForOrd(this);
    getController().updateCommands();
  }

  /** Lays the manager out once its parts are made. */
  protected void init()
  {
    BEdgePane pane = new BEdgePane();
    if (getLearn() != null) pane.setTop(getLearn().getTable());
    pane.setCenter(getModel().getTable());
    BFlowPane bar = new BFlowPane();
    for (IMgrCommand c : getController().getCommands())
      if ((c.getFlags() & IMgrCommand.ACTION_BAR) != 0) bar.add(null, new BButton((Command)c));
    pane.setBottom(bar);
    setContent(pane);
  }

  @Override
  public void handleComponentEvent(BComponentEvent event) { getModel().getTable().handleComponentEvent(event); }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    if (state == null) return;
    state.saveForOrd(this);
    STATES.put(key(), state);
  }

  private String key() { return getType() + " " + String.valueOf(getModel().getTarget() == null ? null : getModel().getTarget().getSlotPath()); }
}
