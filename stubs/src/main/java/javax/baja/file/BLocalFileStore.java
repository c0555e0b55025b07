/*
 * Stand-in for the Niagara host: a file store over a file of the local file system.
 */
package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Reads and writes one local file, creating missing parent directories before writing; delete
 * removes a directory's contents recursively first and ignores a file that is absent.
 */
public class BLocalFileStore
  extends BObject
  implements BIFileStore
{
  public static final Type TYPE = Sys.loadType(BLocalFileStore.class);

  @Override
  public Type getType() { return TYPE; }

  private final FilePath path;
  private final File file;

  public BLocalFileStore(FilePath path, File file)
  {
    this.path = path;
    this.file = file;
  }

  @Override
  public FilePath getFilePath() { return path; }

  @Override
  public String getFileName() { return file.getName(); }

  @Override
  public boolean isDirectory() { return file.isDirectory(); }

  @Override
  public boolean exists() { return file.exists(); }

  @Override
  public InputStream getInputStream() throws IOException { return new FileInputStream(file); }

  @Override
  public OutputStream getOutputStream() throws IOException
  {
    File dir = file.getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create directory " + dir);
    return new FileOutputStream(file);
  }

  @Override
  public void delete() throws IOException
  {
    if (!file.exists()) return;
    if (file.isDirectory())
    {
      File[] kids = file.listFiles();
      if (kids != null) for (File k : kids) new BLocalFileStore(path, k).delete();
    }
    Files.delete(file.toPath());
  }

  @Override
  public String toString() { return file.getPath(); }
}
