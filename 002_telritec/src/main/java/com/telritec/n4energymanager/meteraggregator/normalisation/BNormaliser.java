/*
 * Builds a chain of normalisation steps as child components and runs a result through them. Each
 * do-method turns its argument into a BNormalise function and adds it as a child: the scalar
 * variants take a fixed number, and the aggregator variants take an ord operand plus an interval.
 * compute then passes an AggregatorResult through every BNormaliseFunction child in child order,
 * and each step receives the previous step's output, so the order in which children were added
 * decides the order of the operations.
 */
package com.telritec.n4energymanager.meteraggregator.normalisation;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.telritec.energyvision.aggregator.Interval;
import com.telritec.n4energymanager.meteraggregator.normalisation.argument.BNormaliseAggregatorArguments;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraActions({
        // The scalar actions carry NO_AUDIT and default to an operand of 1; the aggregator actions
        // default to a fresh BNormaliseAggregatorArguments, whose operand is BOrd.NULL.
        @NiagaraAction(
                name = "multiply",
                parameterType = "BDouble",
                defaultValue = "BDouble.make(1)",
                flags = Flags.NO_AUDIT
        ),
        @NiagaraAction(
                name = "divide",
                parameterType = "BDouble",
                defaultValue = "BDouble.make(1)",
                flags = Flags.NO_AUDIT
        ),
        @NiagaraAction(
                name = "multiplyAggregator",
                parameterType = "BNormaliseAggregatorArguments",
                defaultValue = "new BNormaliseAggregatorArguments()"
        ),
        @NiagaraAction(
                name = "divideAggregator",
                parameterType = "BNormaliseAggregatorArguments",
                defaultValue = "new BNormaliseAggregatorArguments()"
        )
})
public class BNormaliser extends BComponent {

  public static final Action multiply = newAction(Flags.NO_AUDIT, BDouble.make(1), null);
  public void multiply(BDouble parameter) { invoke(multiply, parameter, null); }

  public static final Action divide = newAction(Flags.NO_AUDIT, BDouble.make(1), null);
  public void divide(BDouble parameter) { invoke(divide, parameter, null); }

  public static final Action multiplyAggregator = newAction(0, new BNormaliseAggregatorArguments(), null);
  public void multiplyAggregator(BNormaliseAggregatorArguments parameter) { invoke(multiplyAggregator, parameter, null); }

  public static final Action divideAggregator = newAction(0, new BNormaliseAggregatorArguments(), null);
  public void divideAggregator(BNormaliseAggregatorArguments parameter) { invoke(divideAggregator, parameter, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNormaliser.class);

  public void doAdd(BDouble operand) {
    // A null name lets the framework choose a unique slot name, so repeated calls append further
    // steps rather than replacing an earlier one.
    add(null, new BNormaliseAdd(operand.getDouble()));
  }
  public void doSubtract(BDouble operand) {
    add(null, new BNormaliseSubtract(operand.getDouble()));
  }
  public void doMultiply(BDouble operand) {
    add(null, new BNormaliseMultiply(operand.getDouble()));
  }
  public void doDivide(BDouble operand) {
    add(null, new BNormaliseDivide(operand.getDouble()));
  }

  public void doAddAggregator(BNormaliseAggregatorArguments args) {
    // The child slot is named from the arguments' componentName, escaped for slot-path use, and
    // the interval is copied onto the function before it is added.
    add(args.getEscapedName(), withInterval(new BNormaliseAddAggregator(args.getOperand()), args));
  }
  public void doSubtractAggregator(BNormaliseAggregatorArguments args) {
    add(args.getEscapedName(), withInterval(new BNormaliseSubtractAggregator(args.getOperand()), args));
  }
  public void doMultiplyAggregator(BNormaliseAggregatorArguments args) {
    add(args.getEscapedName(), withInterval(new BNormaliseMultiplyAggregator(args.getOperand()), args));
  }
  public void doDivideAggregator(BNormaliseAggregatorArguments args) {
    add(args.getEscapedName(), withInterval(new BNormaliseDivideAggregator(args.getOperand()), args));
  }

  // Sets the interval on the given function and returns that same instance so it can be passed
  // straight to add.
  private static BNormaliseAggregator withInterval(BNormaliseAggregator function, BNormaliseAggregatorArguments args) {
    function.setInterval(args.getInterval());
    return function;
  }

  // Folds result through the BNormaliseFunction children in the order getChildren returns them,
  // handing start, end, interval and isTotaliseAggregation to each step unchanged; with no such
  // children the input result is returned as is.
  public AggregatorResult compute(AggregatorResult result, long start, long end, Interval interval, boolean isTotaliseAggregation) {
    for (final BNormaliseFunction function : getChildren(BNormaliseFunction.class)) {
      result = function.eval(result, start, end, interval, isTotaliseAggregation);
    }
    return result;
  }
}
