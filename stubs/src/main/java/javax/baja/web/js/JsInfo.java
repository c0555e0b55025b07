/*
 * Stand-in for the Niagara host: where a JavaScript module lives (a module:// ord).
 */
package javax.baja.web.js;

import javax.baja.naming.BOrd;

public final class JsInfo
{
  private final BOrd jsOrd;

  private JsInfo(BOrd jsOrd) { this.jsOrd = jsOrd; }

  /** For an ord of the form module://module/path/file.js. */
  public static JsInfo make(BOrd jsOrd)
  {
    String s = jsOrd == null ? "" : jsOrd.toString();
    if (!s.startsWith("module://") || s.indexOf('/', "module://".length()) < 0)
      throw new IllegalArgumentException("Not a module file ord: " + jsOrd);
    return new JsInfo(jsOrd);
  }

  public BOrd getJsOrd() { return jsOrd; }

  /** The module name of the ord. */
  public String getModuleName()
  {
    String s = jsOrd.toString().substring("module://".length());
    return s.substring(0, s.indexOf('/'));
  }

  /** The file path inside the module. */
  public String getFilePath()
  {
    String s = jsOrd.toString().substring("module://".length());
    return s.substring(s.indexOf('/') + 1);
  }

  /** The RequireJS module id: nmodule/module/path without ".js". */
  public String getJsId()
  {
    String path = getFilePath();
    if (path.endsWith(".js")) path = path.substring(0, path.length() - 3);
    return "nmodule/" + getModuleName() + "/" + path;
  }

  @Override
  public boolean equals(Object o) { return o instanceof JsInfo && ((JsInfo)o).jsOrd.equals(jsOrd); }

  @Override
  public int hashCode() { return jsOrd.hashCode(); }

  @Override
  public String toString() { return jsOrd.toString(); }
}
