/*
 * Stand-in for the Niagara host: how a table's column headers are drawn and sized.
 */
package javax.baja.ui.table;

import javax.baja.gx.BFont;

public class TableHeaderRenderer
{
  public static class Header
  {
    public final int column;
    public final String text;

    public Header(int column, String text)
    {
      this.column = column;
      this.text = text;
    }
  }

  /** The header's text width in the default font, at six tenths of its size a character. */
  public double getPreferredHeaderWidth(Header header) { return header.text.length() * BFont.DEFAULT.getSize() * 0.6; }
}
