/*
 * Stand-in for the Niagara host: marks a view agent that can chart histories.
 */
package javax.baja.history;

import javax.baja.sys.BInterface;

public interface BIChartableHistoryAgent
  extends BInterface
{
}
