/*
 * Stand-in for the Niagara host: the module: ord scheme. "module://<module>/<path>" is the class-path
 * resource <path>, taken from the jar or folder that registers <module> when there are several; it is
 * read-only, and unresolved if missing.
 */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModuleScheme
  extends BOrdScheme
{
  @Override
  public String getId() { return "module"; }

  @Override
  public OrdQuery parse(String body) { return new FilePath("module", body); }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    FilePath path = query instanceof FilePath ? (FilePath)query : new FilePath("module", query.getBody());
    String[] names = path.getNames();
    if (!path.getRoot().equals("//") || names.length < 2) throw new UnresolvedException("Invalid module ord: " + path);
    String resource = String.join("/", java.util.Arrays.copyOfRange(names, 1, names.length));
    URL url = find(names[0], resource);
    if (url == null) throw new UnresolvedException("Module file not found: " + path);
    return new OrdTarget(base, BFileSystem.makeFileObject(new ModuleFileStore(path, url)));
  }

  /** The resource in the jar (or folder) whose registration names the module, else the first found. */
  private static URL find(String module, String resource)
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) loader = BModuleScheme.class.getClassLoader();
    try
    {
      List<URL> urls = Collections.list(loader.getResources(resource));
      Pattern named = Pattern.compile("<module\\s[^>]*name=\"" + Pattern.quote(module) + "\"");
      for (URL u : urls)
      {
        String s = u.toString();
        URL reg = new URL(s.substring(0, s.length() - resource.length()) + "META-INF/module-include.xml");
        try (InputStream in = reg.openStream())
        {
          if (named.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8)).find()) return u;
        }
        catch (IOException ignore) {}
      }
      // When no jar or folder on the class path registers the named module, this stub still falls
      // back to the first resource with that path, from whatever module holds it. Niagara instead
      // resolves a module ord only inside the named module.
      return urls.isEmpty() || resource.endsWith("/") ? null : urls.get(0);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  private static final class ModuleFileStore
    extends BObject
    implements BIFileStore
  {
    public static final Type TYPE = Sys.loadType(ModuleFileStore.class);

    @Override
    public Type getType() { return TYPE; }

    private final FilePath path;
    private final URL url;

    ModuleFileStore(FilePath path, URL url)
    {
      this.path = path;
      this.url = url;
    }

    @Override
    public FilePath getFilePath() { return path; }

    @Override
    public boolean isDirectory() { return false; }

    @Override
    public boolean exists() { return true; }

    @Override
    public InputStream getInputStream() throws IOException { return url.openStream(); }

    @Override
    public OutputStream getOutputStream() throws IOException { throw new IOException("Module files are read-only: " + path); }

    @Override
    public void delete() throws IOException { throw new IOException("Module files are read-only: " + path); }

    @Override
    public String toString() { return url.toString(); }
  }
}
