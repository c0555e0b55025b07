/*
 * Stand-in for the Niagara host: the file: ord scheme. A relative path resolves against the file the
 * ord is resolved from (its directory), else against the station home; a missing file is unresolved.
 */
package javax.baja.file;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;

public class BFileScheme
  extends BOrdScheme
{
  @Override
  public String getId() { return "file"; }

  @Override
  public OrdQuery parse(String body) { return new FilePath(body); }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    FilePath path = query instanceof FilePath ? (FilePath)query : new FilePath(query.getBody());
    BObject from = base.getObject();
    if (!path.isAbsolute() && from instanceof BIFile)
    {
      BIFile f = (BIFile)from;
      FilePath dir = f.isDirectory() ? f.getFilePath() : f.getFilePath().getParentPath();
      if (dir != null) path = (FilePath)dir.merge(path);
    }
    BIFile file = BFileSystem.INSTANCE.findFile(path);
    if (file == null) throw new UnresolvedException("File not found: " + path);
    return new OrdTarget(base, (BObject)file);
  }
}
