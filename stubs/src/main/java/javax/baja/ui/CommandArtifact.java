/*
 * Stand-in for the Niagara host: what an invoked command leaves behind to undo and redo it.
 */
package javax.baja.ui;

public interface CommandArtifact
{
  void undo() throws Exception;

  void redo() throws Exception;
}
