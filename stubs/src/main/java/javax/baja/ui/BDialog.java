/*
 * Stand-in for the Niagara host: a dialog window. No dialog blocks: a dialog opened with content stays
 * open (listed by getOpenDialogs, its widgets usable) until closed, modal or not; a dialog asking for an
 * answer (a message, or content with buttons) is answered at once as a user accepting it would (OK,
 * else YES), and its text is kept for takeMessages.
 */
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDialog
  extends BWidget
{
  public static final int OK = 1;
  public static final int CANCEL = 2;
  public static final int YES = 4;
  public static final int NO = 8;

  public static final Type TYPE = Sys.loadType(BDialog.class);

  @Override
  public Type getType() { return TYPE; }

  private static final List<BDialog> OPEN = new CopyOnWriteArrayList<>();
  private static final List<String> MESSAGES = new ArrayList<>();

  private final BWidget owner;
  private String title;
  private boolean modal;

  public BDialog(BWidget owner, String title, boolean modal)
  {
    this.owner = owner;
    this.title = title;
    this.modal = modal;
  }

  public BWidget getOwner() { return owner; }

  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }

  public boolean isModal() { return modal; }
  public void setModal(boolean modal) { this.modal = modal; }

  public BWidget getContent() { return (BWidget)get("content"); }
  public void setContent(BWidget content) { put("content", content); }

  // Window placement only (nothing is drawn).
  public void setResizable(boolean resizable) {}
  public void setBoundsCenteredOnScreen() {}

  public void open()
  {
    if (!OPEN.contains(this)) OPEN.add(this);
    if (!isRunning()) start();
  }

  public void close()
  {
    OPEN.remove(this);
    stop();
  }

  public boolean isShowing() { return OPEN.contains(this); }

  public static int error(BWidget owner, Object message) { return answer("Error", message, OK); }

  public static int message(BWidget owner, String title, Object message) { return answer(title, message, OK); }

  /**
   * Always returns YES here without asking anyone; in Niagara the call waits for the user, who may
   * choose NO.
   */
  public static int confirm(BWidget owner, String title, Object message) { return answer(title, message, YES | NO); }

  /** Shows the content: a widget without buttons stays open; anything else is answered at once. */
  public static int open(BWidget owner, String title, Object content, int buttons)
  {
    if (!(content instanceof BWidget) || buttons != 0) return answer(title, content, buttons);
    BDialog d = new BDialog(owner, title, false);
    d.setContent((BWidget)content);
    d.open();
    return 0;
  }

  private static synchronized int answer(String title, Object message, int buttons)
  {
    int answer = (buttons & OK) != 0 ? OK : (buttons & YES) != 0 ? YES : 0;
    MESSAGES.add(title + ": " + (message instanceof BWidget ? ((BWidget)message).getType().getTypeName() : message)
      + (answer == OK ? " [OK]" : answer == YES ? " [Yes]" : ""));
    return answer;
  }

  /** Host side: the dialogs open now. */
  public static BDialog[] getOpenDialogs() { return OPEN.toArray(new BDialog[0]); }

  /** Host side: the messages shown (and answered) since the last call. */
  public static synchronized List<String> takeMessages()
  {
    List<String> out = new ArrayList<>(MESSAGES);
    MESSAGES.clear();
    return out;
  }
}
