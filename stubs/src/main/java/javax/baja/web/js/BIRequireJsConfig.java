/*
 * Stand-in for the Niagara host: a JavaScript file that configures RequireJS; the web server loads every
 * registered one into each widget page before the widget's module.
 */
package javax.baja.web.js;

public interface BIRequireJsConfig
  extends BIJavaScript
{
}
