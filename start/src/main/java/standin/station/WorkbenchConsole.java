/*
 * Stand-in for the Niagara Workbench, driven from the console: view, click, type, pick and save run on
 * the Workbench thread (Sys.getStation() is null there; station ords resolve through the connected
 * station). After each command the view and the open dialogs print as a numbered tree of widgets (and
 * of the bindings and other components in it), preceded by the dialogs answered meanwhile. No dialog
 * blocks (see BDialog): one asking a question takes the user's OK at once, one with content stays open
 * in the tree until clicked (closed).
 *
 *   view <ord> [module:Type]  the named view, else the slot's fieldEditor facet, else the target's first
 *                             Workbench agent, else the field editor of its kind; a px file or a Px view
 *                             (javax.baja.agent.BPxView) opens in the Px editor (design time)
 *   view <n> [module:Type]    the field editor of entry n, in a dialog, as the property sheet opens it
 *   tool <module:Type>        invokes the Workbench tool as from the Tools menu (its dialogs print)
 *   click <n> [row]           a button's click (a dialog: closed); with a row, a double-click on it
 *   type <n> <text>           the text of the text field in entry n; a trailing \n presses Enter
 *   pick <n> <row...>|<item>  selects table or tree rows (a click each), or a drop-down item
 *   save                      saves the property dialog into its property, else the view (a px: its file)
 */
package standin.station;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.tridium.platform.ui.util.BTextOutputPane;
import com.tridium.workbench.web.browser.BWebWidget;

import javax.baja.agent.AgentList;
import javax.baja.agent.BPxView;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BListDropDown;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.px.PxDecoder;
import javax.baja.ui.px.PxEncoder;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeNode;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.tool.BWbTool;

public class WorkbenchConsole
{
  private static WorkbenchConsole instance;

