/*
 * Stand-in for the Niagara host.
 */
package javax.baja.ui.px;

public class PxDecoder
{
}
