/*
 * Edits a string value in either a multi-line text pane or a single-line field, chosen from
 * context facets on the first load. doLoadValue builds the widget once and records min, max and
 * mustBeSlotName; later loads only replace the text. doSaveValue checks the edited text against
 * those limits before returning it as a string. The inner Renderer draws with brushes that fw can
 * override.
 */
package com.telritec.n4energymanager.fields;

import java.util.Objects;

import javax.baja.gx.BBrush;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BInteger;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextRenderer;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * String field editor. Shows a multi-line text pane when the "multiLine" facet
 * is set, otherwise a single-line text field. The facets "min", "max",
 * "fieldWidth", "mustBeSlotName" and "LINES" configure the editor.
 * 
 */
@NiagaraType
public class BMultilineStringFE extends BWbFieldEditor
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMultilineStringFE.class);

  private BTextEditor   text;
  /**
   * Visible rows of the multi-line pane; stays 2 unless a LINES facet is given.
   */
  private int           rows        = 2;
  private int           min         = 0;
  private int           max         = Integer.MAX_VALUE;
  private boolean       mustBeSlotName = false;
  /**
   * Brushes set through fw; BBrush.NULL means the renderer falls back to its default colors.
   */
  private BBrush        fg          = BBrush.NULL;
  private BBrush        bg          = BBrush.NULL;

  protected void doSetReadonly(boolean readonly)
  {
    if (text != null)
      text.setEditable(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    boolean multiLine = false;
    int fieldWidth = 40;

    // first time in, build UI:
    if (text == null)
    {

      // Limits are reset before the facets are read, so a missing min or max facet leaves the full
      // range 0 to Integer.MAX_VALUE.
      min = 0;

      max = Integer.MAX_VALUE;

      if (cx != null)
      {
        BBoolean multiLineFacet = (BBoolean) cx.getFacet("multiLine");
        if (multiLineFacet != null)
        {
          multiLine = multiLineFacet.getBoolean();
        }

        BNumber maxFacet = (BNumber) cx.getFacet("max");
        if (maxFacet != null)
        {
          max = maxFacet.getInt();
        }

        BNumber minFacet = (BNumber) cx.getFacet("min");
        if (minFacet != null)
        {
          min = minFacet.getInt();
        }

        BInteger fieldWidthFacet = (BInteger) cx.getFacet("fieldWidth");
        if (fieldWidthFacet != null)
          fieldWidth = Math.max(fieldWidthFacet.getInt(), 1);
        
        BBoolean slotNameFacet = (BBoolean) cx.getFacet("mustBeSlotName");
        if (slotNameFacet != null)
        {
          mustBeSlotName = slotNameFacet.getBoolean();
        }
      }// if (cx != null)

      // choose right widget for text
      if (multiLine)
      {
        // multiLine can only be true when cx was non-null above, so this facet lookup always has a
        // context.
        BInteger lines = (BInteger) cx.getFacet("LINES");
        if (Objects.nonNull(lines))
        {
          rows = lines.getInt();
        }
        BTextEditorPane pane = new BTextEditorPane(rows, fieldWidth);
        text = pane.getEditor();
        text.setRenderer(new Renderer());
        setEditor(pane);
      }
      else
      {
        BTextField field = new BTextField("", fieldWidth);
        // The field's actionPerformed is linked to the editor's own actionPerformed; the
        // multi-line pane gets no such link.
        linkTo(field, BTextField.actionPerformed, actionPerformed); // save
        text = field;
        text.setRenderer(new Renderer());
        setEditor(text);
      }

      linkTo(text, BTextEditor.textModified, setModified); // report if
      // changes in text

      text.setEditable(!isReadonly());
    }// if

    // display the current value
    text.setText(value.toString());

  }// loadValue

  @Override
  protected BObject doSaveValue(BObject value, Context cx) throws CannotSaveException
  {

    String s = text.getText();

    // Length limits are inclusive. With min 3 and max 10, "abc" saves, while "ab" fails with
    // "length 2 < 3".
    if (s.length() < min)
      throw new CannotSaveException("length " + s.length() + " < " + min);
    if (s.length() > max)
      throw new CannotSaveException("length " + s.length() + " > " + max);

    // When the facet was set, the text must also pass SlotPath name validation before it is
    // returned.
    if (mustBeSlotName)
      SlotPath.verifyValidName(s);

    return BString.make(s);
  }

  protected void setEditor(BWidget editor) 
  { 
    setContent(editor); 
  }

  @Override
  public Object fw(int code, Object a1, Object a2, Object a3, Object a4)
  {
    switch (code)
    {
      // set foreground/background colors
      case 306:
        // The first argument becomes the foreground brush and the second the background; the
        // Renderer reads both on repaint. Other codes go to the superclass.
        fg = (BBrush) a1;
        bg = (BBrush) a2;
        repaint();
        return null;
    }
    return super.fw(code, a1, a2, a3, a4);
  }

  class Renderer extends TextRenderer
  {
    @Override
    public BBrush getBackground()
    {
      return bg.isNull() ? super.getBackground() : bg;
    }

    @Override
    public BBrush getForeground(Segment seg)
    {
      return fg.isNull() ? super.getForeground(seg) : fg;
    }
  }
}
