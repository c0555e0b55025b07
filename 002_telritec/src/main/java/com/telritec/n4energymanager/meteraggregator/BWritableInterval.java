package com.telritec.n4energymanager.meteraggregator;

import com.telritec.energyvision.aggregator.Interval;
import com.telritec.n4energymanager.meteraggregator.enums.BChronoUnit;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a window in which samples are aggregated.
 * <p>
 * e.g. to aggregate for every 20 minutes the window would be amount=20, units=minute.
 * To aggregate for every 5 hours: amount=5, units=hour
 * <p>
 * An amount with a null status means the interval is inherited from the Data Quality Service.
 */
@NiagaraType
@NiagaraProperties({
        // The default amount has null status, so a new interval reads as inherited until an amount
        // with another status is set.
        @NiagaraProperty(
                name = "amount",
                type = "BStatusNumeric",
                flags = Flags.SUMMARY,
                defaultValue = "new BStatusNumeric(1, nullStatus)"
        ),
        @NiagaraProperty(
                name = "unit",
                type = "BChronoUnit",
                flags = Flags.SUMMARY,
                defaultValue = "BChronoUnit.hours"
        )
})
public class BWritableInterval extends BComponent {

    public BWritableInterval(){}

    public BWritableInterval(BStatusNumeric amountWithStatus, BChronoUnit intervalUnit) {
        setAmount(amountWithStatus);
        setUnit(intervalUnit);
    }

    public BWritableInterval(long intervalAmount, BChronoUnit intervalUnit) {
        setAmount(new BStatusNumeric(intervalAmount));
        setUnit(intervalUnit);
    }

    //region Property "amount"

    /**
     * Slot for the {@code amount} property.
     *
     * @see com.telritec.n4energymanager.meteraggregator.BWritableInterval#getAmount
     * @see com.telritec.n4energymanager.meteraggregator.BWritableInterval#setAmount
     */
    public static final Property amount = newProperty(Flags.SUMMARY, new BStatusNumeric(1.0, BStatus.nullStatus), null);

    /**
     * Get the {@code amount} property.
     *
     * @see com.telritec.n4energymanager.meteraggregator.BWritableInterval#amount
     */
    public BStatusNumeric getAmount() {
        return (BStatusNumeric) get(amount);
    }

    /**
     * Set the {@code amount} property.
     *
     * @see com.telritec.n4energymanager.meteraggregator.BWritableInterval#amount
     */
    public void setAmount(BStatusNumeric v) {
        set(amount, v, null);
    }

    //endregion Property "amount"

    //region Property "unit"

    /**
     * Slot for the {@code unit} property.
     *
     * @see com.telritec.n4energymanager.meteraggregator.BWritableInterval#getUnit
     * @see com.telritec.n4energymanager.meteraggregator.BWritableInterval#setUnit
     */
    public static final Property unit = newProperty(Flags.SUMMARY, BChronoUnit.hours, null);

    /**
     * Get the {@code unit} property.
     *
     * @see com.telritec.n4energymanager.meteraggregator.BWritableInterval#unit
     */
    public BChronoUnit getUnit() {
        return (BChronoUnit) get(unit);
    }

    /**
     * Set the {@code unit} property.
     *
     * @see com.telritec.n4energymanager.meteraggregator.BWritableInterval#unit
     */
    public void setUnit(BChronoUnit v) {
        set(unit, v, null);
    }

    //endregion Property "unit"

    //region Type

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BWritableInterval.class);

    //endregion Type

    public static final long AMOUNT_DEFAULT = 1L;
    // NULL_DEFAULT prints as inherited, while OK_DEFAULT prints as "1" followed by the default
    // unit.
    public static final BWritableInterval NULL_DEFAULT = new BWritableInterval(new BStatusNumeric(1.0, BStatus.nullStatus), BChronoUnit.DEFAULT);
    /**
     * Optional so as to prevent nulls when getting/setting
     */
    public static final BWritableInterval OK_DEFAULT = new BWritableInterval(AMOUNT_DEFAULT, BChronoUnit.DEFAULT);

    public static BWritableInterval getIntervalWithNullStatus(BWritableInterval interval) {
        // This returns a new interval with the same amount and unit but null status; the argument
        // is left unchanged.
        return new BWritableInterval(new BStatusNumeric(interval.getAmount().getValue(), BStatus.nullStatus), interval.getUnit());
    }

    @Override
    public void changed(Property property, Context context) {
        // negative amounts are reset to 1
        if (property.equals(amount) && getAmount().getValue() < 0) {
            // The stored value is changed in place; for example -5 becomes 1, and 0 is kept.
            getAmount().setValue(1D);
        }

    }

    public Interval toInterval() {
        // The cast truncates, so 2.7 hours becomes 2 hours; status is ignored, so an inherited
        // amount still converts using its value.
        return new Interval((long) getAmount().getValue(), getUnit().toChronoUnit());
    }

    @Override
    public String toString(Context cx) {
        // Any status other than null prints the amount truncated to a whole number followed by the
        // unit.
        if (getAmount().getStatus().equals(BStatus.nullStatus)) {
            return "Inherited from Data Quality Service";
        } else {
            return String.format("%d %s", (long) getAmount().getValue(), getUnit().toString(cx));
        }
    }
}
