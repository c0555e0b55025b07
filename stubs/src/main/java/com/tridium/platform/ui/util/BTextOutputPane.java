/*
 * Stand-in for the Niagara host: a pane of output text that is only appended to.
 */
package com.tridium.platform.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BTextOutputPane
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BTextOutputPane.class);

  @Override
  public Type getType() { return TYPE; }

  private final StringBuffer text = new StringBuffer();

  public void append(Object output) { text.append(output); }

  public void clear() { text.setLength(0); }

  public String getText() { return text.toString(); }

  /** Scrolling to the end as text arrives (nothing is drawn). */
  public void setUseAutoScroll(boolean autoScroll) {}
}
