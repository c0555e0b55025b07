/*
 * Stand-in for the Niagara host: marks a view that fills all the space it is given.
 */
package javax.baja.web;

import javax.baja.sys.BInterface;

public interface BIFormFactorMax
  extends BInterface
{
}
