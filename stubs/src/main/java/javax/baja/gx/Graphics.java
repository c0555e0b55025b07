/*
 * Stand-in for the Niagara host: a drawing surface. The stand-in Workbench draws nothing, so no
 * implementation is ever handed to a widget's paint code.
 */
package javax.baja.gx;

public interface Graphics
{
  void setBrush(BBrush brush);

  void setFont(BFont font);

  BFont getFont();

  void fillRect(double x, double y, double width, double height);

  void drawString(String text, double x, double y);
}
