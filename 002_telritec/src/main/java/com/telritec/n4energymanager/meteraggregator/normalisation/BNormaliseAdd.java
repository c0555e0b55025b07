/*
 * Scalar normaliser that adds its operand property to the series through plus, and logs a
 * deprecation warning each time it is evaluated.
 */
package com.telritec.n4energymanager.meteraggregator.normalisation;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.telritec.n4energymanager.util.EV;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Override BNormaliseAdd.eval(AggregatorResult, double)  Method to pass warning.
 */
@NiagaraType
public class BNormaliseAdd
        extends BNormaliseScalar {


    public BNormaliseAdd() {
    }


    public BNormaliseAdd(double value) {
        super(value);
    }


    @Override
    AggregatorResult eval(AggregatorResult series, double operand) {

        // The warning is logged on every evaluation, not once per instance, so repeated queries
        // repeat it in the log.
        EV.LOG.warning("Add and Subtract normalizers have been deprecated and will be removed in a future release. Please avoid using them.");

        // The result of plus is cast to AggregatorResult, the type that eval must return.
        return (AggregatorResult) series.plus(operand);
    }


    @Override
    public Type getType() {
        return TYPE;
    }


    public static final Type TYPE = Sys.loadType(BNormaliseAdd.class);

}
