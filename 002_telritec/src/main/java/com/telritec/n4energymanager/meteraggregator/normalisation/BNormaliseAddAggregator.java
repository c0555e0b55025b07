/*
 * Aggregator normaliser that adds the series queried from the operand aggregator to the series
 * being normalised. The base class fetches that operand series, and rescales it when needed,
 * before this eval runs.
 */
package com.telritec.n4energymanager.meteraggregator.normalisation;

import com.telritec.energyvision.aggregator.AggregatorResult;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Adds the operand aggregator's series to the given series.
 */
@NiagaraType
public class BNormaliseAddAggregator
        extends BNormaliseAggregator {


    public BNormaliseAddAggregator() {
    }


    public BNormaliseAddAggregator(BOrd value) {
        super(value);
    }

    @Override
    AggregatorResult eval(AggregatorResult series, AggregatorResult operand) {

        // Unlike the scalar add, no cast is needed here, because plus with an AggregatorResult
        // argument already returns AggregatorResult.
        return series.plus(operand);
    }


    @Override
    public Type getType() {
        return TYPE;
    }


    public static final Type TYPE = Sys.loadType(BNormaliseAddAggregator.class);

}
