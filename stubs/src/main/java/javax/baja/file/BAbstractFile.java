/*
 * Stand-in for the Niagara host: a file object over a file store.
 */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Hands each file operation to its store, which must be set first by the constructor or setStore;
 * the MIME type is only guessed by the JDK from the file name, else application/octet-stream.
 */
public abstract class BAbstractFile
  extends BObject
  implements BIFile
{
  public static final Type TYPE = Sys.loadType(BAbstractFile.class);

  @Override
  public Type getType() { return TYPE; }

  private BIFileStore store;

  protected BAbstractFile(BIFileStore store) { this.store = store; }

  protected BAbstractFile() {}

  @Override
  public BIFileStore getStore()
  {
    if (store == null) throw new IllegalStateException("No store for " + getType());
    return store;
  }

  public void setStore(BIFileStore store) { this.store = store; }

  @Override
  public FilePath getFilePath() { return getStore().getFilePath(); }

  @Override
  public String getFileName() { return getStore().getFileName(); }

  @Override
  public String getExtension() { return FileUtil.getExtension(getFileName()); }

  @Override
  public boolean isDirectory() { return getStore().isDirectory(); }

  /** Guessed from the file name. */
  @Override
  public String getMimeType()
  {
    String m = URLConnection.guessContentTypeFromName(getFileName());
    return m == null ? "application/octet-stream" : m;
  }

  @Override
  public InputStream getInputStream() throws IOException { return getStore().getInputStream(); }

  @Override
  public OutputStream getOutputStream() throws IOException { return getStore().getOutputStream(); }

  @Override
  public byte[] read() throws IOException
  {
    try (InputStream in = getInputStream()) { return in.readAllBytes(); }
  }

  @Override
  public void write(byte[] content) throws IOException
  {
    try (OutputStream out = getOutputStream()) { out.write(content); }
  }

  @Override
  public void delete() throws IOException { getStore().delete(); }

  @Override
  public BOrd getNavOrd() { return BOrd.make("local:|" + getFilePath()); }

  @Override
  public String toString() { return String.valueOf(store == null ? null : getFilePath()); }
}
