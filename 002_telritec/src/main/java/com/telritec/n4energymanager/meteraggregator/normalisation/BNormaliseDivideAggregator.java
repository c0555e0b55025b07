/*
 * Aggregator normaliser that divides the series being normalised by the operand aggregator's
 * series. The base class queries that series at the configured interval and scales it down when
 * the interval is coarser than the caller's.
 */
package com.telritec.n4energymanager.meteraggregator.normalisation;

import com.telritec.energyvision.aggregator.AggregatorResult;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Divides the given series by the operand aggregator's series.
 */
@NiagaraType
public class BNormaliseDivideAggregator
        extends BNormaliseAggregator {

    public BNormaliseDivideAggregator() {
    }

    public BNormaliseDivideAggregator(BOrd value) {
        super(value);
    }

    @Override
    AggregatorResult eval(AggregatorResult result, AggregatorResult operand) {
        // Order sets the meaning: the incoming result is the dividend and the operand series is
        // the divisor, so swapping them would invert the normalised values.
        return result.divide(operand);
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BNormaliseDivideAggregator.class);
}
