/*
 * Stand-in for the Niagara host: a text pattern whose %path% parts are filled from an object's slots
 * (e.g. %parent.displayName%, %displayName%, %name%, %value%).
 */
package javax.baja.util;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFormat
  extends BSimple
{
  public static final BFormat DEFAULT = new BFormat("");

  public static final Type TYPE = Sys.loadType(BFormat.class);

  @Override
  public Type getType() { return TYPE; }

  private static final Pattern SCRIPT = Pattern.compile("%([^%]*)%");

  private final String pattern;

  private BFormat(String pattern) { this.pattern = pattern; }

  public static BFormat make(String pattern) { return new BFormat(pattern); }

  public String getFormat() { return pattern; }

  public String format(Object target) { return format(target, null); }

  /** The pattern with each %path% replaced by the value at that path from the target ("%%" is a percent sign). */
  public String format(Object target, Context cx)
  {
    Matcher m = SCRIPT.matcher(pattern);
    StringBuffer out = new StringBuffer();
    while (m.find())
    {
      String path = m.group(1);
      m.appendReplacement(out, Matcher.quoteReplacement(path.isEmpty() ? "%" : eval(target, path, cx)));
    }
    m.appendTail(out);
    return out.toString();
  }

  /**
   * Only dotted slot paths and the parent, displayName, name and value keywords are resolved here,
   * whereas Niagara's BFormat also evaluates calls such as lexicon lookups inside %...%.
   */
  private static String eval(Object target, String path, Context cx)
  {
    Object cur = target;
    for (String part : path.split("\\."))
    {
      if (cur == null) return "null";
      if (part.equals("parent")) cur = cur instanceof BComplex ? ((BComplex)cur).getParent() : null;
      else if (part.equals("displayName")) return cur instanceof BComplex ? ((BComplex)cur).getDisplayName(cx) : String.valueOf(cur);
      else if (part.equals("name")) return cur instanceof BComplex ? ((BComplex)cur).getName() : String.valueOf(cur);
      else if (part.equals("value") && !(cur instanceof BComplex && ((BComplex)cur).getProperty("value") != null)) return str(cur, cx);
      else if (cur instanceof BComplex)
      {
        BValue v = ((BComplex)cur).get(part);
        if (v == null) return "%" + path + "%";
        cur = v;
      }
      else return "%" + path + "%";
    }
    return str(cur, cx);
  }

  private static String str(Object o, Context cx) { return o instanceof BObject ? ((BObject)o).toString(cx) : String.valueOf(o); }

  @Override
  public String encodeToString() { return pattern; }

  @Override
  public BObject decodeFromString(String s) throws IOException { return make(s); }
}
