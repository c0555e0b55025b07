/*
 * Stand-in for the Niagara host: the ordered agents (views, editors) of a type, the default first.
 */
package javax.baja.agent;

import java.util.ArrayList;
import java.util.List;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;

public class AgentList
{
  private final List<TypeInfo> agents = new ArrayList<>();

  public void add(TypeInfo agent)
  {
    if (agent != null && !agents.contains(agent)) agents.add(agent);
  }

  /** Adds the agent type named "module:Name". */
  public void add(String spec) { add(Sys.getRegistry().getType(spec)); }

  public int size() { return agents.size(); }

  public TypeInfo get(int index) { return agents.get(index); }

  public TypeInfo getDefault() { return agents.isEmpty() ? null : agents.get(0); }

  public int indexOf(String spec)
  {
    for (int i = 0; i < agents.size(); i++) if (agents.get(i).toString().equals(spec)) return i;
    return -1;
  }

  /** Moves the named agent to the front (ignored if the list does not hold it). */
  public void toTop(String spec)
  {
    int i = indexOf(spec);
    if (i > 0) agents.add(0, agents.remove(i));
  }

  public void toBottom(String spec)
  {
    int i = indexOf(spec);
    if (i >= 0) agents.add(agents.remove(i));
  }

  public void remove(String spec)
  {
    int i = indexOf(spec);
    if (i >= 0) agents.remove(i);
  }

  public TypeInfo[] list() { return agents.toArray(new TypeInfo[0]); }

  @Override
  public String toString() { return agents.toString(); }
}
