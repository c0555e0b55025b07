/*
 * Stand-in for the Niagara host: the commands of a manager and what they do: New, Edit (the selected
 * rows), Discover and Add (the selected discovered objects), each through the manager's edit dialog.
 */
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;

public class MgrController
{
  /** A manager command, with flags saying where it is offered (the action bar is the row of buttons under the table). */
  public interface IMgrCommand
  {
    int MENU_BAR = 0x01;
    int TOOL_BAR = 0x02;
    int ACTION_BAR = 0x04;

    int getFlags();
  }

  public static class MgrCommand
    extends Command
    implements IMgrCommand
  {
    private int flags = MENU_BAR | TOOL_BAR | ACTION_BAR;

    public MgrCommand(BWidget owner, String label) { super(owner, label); }

    @Override
    public int getFlags() { return flags; }

    public void setFlags(int flags) { this.flags = flags; }
  }

  private final BAbstractManager manager;
  private IMgrCommand[] commands;

  public final MgrCommand newCommand;
  public final MgrCommand edit;
  public final MgrCommand discover;
  public final MgrCommand add;

  public MgrController(BAbstractManager manager)
  {
    this.manager = manager;
    newCommand = new MgrCommand(manager, "New")
    {
      @Override
      public CommandArtifact doInvoke() throws Exception { return doNew(null); }
    };
    edit = new MgrCommand(manager, "Edit")
    {
      @Override
      public CommandArtifact doInvoke() throws Exception { return doEdit(null); }
    };
    discover = new MgrCommand(manager, "Discover")
    {
      @Override
      public CommandArtifact doInvoke() throws Exception { return doDiscover(null); }
    };
    add = new MgrCommand(manager, "Add")
    {
      @Override
      public CommandArtifact doInvoke() throws Exception { return doAdd(null); }
    };
  }

  public BAbstractManager getManager() { return manager; }

  protected IMgrCommand[] makeCommands() { return new IMgrCommand[] { newCommand, edit, discover, add }; }

  public IMgrCommand[] getCommands()
  {
    if (commands == null) commands = makeCommands();
    return commands;
  }

  public BMgrTable getTable() { return manager.getModel().getTable(); }

  public BMgrTable getLearnTable() { return manager.getLearn() == null ? null : manager.getLearn().getTable(); }

  public BComponent[] getSelectedComponents()
  {
    List<BComponent> out = new ArrayList<>();
    for (Object o : getTable().getSelectedObjects()) if (o instanceof BComponent) out.add((BComponent)o);
    return out.toArray(new BComponent[0]);
  }

  public int[] getLearnSelectedRows() { return getLearnTable() == null ? new int[0] : getLearnTable().getSelection().getRows(); }

  public MgrEdit makeEdit(String title) { return new MgrEdit(manager, title); }

  public CommandArtifact doNew(Context cx) throws Exception
  {
    MgrTypeInfo[] types = manager.getModel().getNewTypes();
    if (types.length == 0) return null;
    MgrEdit e = makeEdit(newCommand.getLabel());
    e.addRow(null, types);
    return e.invoke(cx);
  }

  public CommandArtifact doEdit(Context cx) throws Exception
  {
    MgrEdit e = makeEdit(edit.getLabel());
    for (BComponent c : getSelectedComponents()) e.addRow(c);
    return e.invoke(cx);
  }

  /** Starts discovery; the base has no discovery job, the learn shows what a manager finds itself. */
  public CommandArtifact doDiscover(Context cx) throws Exception { return null; }

  public CommandArtifact doAdd(Context cx) throws Exception
  {
    MgrLearn learn = manager.getLearn();
    MgrEdit e = makeEdit(add.getLabel());
    for (Object d : getLearnTable().getSelectedObjects())
    {
      MgrTypeInfo[] types = learn.toTypes(d);
      if (types == null || types.length == 0) continue;
      learn.toRow(d, e.addRow(d, types));
    }
    return e.invoke(cx);
  }

  /** Edit follows the table's selection, Add the learn table's (discovered objects, not groups). */
  public void updateCommands()
  {
    edit.setEnabled(getSelectedComponents().length > 0);
    boolean addable = getLearnSelectedRows().length > 0;
    if (addable) for (Object o : getLearnTable().getSelectedObjects()) addable &= !manager.getLearn().isGroup(o);
    add.setEnabled(addable);
  }

  /** A double-click on a row edits its component. */
  public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int column)
  {
    BComponent c = table.getComponentAt(row);
    if (c == null) return;
    try
    {
      MgrEdit e = makeEdit(edit.getLabel());
      e.addRow(c);
      e.invoke(null);
    }
    catch (Exception ex)
    {
      javax.baja.ui.BDialog.error(manager, ex);
    }
  }
}
