package com.telritec.n4energymanager.meteraggregator;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Read-only cost figures for the current and previous day, week, month and year. That makes eight
 * slots, all of the same shape. The block between the BAJA markers is generated from these
 * annotations, so a slot is added or changed here and then regenerated. Editing the generated
 * accessors by hand would not survive regeneration. The class holds no logic of its own, and every
 * value is replaced through its generated setter.
 */
@NiagaraType
@NiagaraProperties({
        // Each default is 0.0 with null status, so a figure that has not been computed yet can be
        // told apart from a real zero cost. READONLY stops users from editing the value in the
        // property sheet, but code can still set it. SUMMARY lists the slot in summary views, and
        // OPERATOR makes it visible at operator permission level. All eight slots use the same
        // default and flags, and any new period should follow them, so that views treating the
        // costs as a group stay consistent.
        @NiagaraProperty(
                name = "currentDayCost",
                type = "BStatusNumeric",
                defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
                flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
        ),
        @NiagaraProperty(
                name = "lastDayCost",
                type = "BStatusNumeric",
                defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
                flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
        ),
        @NiagaraProperty(
                name = "currentWeekCost",
                type = "BStatusNumeric",
                defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
                flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
        ),
        @NiagaraProperty(
                name = "lastWeekCost",
                type = "BStatusNumeric",
                defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
                flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
        ),
        @NiagaraProperty(
                name = "currentMonthCost",
                type = "BStatusNumeric",
                defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
                flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
        ),
        @NiagaraProperty(
                name = "lastMonthCost",
                type = "BStatusNumeric",
                defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
                flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
        ),
        @NiagaraProperty(
                name = "currentYearCost",
                type = "BStatusNumeric",
                defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
                flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
        ),
        @NiagaraProperty(
                name = "lastYearCost",
                type = "BStatusNumeric",
                defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
                flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
        )
})

