/*
 * Stand-in for the Niagara host: the writer of a component's spy (diagnostics) page.
 */
package javax.baja.spy;

import java.io.Writer;

import javax.baja.io.HtmlWriter;

public class SpyWriter
  extends HtmlWriter
{
  public SpyWriter(Writer out) { super(out); }

  public SpyWriter startProps() { return startProps(null); }

  public SpyWriter startProps(String title)
  {
    startTable(true);
    if (title != null) trTitle(title, 2);
    return this;
  }

  public SpyWriter prop(Object name, Object value)
  {
    tr(name, value);
    return this;
  }

  public SpyWriter endProps()
  {
    endTable();
    nl();
    return this;
  }
}
