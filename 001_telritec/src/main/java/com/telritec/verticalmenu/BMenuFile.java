/*
 * Defines a Niagara data file type for files ending in .menu, reported as JSON text with a
 * standard icon; getAgents adds the MenuBuilderWidget view so these files can be opened with it.
 */
package com.telritec.verticalmenu;

import javax.baja.agent.AgentList;
import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.types.text.BITextFile;
import javax.baja.nre.annotations.FileExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
(
  ext={ @FileExt(name="menu") }
)
public final class BMenuFile extends BDataFile
                        implements BITextFile
{
  public BMenuFile(BIFileStore fileStore)
  {
    super(fileStore);
  }

  // No-argument form, for creating the type without a backing file store.
  public BMenuFile()
  {
  }

  
  public String getMimeType()
  {
    return "application/json";
  }

  public BIcon getIcon()
  {
    return icon;
  }

  public AgentList getAgents(Context cx)
  {
    // Keeps the agents the base file type offers and appends the menu builder after them.
    AgentList list = super.getAgents(cx);
    list.add("n4EnergyManager:MenuBuilderWidget");
    return list;
  }

  
  private static final BIcon icon = BIcon.std("allDescendants.png");

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
public Type getType() { return TYPE; }
/** Type for BMenuFile. */
public static final Type TYPE = Sys.loadType(BMenuFile.class);

}
