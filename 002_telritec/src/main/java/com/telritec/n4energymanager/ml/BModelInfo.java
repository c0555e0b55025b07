/*
 * Holds a read-only summary of a trained regression model as a Niagara component: the
 * outdoor-temperature source ord, the time range it was trained over, and its fit scores R2 and
 * CVRMSE. Values come in through the four-argument constructor or the setters, and they are kept
 * in the component's property slots, not in Java fields.
 */
package com.telritec.n4energymanager.ml;

import com.tridium.bql.util.BDynamicTimeRange;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

@NiagaraType
@NiagaraProperties({
        // Each of the four slots carries the READONLY and SUMMARY flags. The hand-written Property
        // fields below repeat these annotations' flags and defaults.
        @NiagaraProperty(
                name = "outdoorTempAggregator",
                type = "BOrd",
                flags = Flags.READONLY | Flags.SUMMARY,
                defaultValue = "BOrd.DEFAULT"
        ),
        @NiagaraProperty(
                name = "trainingTimeRange",
                type = "BDynamicTimeRange",
                flags = Flags.READONLY | Flags.SUMMARY,
                defaultValue = "BDynamicTimeRange.LAST_YEAR"
        ),
        @NiagaraProperty(
                name = "r2",
                type = "double",
                flags = Flags.READONLY | Flags.SUMMARY,
                defaultValue = "0.0"
        ),
        @NiagaraProperty(
                name = "cVRMSE",
                type = "double",
                flags = Flags.READONLY | Flags.SUMMARY,
                facets = @Facet(name="BFacets.UNITS", value = "UnitDatabase.getUnit(\"percent\")"),
                defaultValue = "0.0"
        )

})
public class BModelInfo extends BComponent {
    // Leaves every slot at its default: the default ord, the last-year range, and zero for both
    // scores.
    public BModelInfo() {}
    // Each setter writes only its own slot, so the order of the four calls carries no dependency.
    public BModelInfo(BDynamicTimeRange timeRange, BOrd oatOrd, double R2, double CVRMSE) {
        setTrainingTimeRange(timeRange);
        setOutdoorTempAggregator(oatOrd);
        setR2(R2);
        setCVRMSE(CVRMSE);
    }

    /*-
    outdoorTempAggregator property
    -*/
    public static final Property outdoorTempAggregator = newProperty(Flags.READONLY | Flags.SUMMARY, BOrd.DEFAULT, null);
    public BOrd getOutdoorTempAggregator() { return (BOrd) get(outdoorTempAggregator); }
    public void setOutdoorTempAggregator(BOrd v) { set(outdoorTempAggregator, v, null); }
    /*-
    trainingTimeRange property
    -*/
    public static final Property trainingTimeRange = newProperty(Flags.READONLY | Flags.SUMMARY, BDynamicTimeRange.LAST_YEAR, null);
    public BDynamicTimeRange getTrainingTimeRange() { return (BDynamicTimeRange) get(trainingTimeRange); }
    public void setTrainingTimeRange(BDynamicTimeRange v) { set(trainingTimeRange, v, null); }
    /*-
    r2 property
    -*/
    public static final Property r2 = newProperty(Flags.READONLY | Flags.SUMMARY, 0.0, null);
    // R2 is a plain double with no units facet.
    public double getR2() { return getDouble(r2); }
    public void setR2(double v) { setDouble(r2, v, null); }
    /*-
    cVRMSE property
    -*/
    public static final Property cVRMSE = newProperty(Flags.READONLY | Flags.SUMMARY, 0.0,
            BFacets.make("units", UnitDatabase.getUnit("percent")));
    // The percent units facet means a stored 12.5 reads as 12.5 percent.
    public double getCVRMSE() { return getDouble(cVRMSE); }
    public void setCVRMSE(double v) { setDouble(cVRMSE, v, null); }

    /*-
    class Type
    -*/
    public Type getType() { return TYPE; }
    // Loads this class's Niagara type once; getType hands the same instance to the framework.
    public static final Type TYPE = Sys.loadType(BModelInfo.class);


}
