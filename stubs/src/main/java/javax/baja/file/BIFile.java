/*
 * Stand-in for the Niagara host: a file or directory of a file space.
 */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIFile
  extends BInterface
{
  Type TYPE = Sys.loadType(BIFile.class);

  BIFileStore getStore();

  FilePath getFilePath();

  /** The name with its extension. */
  String getFileName();

  /** The extension without its dot, or null. */
  String getExtension();

  boolean isDirectory();

  String getMimeType();

  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

  byte[] read() throws IOException;

  void write(byte[] content) throws IOException;

  void delete() throws IOException;

  BOrd getNavOrd();
}
