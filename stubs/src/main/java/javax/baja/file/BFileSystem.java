/*
 * Stand-in for the Niagara host: the local file system as a space of files. Paths map to local files
 * by their root (see FilePath); a file's object type comes from its extension as registered in the
 * registry (a type's <file><ext name="..."/></file>), else BDataFile.
 */
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.baja.nre.util.FileUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFileSystem
  extends BSpace
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  public static final Type TYPE = Sys.loadType(BFileSystem.class);

  @Override
  public Type getType() { return TYPE; }

  private BFileSystem() {}

  /** The local file of a path: "^" is the station home (the Niagara user home outside a station). */
  public File pathToLocalFile(FilePath path)
  {
    String root = path.getRoot();
    String[] names = path.getNames();
    int i = 0;
    File f;
    switch (root)
    {
      case "~": f = Sys.getNiagaraUserHome(); break;
      case "!": f = Sys.getNiagaraHome(); break;
      case "/":
      case "//":
        if (names.length > 0 && names[0].matches("[A-Za-z]:")) f = new File(names[i++] + File.separator);
        else f = new File(File.separator);
        break;
      default: f = stationHome();
    }
    for (; i < names.length; i++) f = names[i].equals("..") ? f.getAbsoluteFile().getParentFile() : new File(f, names[i]);
    return f;
  }

  private static File stationHome()
  {
    File home = Sys.getStationHome();
    return home != null ? home : Sys.getNiagaraUserHome();
  }

  /** The file or directory at the path, or null if there is none. */
  public BIFile findFile(FilePath path)
  {
    File f = pathToLocalFile(path);
    return f.exists() ? makeFileObject(new BLocalFileStore(path, f)) : null;
  }

  /** The file at the path, created empty (with its directories) if it does not exist. */
  public BIFile makeFile(FilePath path) throws IOException
  {
    File f = pathToLocalFile(path);
    File dir = f.getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create directory " + dir);
    if (!f.exists() && !f.createNewFile()) throw new IOException("Cannot create file " + f);
    return makeFileObject(new BLocalFileStore(path, f));
  }

  /** A directory, else the file type registered for the extension, else a data file. */
  static BAbstractFile makeFileObject(BIFileStore store)
  {
    if (store.isDirectory()) return new BDirectory(store);
    String ext = FileUtil.getExtension(store.getFileName());
    TypeInfo info = ext == null ? null : Sys.getRegistry().getFileType(ext);
    Class<?> cls = info == null ? null : info.getTypeClass();
    if (cls != null && BAbstractFile.class.isAssignableFrom(cls))
    {
      try
      {
        Constructor<?> c = cls.getDeclaredConstructor(BIFileStore.class);
        c.setAccessible(true);
        return (BAbstractFile)c.newInstance(store);
      }
      catch (ReflectiveOperationException e)
      {
        try
        {
          Constructor<?> c = cls.getDeclaredConstructor();
          c.setAccessible(true);
          BAbstractFile f = (BAbstractFile)c.newInstance();
          f.setStore(store);
          return f;
        }
        catch (ReflectiveOperationException ignore) {}
      }
    }
    return new BDataFile(store);
  }
}
