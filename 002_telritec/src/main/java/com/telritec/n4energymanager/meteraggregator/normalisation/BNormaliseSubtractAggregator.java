/*
 * Aggregator normaliser that subtracts the operand aggregator's series from the series being
 * normalised. The base class queries and rescales the operand before this eval is called.
 */
package com.telritec.n4energymanager.meteraggregator.normalisation;

import com.telritec.energyvision.aggregator.AggregatorResult;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Subtracts the operand aggregator's series from the given series.
 */
@NiagaraType
public class BNormaliseSubtractAggregator
        extends BNormaliseAggregator {


    public BNormaliseSubtractAggregator() {
    }


    public BNormaliseSubtractAggregator(BOrd value) {
        super(value);
    }

    @Override
    AggregatorResult eval(AggregatorResult series, AggregatorResult operand) {
        // Argument order sets the direction: the result is series minus operand, not operand minus
        // series.
        return series.subtract(operand);
    }


    @Override
    public Type getType() {
        return TYPE;
    }


    public static final Type TYPE = Sys.loadType(BNormaliseSubtractAggregator.class);

}
