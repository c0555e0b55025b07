package com.telritec.n4energymanager.meteraggregator;

import com.telritec.energyvision.aggregator.Interval;
import com.telritec.n4energymanager.meteraggregator.enums.BChronoUnit;

import java.time.temporal.ChronoUnit;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Wraps an amount and a time unit as a component, so an Interval can be shown in the station.
 */
@NiagaraType
@NiagaraProperties({
        // Both slots are TRANSIENT, so they are not saved with the station and come back as their
        // defaults after a restart. They are also READONLY, so users cannot edit them.
        @NiagaraProperty(
                name = "amount",
                type = "long",
                defaultValue = "0",
                flags = Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY
        ),
        @NiagaraProperty(
                name = "unit",
                type = "BChronoUnit",
                defaultValue = "BChronoUnit.DEFAULT",
                flags = Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY
        )
})
public class BInterval extends BComponent
{
    // No-argument constructor used when the type is created by reflection. It leaves amount at 0
    // and unit at BChronoUnit.DEFAULT.
    public BInterval() {}

    // Copies the amount and unit out of an Interval. Later changes to that Interval are not
    // reflected here.
    public BInterval(Interval interval) {
        this(interval.getIntervalAmount(), interval.getIntervalUnit());
    }

    public BInterval(long intervalAmount, ChronoUnit intervalUnit) {
        // The ChronoUnit is mapped to its BChronoUnit counterpart through BChronoUnit.from.
        this(intervalAmount, BChronoUnit.from(intervalUnit));
    }

    public BInterval (long intervalAmount, BChronoUnit intervalUnit)
    {
        setAmount(intervalAmount);
        setUnit(intervalUnit);
    }

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    //region Property "amount"

    /**
     * Slot for the {@code amount} property.
     * @see #getAmount
     * @see #setAmount
     */
    public static final Property amount = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY, 0, null);

    /**
     * Get the {@code amount} property.
     * @see #amount
     */
    public long getAmount() { return getLong(amount); }

    /**
     * Set the {@code amount} property.
     * @see #amount
     */
    public void setAmount(long v) { setLong(amount, v, null); }

    //endregion Property "amount"

    //region Property "unit"

    /**
     * Slot for the {@code unit} property.
     * @see #getUnit
     * @see #setUnit
     */
    public static final Property unit = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY, BChronoUnit.DEFAULT, null);

    /**
     * Get the {@code unit} property.
     * @see #unit
     */
    public BChronoUnit getUnit() { return (BChronoUnit)get(unit); }

    /**
     * Set the {@code unit} property.
     * @see #unit
     */
    public void setUnit(BChronoUnit v) { set(unit, v, null); }

    //endregion Property "unit"

    //region Type

    @Override
    public Type getType() { return TYPE; }
    // getType must return this registered Type.
    public static final Type TYPE = Sys.loadType(BInterval.class);

    //endregion Type

    //region Defaults

    public static final BInterval DEFAULT = new BInterval(1, BChronoUnit.DEFAULT);

    //endregion Defaults

    //region Conversions

    public Interval toInterval() {
        // Builds a new Interval each time it is called, so changing the result does not change
        // this component.
        return new Interval(this.getAmount(), this.getUnit().toChronoUnit());
    }

    //endregion Conversions

    //region String Conversions

    @Override
    public String toString(Context cx) {
        // Produces the amount, a space and the unit text in the given context; for example, amount
        // 15 gives "15 " followed by the unit's display text.
        return String.format("%d %s", getAmount(), getUnit().toString(cx));
    }

    //endregion String Conversions

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
