/*
 * Stand-in for the Niagara host: what a manager keeps of its view of an ord while another is shown:
 * the discovered roots of its learn table.
 */
package javax.baja.workbench.mgr;

public class MgrState
{
  private Object[] learnRoots;

  protected void saveForOrd(BAbstractManager manager)
  {
    if (manager.getLearn() != null) learnRoots = manager.getLearn().getRoots();
  }

  protected void restoreForOrd(BAbstractManager manager)
  {
    if (manager.getLearn() != null && learnRoots != null) manager.getLearn().updateRoots(learnRoots);
  }
}
