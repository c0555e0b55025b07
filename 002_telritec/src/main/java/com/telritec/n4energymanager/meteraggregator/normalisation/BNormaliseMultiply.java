/*
 * Scalar normaliser that multiplies the series by its operand property, whose default in the base
 * class is 0.
 */
package com.telritec.n4energymanager.meteraggregator.normalisation;

import com.telritec.energyvision.aggregator.AggregatorResult;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Multiplies the given series by a scalar operand.
 */
@NiagaraType
public class BNormaliseMultiply
  extends BNormaliseScalar
{

  public BNormaliseMultiply() {}


  public BNormaliseMultiply(double value)
  {
    super(value);
  }


  @Override
  AggregatorResult eval(AggregatorResult series, double operand) {
    // The operand comes from the base class's getOperand, so a component left at its default
    // multiplies the series by 0.
    return (AggregatorResult) series.multiply(operand);
  }


  @Override
  public Type getType() { return TYPE; }


  public static final Type TYPE = Sys.loadType(BNormaliseMultiply.class);

}
