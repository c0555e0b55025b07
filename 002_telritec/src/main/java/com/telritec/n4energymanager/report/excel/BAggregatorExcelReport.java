package com.telritec.n4energymanager.report.excel;

import com.telritec.n4energymanager.license.BFeatureName;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.report.BReportPeriod;
import com.telritec.n4energymanager.report.BReportTimePeriod;
import com.telritec.n4energymanager.report.excel.reports.AggregatorDataExportReport;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.report.BReport;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Excel export of aggregator data: fills a copy of the template workbook (aggregator ords in the first row of
 * its 'data' sheet) with the timestamps and values of the report period, header rows and the tariff sheet.
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(name = "template", type = "BOrd", defaultValue = "BOrd.NULL"),
    @NiagaraProperty(name = "timePeriod", type = "BReportTimePeriod", defaultValue = "BReportTimePeriod.DEFAULT"),
    @NiagaraProperty(name = "reportPeriod", type = "BReportPeriod", defaultValue = "BReportPeriod.DEFAULT")
})
public class BAggregatorExcelReport
        extends BAbstractExcelReportSource
{
    /**
     * Slot for the {@code template} property: the .xlsx workbook the report is made from.
     * @see #getTemplate
     * @see #setTemplate
     */
    public static final Property template = newProperty(0, BOrd.NULL, null);

    public BOrd getTemplate() { return (BOrd)get(template); }

    public void setTemplate(BOrd v) { set(template, v, null); }

    /**
     * Slot for the {@code timePeriod} property: the current or the last report period.
     * @see #getTimePeriod
     * @see #setTimePeriod
     */
    public static final Property timePeriod = newProperty(0, BReportTimePeriod.DEFAULT, null);

    public BReportTimePeriod getTimePeriod() { return (BReportTimePeriod)get(timePeriod); }

    public void setTimePeriod(BReportTimePeriod v) { set(timePeriod, v, null); }

    /**
     * Slot for the {@code reportPeriod} property: week, fortnight, month, quarter or year.
     * @see #getReportPeriod
     * @see #setReportPeriod
     */
    public static final Property reportPeriod = newProperty(0, BReportPeriod.DEFAULT, null);

    public BReportPeriod getReportPeriod() { return (BReportPeriod)get(reportPeriod); }

    public void setReportPeriod(BReportPeriod v) { set(reportPeriod, v, null); }

    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BAggregatorExcelReport.class);

    /**
     * Fills the template with the aggregator data of the report period.
     */
    @Override
    protected BReport generateReport(Context cx) throws Exception
    {
        if (!BN4EnergyManager.canUse(BFeatureName.excelReporting))
        {
            setStatus(new BStatusString("Excel reporting is not licensed", BStatus.fault));
            return null;
        }
        try
        {
            BObject file = getTemplate().get(this, cx);
            if (!(file instanceof BIFile))
            {
                throw new IllegalArgumentException("Template " + getTemplate() + " is not a file");
            }
            BReport report = new AggregatorDataExportReport().generate((BIFile)file, getTimePeriod(), getReportPeriod());
            statusOk();
            return report;
        }
        catch (Exception e)
        {
            LOG.severe("Excel report " + getSlotPath() + " failed: " + e);
            setStatus(new BStatusString(String.valueOf(e.getMessage()), BStatus.fault));
            throw e;
        }
    }
}
