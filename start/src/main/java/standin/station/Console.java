/*
 * Stand-in for the Niagara Workbench property sheet and action menu: typed commands on the started
 * station's standard input. Ords are resolved against the station; "/a/b" is short for station:|slot:/a/b.
 */
package standin.station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.tridium.web.server.Rpc;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;

import org.json.JSONArray;

public class Console
{
  /**
   * One letter per flag bit, lowest bit first: bit 0 prints 'r', bit 1 't', bit 2 'h'; bits past
   * the string's fifteen letters are not shown.
   */
  private static final String FLAG_CHARS = "rthsandcoxfApRm";

  private final BStation station;
  private final BufferedReader in;
  private final PrintStream out;

  public Console(BStation station, InputStream in, PrintStream out)
  {
    this.station = station;
    this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    this.out = out;
  }

  /** Reads and runs commands until quit or the end of input. */
  public void run() throws IOException
  {
    out.print("> ");
    out.flush();
    for (String line; (line = in.readLine()) != null; )
    {
      line = line.trim();
      // Only the exact word quit ends the loop early; the end of input ends it as well.
      if (line.equals("quit")) return;
      // Blank lines and lines starting with # run nothing but still get a new prompt.
      if (!line.isEmpty() && !line.startsWith("#"))
      {
        // Each command's failure is printed and the loop goes on; a StackOverflowError is caught
        // too, so runaway recursion does not end the session.
        try { command(line); }
        catch (Exception | StackOverflowError e) { out.println("error: " + e); }
      }
      out.print("> ");
      out.flush();
    }
  }

  private void command(String line) throws Exception
  {
    // At most four words, so the fourth keeps its spaces: "set /a/b name some text" gives w[3] =
    // "some text".
    String[] w = line.split("\\s+", 4);
    switch (w[0])
    {
      // ls and ord take the whole rest of the line as the ord, so their ords may contain spaces.
      case "ls": ls(resolve(rest(line))); break;
      case "ord": print(resolve(rest(line))); break;
      case "add": add(w); break;
      case "set": set(w); break;
      case "invoke": invoke(line); break;
      // rpc's fourth word is parsed as a JSON array of arguments, and an empty array stands in
      // when it is absent.
      case "rpc": out.println(Rpc.call(arg(w, 1), arg(w, 2), new JSONArray(w.length > 3 ? w[3] : "[]"), null)); break;
      case "view": case "tool": case "click": case "type": case "pick": case "save": WorkbenchConsole.get(out).command(line); break;
      // wait takes decimal seconds, e.g. 1.5 sleeps 1500 ms.
      case "wait": Thread.sleep((long)(Double.parseDouble(arg(w, 1)) * 1000)); out.println("ok"); break;
      default: out.println("unknown command: " + w[0] + " (ls, ord, add, set, invoke, rpc, view, tool, click, type, pick, save, wait, quit)");
    }
  }

  /** The line after its command word. */
  private static String rest(String line)
  {
    String[] w = line.split("\\s+", 2);
    if (w.length < 2) throw new IllegalArgumentException("missing ord");
    return w[1];
  }

  private static String arg(String[] w, int i)
  {
    if (w.length <= i) throw new IllegalArgumentException("missing argument " + i);
    return w[i];
  }

  private BObject resolve(String ord)
  {
    if (ord.startsWith("/")) ord = "station:|slot:" + ord;
    // The station is the base of every resolve; any exception from resolving reaches run(), which
    // prints it.
    return BOrd.make(ord).resolve(station).get();
  }

  private void ls(BObject obj)
  {
    // Values without slots are printed as the ord command prints them.
    if (!(obj instanceof BComplex))
    {
      print(obj);
      return;
    }
    BComplex c = (BComplex)obj;
    // Only components have a slot path, so other complexes print just their type.
    out.println((c instanceof BComponent ? ((BComponent)c).getSlotPath() + "  " : "") + c.getType());
    for (Slot s : c.getSlotsArray())
    {
      String flags = flags(c.getFlags(s));
      if (s.isProperty())
      {
        BValue v = c.get(s.asProperty());
        // Child components print only their type in brackets, structs use their own toString, and
        // simples are formatted with the slot's facets.
        String text = v instanceof BComponent ? "[" + v.getType() + "]" : v instanceof BComplex ? v.toString() : v.toString(c.getSlotFacets(s));
        out.println(String.format("  %-28s %-4s %-40s %s", s.getName(), flags, v.getType(), text));
      }
      else if (s.isAction())
      {
        Action a = s.asAction();
        // Shows the action's parameter type, or empty parentheses when the action takes no
        // argument.
        out.println(String.format("  %-28s %-4s action(%s)", s.getName(), flags, a.getParameterDefault() == null ? "" : a.getParameterDefault().getType()));
      }
      else out.println(String.format("  %-28s %-4s topic", s.getName(), flags));
    }
  }

