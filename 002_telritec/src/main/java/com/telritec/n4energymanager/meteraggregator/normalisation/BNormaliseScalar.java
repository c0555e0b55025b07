package com.telritec.n4energymanager.meteraggregator.normalisation;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.telritec.energyvision.aggregator.Interval;
import com.telritec.n4energymanager.util.Utils;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * Base for normalisers with a fixed double operand, whose facets supply the units reported by
 * getUnits and shown on the operand slot.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "operand",type = "double",
    defaultValue = "0"
  ),
  @NiagaraProperty(
    name = "facets",
    type = "BFacets",
    defaultValue = "BFacets.DEFAULT"
  )
})
public abstract class BNormaliseScalar
  extends BNormaliseFunction
{


  /*+ ------------------------------------------------------------
      BEGIN PROPERTIES
      ------------------------------------------------------------ */


//region Property "operand"

  /**
   * Slot for the {@link #getOperand() operand} property.
   * The Operand double for the normalise.
   * @see #getOperand
   * @see #setOperand
   */
  public static final Property operand = newProperty(0, 0, null);

  /**
   * Get the {@link #operand} property.
   * The Operand double for the normalise.
   * @see #operand
   */
  public double getOperand() { return getDouble(operand); }

  /**
   * Set the {@link #operand} property.
   * The Operand double for the normalise.
   * @see #operand
   */
  public void setOperand(double v) { setDouble(operand, v, null); }

//endregion Property "operand"


//region Property "facets"

  /**
   * Slot for the {@link #getFacets() facets} property.
   * Facets to set on the operand.
   * @see #getFacets
   * @see #setFacets
   */
  public static final Property facets = newProperty(0, BFacets.DEFAULT, null);

  /**
   * Get the {@link #facets} property.
   * Facets to set on the operand.
   * @see #facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@link #facets} property.
   * Facets to set on the operand.
   * @see #facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

//endregion Property "facets"


//region Type


  @Override
  public Type getType() { return TYPE; }


  public static final Type TYPE = Sys.loadType(BNormaliseScalar.class);

//endregion Type


  public BNormaliseScalar() {}


  public BNormaliseScalar(double value)
  {
    setOperand(value);
  }

  @Override
  AggregatorResult eval(final AggregatorResult series, long start, long end,
                        final Interval interval, final boolean isTotaliseAggregation) {
    // A constant operand does not depend on the time range or interval, so only the stored value
    // is passed on; it is read at every evaluation.
    return eval(series, getOperand());
  }

  /**
   * Apply this normalisation to the the given series.
   * @param series the series
   * @return The normalised data.
   */
  abstract AggregatorResult eval(AggregatorResult series, double operand);


  /**
   * Add default units to the facets if not already set.
   */
  @Override
  public void started()
    throws Exception
  {
    // Runs on each start: if the facets have no units key, units is added as BUnit.DEFAULT while
    // other keys are kept; an existing units entry is left as it is.
    super.started();
    BFacets facets = getFacets();
    if(null== facets.get("units")) {
      facets = BFacets.make(facets, BFacets.make("units", BUnit.DEFAULT));
    }
    setFacets(facets);
  }


  /**
   * Get the units from the facets.
   * @return The units string.
   */
  @Override
  public String getUnits() { return Utils.getUnits(getFacets(), null); }

  /**
   * Propagate facets.
   */
  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    // Property slots are static singletons, so identity comparison is enough to pick out the
    // operand slot.
    if(operand==slot)
    {
      return getFacets();
    }
    else
    {
      return super.getSlotFacets(slot);
    }
  }
}