public class BCostComponent extends BComponent
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
    
    //region Property "currentDayCost"
    
    /**
     * Slot for the {@code currentDayCost} property.
     * @see #getCurrentDayCost
     * @see #setCurrentDayCost
     */
    public static final Property currentDayCost = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus), null);
    
    /**
     * Get the {@code currentDayCost} property.
     * @see #currentDayCost
     */
    public BStatusNumeric getCurrentDayCost() { return (BStatusNumeric)get(currentDayCost); }
    
    /**
     * Set the {@code currentDayCost} property.
     * @see #currentDayCost
     */
    public void setCurrentDayCost(BStatusNumeric v) { set(currentDayCost, v, null); }
    
    //endregion Property "currentDayCost"
    
    //region Property "lastDayCost"
    
    /**
     * Slot for the {@code lastDayCost} property.
     * @see #getLastDayCost
     * @see #setLastDayCost
     */
    public static final Property lastDayCost = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus), null);
    
    /**
     * Get the {@code lastDayCost} property.
     * @see #lastDayCost
     */
    public BStatusNumeric getLastDayCost() { return (BStatusNumeric)get(lastDayCost); }
    
    /**
     * Set the {@code lastDayCost} property.
     * @see #lastDayCost
     */
    public void setLastDayCost(BStatusNumeric v) { set(lastDayCost, v, null); }
    
    //endregion Property "lastDayCost"
    
    //region Property "currentWeekCost"
    
    /**
     * Slot for the {@code currentWeekCost} property.
     * @see #getCurrentWeekCost
     * @see #setCurrentWeekCost
     */
    public static final Property currentWeekCost = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus), null);
    
    /**
     * Get the {@code currentWeekCost} property.
     * @see #currentWeekCost
     */
    public BStatusNumeric getCurrentWeekCost() { return (BStatusNumeric)get(currentWeekCost); }
    
    /**
     * Set the {@code currentWeekCost} property.
     * @see #currentWeekCost
     */
    public void setCurrentWeekCost(BStatusNumeric v) { set(currentWeekCost, v, null); }
    
    //endregion Property "currentWeekCost"
    
    //region Property "lastWeekCost"
    
    /**
     * Slot for the {@code lastWeekCost} property.
     * @see #getLastWeekCost
     * @see #setLastWeekCost
     */
    public static final Property lastWeekCost = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus), null);
    
    /**
     * Get the {@code lastWeekCost} property.
     * @see #lastWeekCost
     */
    public BStatusNumeric getLastWeekCost() { return (BStatusNumeric)get(lastWeekCost); }
    
    /**
     * Set the {@code lastWeekCost} property.
     * @see #lastWeekCost
     */
    public void setLastWeekCost(BStatusNumeric v) { set(lastWeekCost, v, null); }
    
    //endregion Property "lastWeekCost"
    
    //region Property "currentMonthCost"
    
    /**
     * Slot for the {@code currentMonthCost} property.
     * @see #getCurrentMonthCost
     * @see #setCurrentMonthCost
     */
    public static final Property currentMonthCost = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus), null);
    
    /**
     * Get the {@code currentMonthCost} property.
     * @see #currentMonthCost
     */
    public BStatusNumeric getCurrentMonthCost() { return (BStatusNumeric)get(currentMonthCost); }
    
    /**
     * Set the {@code currentMonthCost} property.
     * @see #currentMonthCost
     */
    public void setCurrentMonthCost(BStatusNumeric v) { set(currentMonthCost, v, null); }
    
    //endregion Property "currentMonthCost"
    
    //region Property "lastMonthCost"
    
    /**
     * Slot for the {@code lastMonthCost} property.
     * @see #getLastMonthCost
     * @see #setLastMonthCost
     */
    public static final Property lastMonthCost = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus), null);
    
    /**
     * Get the {@code lastMonthCost} property.
     * @see #lastMonthCost
     */
    public BStatusNumeric getLastMonthCost() { return (BStatusNumeric)get(lastMonthCost); }
    
    /**
     * Set the {@code lastMonthCost} property.
     * @see #lastMonthCost
     */
    public void setLastMonthCost(BStatusNumeric v) { set(lastMonthCost, v, null); }
    
    //endregion Property "lastMonthCost"
    
    //region Property "currentYearCost"
    
    /**
     * Slot for the {@code currentYearCost} property.
     * @see #getCurrentYearCost
     * @see #setCurrentYearCost
     */
    public static final Property currentYearCost = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus), null);
    
    /**
     * Get the {@code currentYearCost} property.
     * @see #currentYearCost
     */
    public BStatusNumeric getCurrentYearCost() { return (BStatusNumeric)get(currentYearCost); }
    
    /**
     * Set the {@code currentYearCost} property.
     * @see #currentYearCost
     */
    public void setCurrentYearCost(BStatusNumeric v) { set(currentYearCost, v, null); }
    
    //endregion Property "currentYearCost"
    
    //region Property "lastYearCost"
    
    /**
     * Slot for the {@code lastYearCost} property.
     * @see #getLastYearCost
     * @see #setLastYearCost
     */
    public static final Property lastYearCost = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus), null);
    
    /**
     * Get the {@code lastYearCost} property.
     * @see #lastYearCost
     */
    public BStatusNumeric getLastYearCost() { return (BStatusNumeric)get(lastYearCost); }
    
    /**
     * Set the {@code lastYearCost} property.
     * @see #lastYearCost
     */
    public void setLastYearCost(BStatusNumeric v) { set(lastYearCost, v, null); }
    
    //endregion Property "lastYearCost"
    
    //region Type
    
    @Override
    public Type getType() { return TYPE; }
    // getType must return this registered Type. Loading it ties the class to the type declared in
    // the module, so the class name and package must match that declaration.
    public static final Type TYPE = Sys.loadType(BCostComponent.class);
    
    //endregion Type
    
    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    
}
