/*
 * Stand-in for the Niagara host: an object (typically a view singleton) implemented by a JavaScript module.
 */
package javax.baja.web.js;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

public interface BIJavaScript
  extends BInterface
{
  /** The JavaScript module that implements this object for the given context. */
  JsInfo getJsInfo(Context cx);
}
