/*
 * Stand-in for the Niagara host: the body of a file: ord. "^" starts at the station home, "~" at the
 * Niagara user home, "!" at the Niagara home and "/" at the root of the local file system; any other
 * path is relative (to the file it is resolved against, else to the station home).
 */
package javax.baja.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.naming.SlotPath;

public class FilePath
  extends SlotPath
{
  public FilePath(String body) { this("file", body); }

  FilePath(String scheme, String body) { super(scheme, body == null ? "" : body.trim()); }

  /** "^", "~", "!", "//" (a module path), "/" or "" (relative). */
  String getRoot()
  {
    String b = getBody();
    if (b.startsWith("//")) return "//";
    if (b.startsWith("^") || b.startsWith("~") || b.startsWith("!") || b.startsWith("/")) return b.substring(0, 1);
    return "";
  }

  @Override
  public boolean isAbsolute() { return !getRoot().isEmpty(); }

  /** The names after the root ("." dropped, ".." kept in relative paths). */
  @Override
  public String[] getNames()
  {
    List<String> out = new ArrayList<>();
    for (String s : getBody().substring(getRoot().length()).split("/"))
      if (!s.isEmpty() && !s.equals(".")) out.add(s);
    return out.toArray(new String[0]);
  }

  /** The last name, or null for a root. */
  public String getName()
  {
    String[] n = getNames();
    return n.length == 0 ? null : n[n.length - 1];
  }

  @Override
  public FilePath getParentPath()
  {
    String[] n = getNames();
    if (n.length == 0) return null;
    return new FilePath(getScheme(), getRoot() + String.join("/", Arrays.copyOf(n, n.length - 1)));
  }

  /** This path followed by a relative one (an absolute one replaces it). */
  @Override
  public SlotPath merge(SlotPath rel)
  {
    if (rel.isAbsolute() || !(rel instanceof FilePath)) return rel;
    List<String> names = new ArrayList<>(Arrays.asList(getNames()));
    for (String s : rel.getNames())
    {
      if (s.equals("..") && !names.isEmpty() && !names.get(names.size() - 1).equals("..")) names.remove(names.size() - 1);
      else names.add(s);
    }
    return new FilePath(getScheme(), getRoot() + String.join("/", names));
  }
}
