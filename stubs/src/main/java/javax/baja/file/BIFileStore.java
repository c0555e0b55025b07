/*
 * Stand-in for the Niagara host: where the bytes of a file live (a local file, a module resource).
 */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIFileStore
  extends BInterface
{
  Type TYPE = Sys.loadType(BIFileStore.class);

  FilePath getFilePath();

  default String getFileName()
  {
    String name = getFilePath().getName();
    return name == null ? "" : name;
  }

  boolean isDirectory();

  boolean exists();

  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

  void delete() throws IOException;
}
