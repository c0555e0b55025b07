/*
 * Stand-in for the Niagara host: the user's request that invokes a command.
 */
package javax.baja.ui;

public class CommandEvent
{
  private final Command command;

  public CommandEvent(Command command) { this.command = command; }

  public Command getCommand() { return command; }
}
