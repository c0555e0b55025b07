/*
 * Stand-in for the Niagara host: a file of bytes.
 */
package javax.baja.file;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataFile
  extends BAbstractFile
{
  public static final Type TYPE = Sys.loadType(BDataFile.class);

  @Override
  public Type getType() { return TYPE; }

  public BDataFile(BIFileStore store) { super(store); }

  public BDataFile() {}
}
