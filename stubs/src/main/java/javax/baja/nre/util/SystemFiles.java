/*
 * Stand-in for the Niagara host: where the installation's system files are.
 */
package javax.baja.nre.util;

import java.io.File;

import javax.baja.sys.Sys;

public final class SystemFiles
{
  private SystemFiles() {}

  public static File getNiagaraHomeDirectory() { return Sys.getNiagaraHome(); }
}
