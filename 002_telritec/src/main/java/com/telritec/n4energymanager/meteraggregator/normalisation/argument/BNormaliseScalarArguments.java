/*
 * Holds the arguments for a scalar normalisation step: a double operand plus the inherited
 * componentName, which getEscapedName turns into a slot name.
 */
package com.telritec.n4energymanager.meteraggregator.normalisation.argument;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BDouble;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The operand is stored as a BDouble slot but read and written as a primitive double through
 * getDouble and setDouble; it defaults to 1.
 */
@NiagaraType
@NiagaraProperty(
    name = "operand",
    type = "BDouble",
    defaultValue = "BDouble.make(1)"
)
public class BNormaliseScalarArguments extends BNormaliseArguments {

    /*
    +----------------------------------------------------------------------------------------+
    | Properties
    +----------------------------------------------------------------------------------------+
    */
    /*+ operand }(slot:property) +*/
    public static final Property operand = newProperty(0, BDouble.make(1).getDouble(), null);

    /** Get the operand property.
     * @see #operand
     */
    public double getOperand() { return getDouble(operand); }

    /** Set the operand property.
     * @see #operand
     */
    public void setOperand(double v) { setDouble(operand, v, null); }

    //endregion Properties

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNormaliseScalarArguments.class);

    //endregion Type

}
