/*
 * Frozen enum with two fixed values, accumulative (ordinal 0) and instantaneous (ordinal 1), with
 * accumulative as DEFAULT.
 */
package com.telritec.n4energymanager.meteraggregator;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
        range = {@Range("accumulative"), @Range("instantaneous")}
)
public final class BMeterType extends BFrozenEnum {
    public static final int ACCUMULATIVE = 0;
    public static final int INSTANTANEOUS = 1;

    public static final BMeterType accumulative = new BMeterType(ACCUMULATIVE);
    public static final BMeterType instantaneous = new BMeterType(INSTANTANEOUS);

    // Both factories look up the shared instances in the range of accumulative, so make(1) and
    // make("instantaneous") return the same object as the instantaneous constant.
    public static BMeterType make(int ordinal) { return (BMeterType)accumulative.getRange().get(ordinal, false); }
    public static BMeterType make(String tag) { return (BMeterType)accumulative.getRange().get(tag); }

    private BMeterType(int ordinal) { super(ordinal); }

    public static final BMeterType DEFAULT = accumulative;

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BMeterType.class);

}
