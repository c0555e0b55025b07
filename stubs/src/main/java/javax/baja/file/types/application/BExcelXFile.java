/*
 * Stand-in for the Niagara host: an Excel (xlsx) workbook file.
 */
package javax.baja.file.types.application;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BExcelXFile
  extends BDataFile
{
  public static final Type TYPE = Sys.loadType(BExcelXFile.class);

  @Override
  public Type getType() { return TYPE; }

  public BExcelXFile(BIFileStore store) { super(store); }

  public BExcelXFile() {}

  @Override
  public String getMimeType() { return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; }
}
