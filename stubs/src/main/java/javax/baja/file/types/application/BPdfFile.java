/*
 * Stand-in for the Niagara host: a PDF document file.
 */
package javax.baja.file.types.application;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPdfFile
  extends BDataFile
{
  public static final Type TYPE = Sys.loadType(BPdfFile.class);

  @Override
  public Type getType() { return TYPE; }

  public BPdfFile(BIFileStore store) { super(store); }

  public BPdfFile() {}

  @Override
  public String getMimeType() { return "application/pdf"; }
}
