package com.telritec.n4energymanager.report;

import com.telritec.n4energymanager.license.BN4EnergyManager;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.report.BReport;
import javax.baja.report.BReportSource;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A PDF report of the widgets this component lays out. Generation goes through the report manager:
 * its report server renders the report's view page, and the PDF is fired on the out topic.
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(name = "renderTime", type = "BRelTime", defaultValue = "BRelTime.makeSeconds(5)"),
    @NiagaraProperty(name = "data", type = "String", defaultValue = "{\"orientation\":\"P\"}")
})
public class BPdfReport
        extends BReportSource
{
    /**
     * Slot for the {@code renderTime} property: how long the page is given to draw before it is printed.
     * @see #getRenderTime
     * @see #setRenderTime
     */
    public static final Property renderTime = newProperty(0, BRelTime.makeSeconds(5), null);

    public BRelTime getRenderTime() { return (BRelTime)get(renderTime); }

    public void setRenderTime(BRelTime v) { set(renderTime, v, null); }

    /**
     * Slot for the {@code data} property: the report's layout JSON (orientation "P" or "L", its widgets).
     * @see #getData
     * @see #setData
     */
    public static final Property data = newProperty(0, "{\"orientation\":\"P\"}", null);

    public String getData() { return getString(data); }

    public void setData(String v) { setString(data, v, null); }

    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BPdfReport.class);

    /**
     * Queues the report with the report manager, which fires it when the PDF is back.
     */
    @Override
    protected BReport generateReport(Context cx)
    {
        BN4EnergyManager.get().ifPresent(em -> em.getReportManager().enqueueForGeneration(this));
        return null;
    }
}
