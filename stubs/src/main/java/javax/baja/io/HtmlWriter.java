/*
 * Stand-in for the Niagara host: a writer with helpers for simple HTML tables.
 */
package javax.baja.io;

import java.io.PrintWriter;
import java.io.Writer;

public class HtmlWriter
  extends PrintWriter
{
  public HtmlWriter(Writer out) { super(out); }

  /** Escapes &lt;, &gt;, &amp; and quotes. */
  public static String safe(Object o)
  {
    return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public HtmlWriter nl() { println(); return this; }

  public HtmlWriter startTable(boolean border) { print("<table" + (border ? " border='1'" : "") + ">"); return this; }

  public HtmlWriter endTable() { print("</table>"); return this; }

  public HtmlWriter trTitle(Object title, int span) { print("<tr><th colspan='" + span + "'>" + safe(title) + "</th></tr>"); return this; }

  public HtmlWriter tr(Object... cells)
  {
    print("<tr>");
    for (Object c : cells) print("<td>" + safe(c) + "</td>");
    print("</tr>");
    return this;
  }
}