  private static String flags(int flags)
  {
    StringBuilder b = new StringBuilder();
    // Example: flags 5 has bits 0 and 2 set and gives "rh".
    for (int i = 0; i < FLAG_CHARS.length(); i++) if ((flags & (1 << i)) != 0) b.append(FLAG_CHARS.charAt(i));
    return b.toString();
  }

  private void print(BObject obj)
  {
    // Tables print a tab-separated header of column names, one line per row and then the row
    // count.
    if (obj instanceof BITable)
    {
      BITable<?> table = (BITable<?>)obj;
      Column[] cols = table.getColumns().list();
      StringBuilder head = new StringBuilder();
      for (Column col : cols) head.append(col.getName()).append('\t');
      out.println(head.toString().trim());
      int rows = 0;
      // try-with-resources closes the cursor even when a cell fails to format.
      try (TableCursor<?> cur = table.cursor())
      {
        while (cur.next())
        {
          StringBuilder row = new StringBuilder();
          for (Column col : cols)
          {
            BObject cell = cur.cell(col);
            // Null cells print as empty text, so the tab positions stay in line with the header.
            row.append(cell == null ? "" : cell.toString(null)).append('\t');
          }
          out.println(row.toString().trim());
          rows++;
        }
      }
      out.println("(" + rows + " rows)");
      return;
    }
    out.println(obj.getType() + "  " + (obj instanceof BComplex && !(obj instanceof BComponent) ? ((BComplex)obj).toString((Context)null) : obj.toString(null)));
  }

  private void add(String[] w)
  {
    BComponent parent = (BComponent)resolve(arg(w, 1));
    // The fourth word is a type spec for Sys.getType, e.g. "baja:Folder"; a new instance of that
    // type is added under the third word.
    BValue value = (BValue)Sys.getType(arg(w, 3)).getInstance();
    Property p = parent.add(arg(w, 2), value);
    // The value is read back through the returned property, and a component's slot path is printed
    // in place of the bare name.
    BValue added = parent.get(p);
    out.println("added " + (added instanceof BComponent ? ((BComponent)added).getSlotPath() : p.getName()));
  }

  private void set(String[] w) throws Exception
  {
    BComplex target = (BComplex)resolve(arg(w, 1));
    Property p = target.getProperty(arg(w, 2));
    if (p == null) throw new IllegalArgumentException("no property " + w[2]);
    // Read-only properties are refused before any decoding; a missing fourth word decodes as empty
    // text.
    if ((target.getFlags(p) & Flags.READONLY) != 0) throw new IllegalArgumentException(p.getName() + " is read-only");
    // The current value serves as the type template, so the new value always has the property's
    // present type.
    target.set(p, decode(target.get(p), w.length > 3 ? w[3] : ""), null);
    out.println(p.getName() + " = " + target.get(p).toString(target.getSlotFacets(p)));
  }

  /** invoke <ord> <action> [argument text] */
  private void invoke(String line) throws Exception
  {
    String[] w = line.split("\\s+", 4);
    BComponent target = (BComponent)resolve(arg(w, 1));
    Action a = target.getAction(arg(w, 2));
    if (a == null) throw new IllegalArgumentException("no action " + w[2]);
    BValue param = a.getParameterDefault();
    // No parameter default means the action takes no argument; with a default but no text, a copy
    // of the default is passed.
    BValue arg = param == null ? null : w.length > 3 ? decode(param, w[3]) : param.newCopy();
    BValue result = target.invoke(a, arg, null);
    out.println(result == null ? "invoked " + a.getName() : "result: " + result.toString(null));
  }

  /**
   * A value of the same type as current, from text: simples decode their text (enums take a tag or an
   * ordinal), complexes take "name=text;name=text" for their properties.
   */
  static BValue decode(BValue current, String text) throws Exception
  {
    if (current instanceof BString) return BString.make(text);
    // A dynamic enum given text containing '@' skips the tag lookup and falls through to the
    // simple decoder below.
    if (current instanceof BEnum && !(current instanceof BDynamicEnum && text.contains("@")))
    {
      BEnum e = (BEnum)current;
      // Text of digits, optionally negative, is an ordinal ("2" picks ordinal 2); any other text
      // is looked up as a tag.
      return text.matches("-?\\d+") ? e.getRange().get(Integer.parseInt(text), false) : e.getRange().get(text);
    }
    if (current instanceof BSimple) return (BValue)((BSimple)current).decodeFromString(text);
    // A complex is copied and only the named properties change: "a=1; b=x" sets a and b and keeps
    // the rest, each value decoded against the copy's own property value.
    BComplex copy = (BComplex)current.newCopy();
    for (String pair : text.split(";"))
    {
      if (pair.trim().isEmpty()) continue;
      // A pair with no '=' makes the substring below throw, so the command ends with an error.
      int eq = pair.indexOf('=');
      Property p = copy.getProperty(pair.substring(0, eq).trim());
      if (p == null) throw new IllegalArgumentException("no property " + pair.substring(0, eq).trim() + " on " + copy.getType());
      copy.set(p, decode(copy.get(p), pair.substring(eq + 1).trim()), null);
    }
    return copy;
  }
}
