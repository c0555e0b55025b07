/*
 * Stand-in for the Niagara host: toggle commands of which at most one is selected.
 */
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;

public class ToggleCommandGroup
{
  final List<ToggleCommand> commands = new ArrayList<>();

  public void add(ToggleCommand command)
  {
    commands.add(command);
    command.group = this;
  }
}
