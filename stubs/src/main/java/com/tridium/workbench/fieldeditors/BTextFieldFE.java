/*
 * Stand-in for the Niagara host: a field editor of a simple value as the text of a text field. Typing
 * marks it modified, Enter fires actionPerformed; saving decodes the text as a value of the loaded type.
 */
package com.tridium.workbench.fieldeditors;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.text.BTextEditor;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public abstract class BTextFieldFE
  extends BWbFieldEditor
{
  public static final Type TYPE = Sys.loadType(BTextFieldFE.class);

  @Override
  public Type getType() { return TYPE; }

  private final BTextField field = new BTextField();

  protected BTextFieldFE()
  {
    setContent(field);
    linkTo(field, BTextEditor.textModified, setModified);
    linkTo(field, BTextField.actionPerformed, actionPerformed);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx) throws Exception { field.setText(((BSimple)value).encodeToString()); }

  @Override
  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    try { return ((BSimple)value).decodeFromString(field.getText()); }
    catch (IOException | RuntimeException e) { throw new CannotSaveException("Invalid " + value.getType().getTypeName() + ": " + field.getText()); }
  }

  @Override
  protected void doSetReadonly(boolean readonly) { field.setEditable(!readonly); }
}
