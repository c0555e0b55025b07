/*
 * Aggregator normaliser that multiplies the series being normalised by the operand aggregator's
 * series. The base class fetches that series through the operand ord and scales it down when its
 * interval is coarser than the caller's.
 */
package com.telritec.n4energymanager.meteraggregator.normalisation;

import com.telritec.energyvision.aggregator.AggregatorResult;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Multiplies the given series by the operand aggregator's series.
 */
@NiagaraType
public class BNormaliseMultiplyAggregator
        extends BNormaliseAggregator
        {

  public BNormaliseMultiplyAggregator() {}


  public BNormaliseMultiplyAggregator(BOrd value)
  {
    super(value);
  }


  @Override
  AggregatorResult eval(AggregatorResult series, AggregatorResult operand) {
    // Both arguments are AggregatorResult, so this is the series-by-series form of multiply rather
    // than the scalar one used by the scalar multiply normaliser.
    return series.multiply(operand);
  }


  @Override
  public Type getType() { return TYPE; }


  public static final Type TYPE = Sys.loadType(BNormaliseMultiplyAggregator.class);

}
