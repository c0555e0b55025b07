/*
 * Defines a frozen Niagara enum with two modes, totalise and average, and lookups by ordinal or by
 * tag that resolve to these two singleton instances.
 */
package com.telritec.n4energymanager.meteraggregator.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range("totalise"),
    @Range("average")
  }
)
public final class BAggregatorModeEnum extends BFrozenEnum {

    // Ordinals follow the order of the @Range tags, so TOTALISE is 0 and AVERAGE is 1.
    public static final int TOTALISE = 0;
    public static final int AVERAGE = 1;

    public static final BAggregatorModeEnum totalise = new BAggregatorModeEnum(TOTALISE);
    public static final BAggregatorModeEnum average = new BAggregatorModeEnum(AVERAGE);

    /**
     * Get the BAggregatorModeEnum instance with the specified ordinal.
     */
    public static BAggregatorModeEnum make(int ordinal) {
        // Resolves through the range of the totalise singleton, which every instance of the type
        // shares, so average is reachable from it too.
        return (BAggregatorModeEnum) totalise.getRange().get(ordinal, false);
    }

    /**
     * Get the BAggregatorModeEnum instance with the specified string tag.
     */
    public static BAggregatorModeEnum make(String tag) {
        return (BAggregatorModeEnum) totalise.getRange().get(tag);
    }

    private BAggregatorModeEnum(int ordinal) {
        super(ordinal);
    }

    // DEFAULT is the same instance as totalise, so an identity comparison with either succeeds.
    public static final BAggregatorModeEnum DEFAULT = totalise;

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAggregatorModeEnum.class);

}