  private final PrintStream out;
  private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(() -> {
    Sys.setWorkbenchThread(true);
    r.run();
  }, "Workbench"));
  private final BWbShell shell = new BWbShell();
  private final List<BComplex> entries = new ArrayList<>();

  /** The view's target when it is a property value (saved back into it), and the px page shown. */
  private BComplex holder;
  private Property property;
  private BIFile pxFile;
  private PxDecoder px;

  /** The property dialog open over the view: its editor and the property it edits. */
  private BDialog sheet;
  private BWbFieldEditor sheetEditor;

  private WorkbenchConsole(PrintStream out) { this.out = out; }

  public static synchronized WorkbenchConsole get(PrintStream out)
  {
    if (instance == null) instance = new WorkbenchConsole(out);
    return instance;
  }

  /** Runs a view, click, type, pick or save command on the Workbench thread and prints the result. */
  public void command(String line) throws Exception
  {
    Future<?> f = thread.submit(() -> {
      try
      {
        if (!shell.isRunning()) shell.start();
        run(line.trim().split("\\s+", 3));
      }
      finally
      {
        print();
      }
      return null;
    });
    try { f.get(60, TimeUnit.SECONDS); }
    catch (TimeoutException e) { out.println("still running on the Workbench thread"); }
    catch (java.util.concurrent.ExecutionException e) { throw (Exception)e.getCause(); }
  }

  private void run(String[] w) throws Exception
  {
    switch (w[0])
    {
      case "view": view(arg(w, 1), w.length > 2 ? w[2] : null); break;
      case "tool": tool(arg(w, 1)); break;
      case "click": click(entry(arg(w, 1)), w.length > 2 ? Integer.parseInt(w[2].trim()) : -1); break;
      case "type": type(entry(arg(w, 1)), w.length > 2 ? w[2] : ""); break;
      case "pick": pick(entry(arg(w, 1)), arg(w, 2)); break;
      default: save();
    }
  }

  private static String arg(String[] w, int i)
  {
    if (w.length <= i) throw new IllegalArgumentException("missing argument " + i);
    return w[i];
  }

  private BComplex entry(String n)
  {
    int i = Integer.parseInt(n);
    if (i < 0 || i >= entries.size()) throw new IllegalArgumentException("no entry " + n);
    return entries.get(i);
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  private void view(String arg, String type) throws Exception
  {
    if (arg.matches("\\d+"))
    {
      openSheet(entry(arg), type);
      return;
    }
    closeSheet();
    for (BDialog d : BDialog.getOpenDialogs()) d.close();
    holder = null;
    property = null;
    pxFile = null;
    OrdTarget t = BOrd.make(arg.startsWith("/") ? "station:|slot:" + arg : arg).resolve(Sys.getConnectedStation());
    BObject target = t.get();
    if (type == null) type = t.getView();
    BOrd active = target instanceof BComponent && ((BComponent)target).getSlotPath() != null ? ((BComponent)target).getOrdInSession() : t.getOrd();
    if (type == null && target instanceof BPxView)
    {
      openPx((BIFile)((BPxView)target).getPxFile().get(target), ((BComponent)((BPxView)target).getParent()).getOrdInSession());
      return;
    }
    if (type == null && target instanceof BIFile && ((BIFile)target).getFileName().endsWith(".px"))
    {
      openPx((BIFile)target, active);
      return;
    }
    BWidget view = makeView(target, type, t);
    shell.setActiveView(view, active);
    if (!(view instanceof BWbEditor)) return;
    BWbEditor editor = (BWbEditor)view;
    Property p = (Property)t.getSlotInComponent();
    if (target instanceof BSimple && p != null)
    {
      holder = (BComplex)t.getParent().get();
      property = p;
      editor.setReadonly((holder.getFlags(p) & Flags.READONLY) != 0);
    }
    editor.loadValue(target, t);
  }

  /** A Workbench tool invoked from the Tools menu of the shell. */
  private void tool(String type) throws Exception
  {
    closeSheet();
    for (BDialog d : BDialog.getOpenDialogs()) d.close();
    ((BWbTool)Sys.getType(type).getInstance()).invoke(shell);
  }

  /** The named type, else the slot's fieldEditor facet, else the first Workbench agent, else the field editor of its kind. */
  private static BWidget makeView(BObject target, String type, Context cx)
  {
    if (type == null && cx.getFacet("fieldEditor") != null) type = cx.getFacet("fieldEditor").toString();
    if (type != null) return (BWidget)Sys.getType(type).getInstance();
    AgentList agents = target.getAgents(cx);
    for (int i = 0; i < agents.size(); i++)
    {
      Class<?> c = agents.get(i).getTypeClass();
      if (c != null && BWbEditor.class.isAssignableFrom(c)) return (BWidget)agents.get(i).getInstance();
    }
    BWbFieldEditor fe = BWbFieldEditor.makeFor(target);
    if (fe == null) throw new IllegalArgumentException("no Workbench view of " + target.getType());
    return fe;
  }

  /** A px page in the Px editor: its bindings start on this thread, save writes the file. */
  private void openPx(BIFile file, BOrd active) throws Exception
  {
    px = new PxDecoder(file);
    BWidget root = px.decodeDocument();
    root.setDesignTime(true);
    pxFile = file;
    shell.setActiveView(root, active);
  }

  /** The field editor of a value in the view, in a dialog, as the property sheet opens it. */
  private void openSheet(BComplex value, String type)
  {
    closeSheet();
    if (value.getParent() == null) throw new IllegalArgumentException(value.getType() + " is not a property value");
    BWidget fe = type != null ? (BWidget)Sys.getType(type).getInstance() : BWbFieldEditor.makeFor(value);
    if (!(fe instanceof BWbFieldEditor)) throw new IllegalArgumentException("no field editor of " + value.getType());
    sheetEditor = (BWbFieldEditor)fe;
    sheet = new BDialog(shell.getActiveView(), value.getParent().getType().getTypeName() + "." + value.getName(), true);
    sheet.setContent(sheetEditor);
    sheet.open();
    sheetEditor.loadValue(value, value.getParent().getSlotFacets(value.getPropertyInParent()));
  }

  private void closeSheet()
  {
    if (sheet != null) sheet.close();
    sheet = null;
    sheetEditor = null;
  }

  private void click(BComplex c, int row)
  {
    if (c instanceof BDialog) ((BDialog)c).close();
    else if (row >= 0 && c instanceof BTree) ((BTree)c).getController().mousePressed(new BMouseEvent(2, false), visible((BTree)c, new ArrayList<>()).get(row));
    else if (row >= 0 && c instanceof BTable) ((BTable)c).getController().mousePressed(new BMouseEvent(2, false), row);
    else if (!(c instanceof BAbstractButton)) throw new IllegalArgumentException(c.getType() + " cannot be clicked");
    else if (!((BAbstractButton)c).isEnabled()) out.println("disabled");
    else ((BAbstractButton)c).click();
  }

  private void type(BComplex c, String text)
  {
    BTextEditor editor = find(c, BTextEditor.class);
    if (editor == null || !editor.isEditable()) throw new IllegalArgumentException("no editable text in " + c.getType());
    boolean enter = text.endsWith("\\n");
    editor.type((enter ? text.substring(0, text.length() - 2) : text).replace("\\n", "\n"));
    if (enter && editor instanceof BTextField) ((BTextField)editor).enter();
  }

  private void pick(BComplex c, String rows)
  {
    BListDropDown list = find(c, BListDropDown.class);
    if (list != null)
    {
      int i = rows.matches("\\d+") ? Integer.parseInt(rows) : -1;
      for (int k = 0; k < list.getItemCount() && i < 0; k++) if (String.valueOf(list.getItem(k)).equals(rows)) i = k;
      if (i < 0 || i >= list.getItemCount()) throw new IllegalArgumentException("no item " + rows);
      if (!list.isEnabled()) throw new IllegalArgumentException("read-only");
      list.choose(i);
      return;
    }
    String[] r = rows.split("\\s+");
    for (int k = 0; k < r.length; k++)
    {
      BMouseEvent click = new BMouseEvent(1, k > 0);
      if (c instanceof BTree) ((BTree)c).getController().mousePressed(click, visible((BTree)c, new ArrayList<>()).get(Integer.parseInt(r[k])));
      else if (c instanceof BTable) ((BTable)c).getController().mousePressed(click, Integer.parseInt(r[k]));
      else throw new IllegalArgumentException(c.getType() + " has no rows or items");
    }
  }

  private void save() throws Exception
  {
    if (sheet != null)
    {
      BComplex loaded = (BComplex)sheetEditor.getCurrentValue();
      if ((loaded.getParent().getFlags(loaded.getPropertyInParent()) & Flags.READONLY) != 0) throw new IllegalArgumentException(loaded.getName() + " is read-only");
      BComplex v = (BComplex)sheetEditor.saveValue();
      out.println("saved " + v.getParent().getType().getTypeName() + "." + v.getName());
      v.getParent().set(v.getPropertyInParent(), v.newCopy());
      closeSheet();
    }
    else if (pxFile != null)
    {
      try (OutputStream o = pxFile.getOutputStream())
      {
        PxEncoder enc = new PxEncoder(o);
        enc.encodeDocument(shell.getActiveView(), px.getPxProperties(), px.getPxLayers(), new BPxView(pxFile.getNavOrd()));
        enc.close();
      }
      out.println("saved " + pxFile.getFilePath());
    }
    else if (shell.getActiveView() instanceof BWbEditor)
    {
      if (holder != null && (holder.getFlags(property) & Flags.READONLY) != 0) throw new IllegalArgumentException(property.getName() + " is read-only");
      BObject v = ((BWbEditor)shell.getActiveView()).saveValue();
      if (holder != null) onStation(() -> holder.set(property, (BValue)v));
      out.println("saved " + v.getType() + " " + (v instanceof BComponent ? ((BComponent)v).getSlotPath() : v.toString(null)));
    }
  }

  /** A Workbench write to a station component runs on the station's side. */
  private static void onStation(Runnable r)
  {
    Sys.setWorkbenchThread(false);
    try { r.run(); }
    finally { Sys.setWorkbenchThread(true); }
  }

////////////////////////////////////////////////////////////////
// Printing
////////////////////////////////////////////////////////////////

  private void print()
  {
    for (String m : BDialog.takeMessages()) out.println("dialog " + m);
    entries.clear();
    if (shell.getActiveView() != null) print(shell.getActiveView(), 0);
    for (BDialog d : BDialog.getOpenDialogs()) print(d, 0);
  }

  private void print(BComplex c, int depth)
  {
    String indent = "  ".repeat(depth);
    out.println("[" + entries.size() + "] " + indent + c.getType().getTypeName() + describe(c));
    entries.add(c);
    if (c instanceof BTree)
    {
      List<Integer> depths = new ArrayList<>();
      List<TreeNode> rows = visible((BTree)c, depths);
      for (int i = 0; i < rows.size(); i++)
        out.println(indent + "      " + i + (((BTree)c).isSelected(rows.get(i)) ? " * " : "   ") + "  ".repeat(depths.get(i)) + rows.get(i).getText());
    }
    if (c instanceof BTable && ((BTable)c).getModel() != null)
    {
      TableModel m = ((BTable)c).getModel();
      StringBuilder head = new StringBuilder(indent + "      columns:");
      for (int k = 0; k < m.getColumnCount(); k++) head.append(k == 0 ? " " : " | ").append(m.getColumnName(k));
      out.println(head);
      for (int i = 0; i < m.getRowCount(); i++)
      {
        StringBuilder row = new StringBuilder(indent + "      " + i + (((BTable)c).getSelection().isSelected(i) ? " * " : "   "));
        for (int k = 0; k < m.getColumnCount(); k++) row.append(k == 0 ? "" : " | ").append(m.getValueAt(i, k));
        out.println(row);
      }
    }
    for (Property p : c.getPropertiesArray())
      if (c.get(p) instanceof BComponent) print((BComplex)c.get(p), depth + 1);
  }

  private static String describe(BComplex c)
  {
    StringBuilder b = new StringBuilder();
    if (c instanceof BLabel) b.append(" \"").append(((BLabel)c).getText()).append('"');
    if (c instanceof BAbstractButton) b.append(" \"").append(label((BAbstractButton)c)).append('"');
    if (c instanceof BToggleButton && ((BToggleButton)c).getSelected()) b.append(" (selected)");
    if (c instanceof BTextEditor) b.append(" \"").append(((BTextEditor)c).getText().replace("\n", "\\n")).append('"').append(((BTextEditor)c).isEditable() ? "" : " (read-only)");
    if (c instanceof BTextOutputPane) b.append(" \"").append(((BTextOutputPane)c).getText().replace("\n", "\\n")).append('"');
    if (c instanceof BListDropDown)
    {
      BListDropDown l = (BListDropDown)c;
      b.append(" \"").append(l.getSelectedItem()).append("\" of [");
      for (int i = 0; i < l.getItemCount(); i++) b.append(i == 0 ? "" : ", ").append(l.getItem(i));
      b.append(']');
    }
    if (c instanceof BBorderPane && !((BBorderPane)c).getTitle().isEmpty()) b.append(" \"").append(((BBorderPane)c).getTitle()).append('"');
    if (c instanceof BDialog) b.append(" \"").append(((BDialog)c).getTitle()).append('"');
    if (c instanceof BMgrTable) b.append(" \"").append(((BMgrTable)c).getTitle()).append('"');
    if (c instanceof BWbEditor && ((BWbEditor)c).isModified()) b.append(" (modified)");
    if (c instanceof BWidget && !(c instanceof BWbEditor) && !((BWidget)c).isEnabled()) b.append(" (disabled)");
    if (c instanceof BWebWidget)
    {
      BWebWidget w = (BWebWidget)c;
      b.append(" browser: contextMenu=").append(w.getBrowser().isContextMenuEnabled()).append(", webView=").append(w.getBrowser().getImpl().getWebView());
    }
    if (!(c instanceof BWidget) || c instanceof BWebWidget)
      for (Property p : c.getPropertiesArray())
        if (c.get(p) instanceof BSimple) b.append(' ').append(p.getName()).append('=').append(c.get(p) instanceof BString ? c.get(p).toString() : c.get(p).toString(null));
    return b.toString();
  }

  /** A button's text, else its command's label, else its image's file name. */
  private static String label(BAbstractButton b)
  {
    if (!b.getText().isEmpty()) return b.getText();
    if (b.getCommand() != null && b.getCommand().getLabel() != null && !b.getCommand().getLabel().isEmpty()) return b.getCommand().getLabel();
    String image = b.getImage().encodeToString();
    return image.isEmpty() ? "" : "image " + image.substring(image.lastIndexOf('/') + 1);
  }

  /** The tree's visible nodes: the roots, and the children of expanded nodes, in order. */
  private static List<TreeNode> visible(BTree tree, List<Integer> depths)
  {
    List<TreeNode> out = new ArrayList<>();
    for (int i = 0; i < tree.getModel().getRootCount(); i++) visible(tree.getModel().getRoot(i), 0, out, depths);
    return out;
  }

  private static void visible(TreeNode node, int depth, List<TreeNode> out, List<Integer> depths)
  {
    out.add(node);
    depths.add(depth);
    if (node.isExpanded()) for (int i = 0; i < node.getChildCount(); i++) visible(node.getChild(i), depth + 1, out, depths);
  }

  /** The widget itself or its first descendant of the class. */
  private static <T> T find(BComplex c, Class<T> cls)
  {
    if (cls.isInstance(c)) return cls.cast(c);
    for (Property p : c.getPropertiesArray())
    {
      T t = c.get(p) instanceof BWidget ? find((BComplex)c.get(p), cls) : null;
      if (t != null) return t;
    }
    return null;
  }
}
