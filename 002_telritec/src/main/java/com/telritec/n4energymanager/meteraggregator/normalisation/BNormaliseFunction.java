package com.telritec.n4energymanager.meteraggregator.normalisation;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.telritec.energyvision.aggregator.Interval;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Two families extend this: BNormaliseScalar applies a fixed double and ignores start, end and
 * interval; BNormaliseAggregator queries another aggregator over the same range.
 */
@NiagaraType
/**
 * Base class for objects that may normalise data.
 */
public abstract class BNormaliseFunction
  extends BComponent
{


  /**
   * Apply this normalisation to the the given series.
   * @param series the series
   * @return The normalised data.
   */
  abstract AggregatorResult eval(AggregatorResult series, long start, long end,
                                 final Interval interval, final boolean isTotaliseAggregation);

  /**
   * Get a string representing the units at the output of this normalisation function.
   * @return The units string.
   */
  public abstract String getUnits();

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNormaliseFunction.class);
}
