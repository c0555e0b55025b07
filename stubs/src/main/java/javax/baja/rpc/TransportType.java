/*
 * Stand-in for the Niagara host: the transports a NiagaraRpc method can be called through.
 */
package javax.baja.rpc;

public enum TransportType
{
  /** The browser transport: served by the web service at POST /rpc. */
  box
}
