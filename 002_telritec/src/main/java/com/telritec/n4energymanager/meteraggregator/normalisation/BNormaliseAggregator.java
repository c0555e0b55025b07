package com.telritec.n4energymanager.meteraggregator.normalisation;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.telritec.energyvision.aggregator.Interval;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meteraggregator.enums.BNormaliserInterval;
import com.telritec.n4energymanager.util.EvLog;

import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNormaliseAggregator normalises a series of data with another series of data.
 */
@NiagaraType
/*
 Base class for normalising a series with another series.
 */
@NiagaraProperties({
        @NiagaraProperty(
                name = "operand",
                type = "BOrd",
                defaultValue = "BOrd.NULL"
        ),
        @NiagaraProperty(
                name = "interval",
                type = "BNormaliserInterval",
                defaultValue = "BNormaliserInterval.DEFAULT"
        ),
        @NiagaraProperty(
                name = "status",
                type = "BStatusString",
                defaultValue = "OK_STATUS"
        )
})
public abstract class BNormaliseAggregator
        extends BNormaliseFunction {
    // Shared default for the status slot; eval writes a fresh OK status after each successful
    // operand lookup.
    private static BStatusString OK_STATUS = new BStatusString("OK", BStatus.DEFAULT);

    /*+ ------------------------------------------------------------
        BEGIN PROPERTIES
        ------------------------------------------------------------ */

    //region Properties

    //region Property "operand"

    /**
     * Slot for the {@link #getOperand() operand} property.
     * The Operand ord for the normalise.
     *
     * @see #getOperand
     * @see #setOperand
     */
    public static final Property operand = newProperty(0, BOrd.NULL, null);

    /**
     * Get the {@link #operand} property.
     * The Operand ord for the normalise.
     *
     * @see #operand
     */
    public BOrd getOperand() {
        return (BOrd) get(operand);
    }

    /**
     * Set the {@link #operand} property.
     * The Operand ord for the normalise.
     *
     * @see #operand
     */
    public void setOperand(BOrd v) {
        set(operand, v, null);
    }

    //endregion Property "operand"

    //region Property "interval"

    /**
     * Slot for the {@link #getInterval() interval} property.
     * Interval at which the operand is queried.
     *
     * @see #getInterval
     * @see #setInterval
     */
    public static final Property interval = newProperty(0, BNormaliserInterval.DEFAULT, null);

    /** Get the {@link #interval} property.
     * Interval at which the operand is queried.
     * @see #interval */
    public BNormaliserInterval getInterval() { return (BNormaliserInterval)get(interval); }

    /** Set the {@link #interval} property.
     * Interval at which the operand is queried.
     * @see #interval */
    public void setInterval(BNormaliserInterval v) { set(interval, v, null); }

    //endregion Property "interval"

    //region Property "status"

    /**
     * Slot for the {@link #getStatus() status} property.
     * Status of the normaliser.
     *
     * @see #getStatus
     * @see #setStatus
     */
    public static final Property status = newProperty(0, OK_STATUS, null);

    /**
     * Get the {@link #status} property.
     * Status of the normaliser.
     *
     * @see #status
     */
    public BStatusString getStatus() {
        return (BStatusString) get(status);
    }

    /**
     * Set the {@link #status} property.
     * Status of the normaliser.
     *
     * @see #status
     */
    public void setStatus(BStatusString v) {
        set(status, v, null);
    }

    //endregion Property "Status"

    //endregion Properties

    /*+ ------------------------------------------------------------
        END PROPERTIES
        ------------------------------------------------------------ */

    //region Type
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BNormaliseAggregator.class);
    //endregion Type

    public BNormaliseAggregator() {
    }

    public BNormaliseAggregator(BOrd value) {
        setOperand(value);
    }

    // Resolves the operand ord on every call. Anything but a BMeterAggregator sets a fault status
    // and throws RuntimeException, which eval does not catch.
    public BMeterAggregator getAggregator() {
        final BObject bObject = getOperand().get();
        if (!(bObject instanceof BMeterAggregator)) {
            String errorMessage = "Invalid Aggregator Ord";
            setError(errorMessage);
            throw new RuntimeException(errorMessage);
        }
        return (BMeterAggregator) bObject;
    }

    @Override
    AggregatorResult eval(
            final AggregatorResult result,
            long start,
            long end,
            final Interval interval,
            final boolean isTotaliseAggregation) {
        BMeterAggregator agg;

        // Only NullOrdException is handled here: the series is returned unchanged and the status
        // shows a fault. A wrong-type operand still throws out of eval.
        try {
            agg = getAggregator();
        } catch (NullOrdException e) {
            setError("Invalid Ord");
            return result;
        }
        // Reset to OK only after a successful lookup, so a fault from an earlier query stays until
        // the operand resolves.
        setStatus(new BStatusString("OK", BStatus.DEFAULT));

        Interval normaliserInterval = getInterval().toInterval();

        // Only start is truncated; end is passed on as given. Example: 1699999999123 becomes
        // 1699999999000.
        start = truncateToNearestThousand(start); // Truncate the start to whole seconds.

        // The operand is always queried at the normaliser interval, not at the requested one.
        AggregatorResult operand = agg.query(start, end, normaliserInterval, false).getSeries();

        double multiplier = 1;

        // When the operand interval is coarser, e.g. a 60-minute operand against a 15-minute
        // series (3600 > 900 seconds), it is scaled down with multiplier 1 first. An equal or
        // finer operand interval is passed through unscaled.
        if (normaliserInterval.toSeconds() > interval.toSeconds()) {
            AggregatorResult scaledDownResult = operand.scaleDown(normaliserInterval, interval, multiplier);
            return eval(result, scaledDownResult);
        }

        return eval(result, operand);
    }

    // Integer division drops the milliseconds toward zero: 12345 gives 12000 and -1500 gives
    // -1000.
    long truncateToNearestThousand(long timeStamp) {
        return (timeStamp / 1000) * 1000;
    }

    /**
     * Apply this normalisation to the the given series.
     *
     * @param series the series
     * @return The normalised data.
     */
    abstract AggregatorResult eval(AggregatorResult series, AggregatorResult operand);

    /**
     * Set error in this.status when invalid meter ord is given.
     *
     * @param error The error
     */
    public void setError(String error) {
        setStatus(new BStatusString(error, BStatus.fault));
    }

    /**
     * Get the units.
     */
    @Override
    public String getUnits() {
        // Any failure, including a wrong or null ord, is logged and yields an empty string;
        // getAggregator may also leave a fault status behind.
        String units = "";
        try {
            units = getAggregator().getUnits();
        } catch (Exception ex) {
            EvLog.error("Invalid ord at normaliser");
        }
        return units;
    }
}
