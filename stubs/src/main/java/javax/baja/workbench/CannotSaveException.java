/*
 * Stand-in for the Niagara host: an editor's value cannot be saved (the reason is the message).
 */
package javax.baja.workbench;

public class CannotSaveException
  extends Exception
{
  public CannotSaveException(String message) { super(message); }
}
