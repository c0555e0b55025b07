/*
 * Stand-in for the Niagara host: a dialog choosing a local directory. show() opens it and answers the
 * directory in its field (at first the Niagara user home) as a user choosing it would; the dialog stays
 * open, so another directory can be typed in its field and chosen by showing it again.
 */
package javax.baja.ui.file;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;

public class BDirectoryChooser
  extends BDialog
{
  public static final Type TYPE = Sys.loadType(BDirectoryChooser.class);

  @Override
  public Type getType() { return TYPE; }

  private final BTextField directory = new BTextField(Sys.getNiagaraUserHome().getPath(), 60);

  private BDirectoryChooser(BWidget owner)
  {
    super(owner, "Choose Directory", true);
    setContent(directory);
  }

  public static BDirectoryChooser make(BWidget owner) { return new BDirectoryChooser(owner); }

  public BOrd show()
  {
    open();
    return BOrd.make("file:" + directory.getText());
  }
}
