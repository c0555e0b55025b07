/*
 * Stand-in for the Niagara host: a generated report: its name, the file name and mime type it is
 * delivered as, and its bytes.
 */
package javax.baja.report;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BReport
  extends BStruct
{
  public static final Property name = newProperty(0, "", null);
  public static final Property fileName = newProperty(0, "", null);
  public static final Property mimeType = newProperty(0, "", null);

  public String getReportName() { return getString(name); }
  public String getFileName() { return getString(fileName); }
  public String getMimeType() { return getString(mimeType); }

  public static final Type TYPE = Sys.loadType(BReport.class);

  @Override
  public Type getType() { return TYPE; }

  private byte[] data = new byte[0];

  public BReport() {}

  public BReport(String name, String fileName, String mimeType, byte[] data)
  {
    setString(BReport.name, name, null);
    setString(BReport.fileName, fileName, null);
    setString(BReport.mimeType, mimeType, null);
    this.data = data == null ? new byte[0] : data.clone();
  }

  public byte[] getData() { return data.clone(); }

  @Override
  public BValue newCopy(boolean exact)
  {
    BReport copy = (BReport)super.newCopy(exact);
    copy.data = data.clone();
    return copy;
  }
}
