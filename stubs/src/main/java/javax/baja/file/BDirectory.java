/*
 * Stand-in for the Niagara host: a directory of a file space.
 */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Lists its entries sorted by name, skipping any the file system cannot find, and refuses byte
 * streams with an IOException.
 */
public class BDirectory
  extends BAbstractFile
{
  public static final Type TYPE = Sys.loadType(BDirectory.class);

  @Override
  public Type getType() { return TYPE; }

  public BDirectory(BIFileStore store) { super(store); }

  public BDirectory() {}

  /** The files and directories in this directory, by name. */
  public BIFile[] listFiles()
  {
    String[] names = BFileSystem.INSTANCE.pathToLocalFile(getFilePath()).list();
    if (names == null) return new BIFile[0];
    Arrays.sort(names);
    List<BIFile> out = new ArrayList<>();
    for (String name : names)
    {
      BIFile f = BFileSystem.INSTANCE.findFile((FilePath)getFilePath().merge(new FilePath(name)));
      if (f != null) out.add(f);
    }
    return out.toArray(new BIFile[0]);
  }

  @Override
  public String getMimeType() { return "inode/directory"; }

  @Override
  public InputStream getInputStream() throws IOException { throw new IOException("Directory: " + getFilePath()); }

  @Override
  public OutputStream getOutputStream() throws IOException { throw new IOException("Directory: " + getFilePath()); }
}
