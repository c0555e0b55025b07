/*
 * Holds the arguments for the aggregator-based normalisation actions: an ord for the operand, the
 * interval to attach to the resulting function, and the inherited componentName. BNormaliser
 * passes the operand to the function's constructor, copies the interval onto the function, and
 * uses the escaped componentName as the new child's slot name.
 */
package com.telritec.n4energymanager.meteraggregator.normalisation.argument;

import com.telritec.n4energymanager.meteraggregator.enums.BNormaliserInterval;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
    // The operand defaults to BOrd.NULL and the interval to BNormaliserInterval.DEFAULT, so
    // invoking an action with untouched defaults builds a function around a null ord.
    @NiagaraProperty(
        name = "operand",
        type = "BOrd",
        defaultValue = "BOrd.NULL"
    ),
    @NiagaraProperty(
        name = "interval",
        type = "BNormaliserInterval",
        defaultValue = "BNormaliserInterval.DEFAULT"
    )
})
public class BNormaliseAggregatorArguments extends BNormaliseArguments {

    /*
    +----------------------------------------------------------------------------------------+
    | Properties
    +----------------------------------------------------------------------------------------+
    */
    /*+ operand }(slot:property) +*/
    public static final Property operand = newProperty(0, BOrd.NULL, null);

    /** Get the operand property.
     * @see #operand
     */
    public BOrd getOperand() { return (BOrd)get(operand); }

    /** Set the operand property.
     * @see #operand
     */
    public void setOperand(BOrd v) { set(operand, v, null); }

    /*+ interval }(slot:property) +*/
    public static final Property interval = newProperty(0, BNormaliserInterval.DEFAULT, null);

    /** Get the interval property.
     * @see #interval
     */
    public BNormaliserInterval getInterval() { return (BNormaliserInterval)get(interval); }

    /** Set the interval property.
     * @see #interval
     */
    public void setInterval(BNormaliserInterval v) { set(interval, v, null); }

    //endregion Properties

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNormaliseAggregatorArguments.class);

    //endregion Type
}
