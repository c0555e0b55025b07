/*
 * Stand-in for the Niagara host: a run of text of one kind within a line.
 */
package javax.baja.ui.text;

public class Segment
{
  public final String text;

  public Segment(String text) { this.text = text; }
}
