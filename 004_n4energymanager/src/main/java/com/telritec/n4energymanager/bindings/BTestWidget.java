package com.telritec.n4energymanager.bindings;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * Widget holding a data source edited with the data source field editor.
 */
@NiagaraType
@NiagaraProperty
(
  name = "data",
  type = "n4EnergyManager:DataSource",
  defaultValue = "new BDataSource()",
  facets = @Facet(name = "\"fieldEditor\"", value = "BString.make(\"n4EnergyManager:DataSourceFe\")")
)
public class BTestWidget
  extends BWidget
{
//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off


  /* <editor-fold defaultstate="collapsed" desc="// Property "data"> */
  /**
   * Slot for the {@code data} property.
   * @see #getData
   * @see #setData
   */
  public static final Property data = newProperty(0, new BDataSource(), BFacets.make("fieldEditor", BString.make("n4EnergyManager:DataSourceFe")));
  
  /**
   * Get the {@code data} property.
   * @see #data
   */
  public BDataSource getData() { return (BDataSource)get(data); }
  
  /**
   * Set the {@code data} property.
   * @see #data
   */
  public void setData(BDataSource v) { set(data, v, null); }
  // </editor-fold>

  /* <editor-fold defaultstate="collapsed" desc="// Type"> */
  /**
   * The type for this object.
   * @see javax.baja.util.TypeFactory#registerType(String,Class)
   */
  @Override
  @SuppressWarnings("unused") //BTypeFactory registers this, so preserve
  public Type getType() { return TYPE; }
  
  /** The static type for this object. */
  @SuppressWarnings("unused") //BTypeFactory registers this, so preserve
  public static final Type TYPE = Sys.loadType(BTestWidget.class);

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
