/*
 * Serves as a Niagara report source base for Excel reports, carrying a status string property
 * declared by the NiagaraProperty annotation together with its slot, typed accessors and type
 * registration.
 */
package com.telritec.n4energymanager.report.excel;

import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.report.BReportSource;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
    name = "status",
    type = "BStatusString",
    defaultValue = "new BStatusString()"
)
public abstract class BAbstractExcelReportSource
  extends BReportSource
{
    public BStatusString getStatus() { return (BStatusString)get(status); }
    public void setStatus(BStatusString v) { set(status, v, null); }

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Property status = newProperty(0, new BStatusString(), null);

    public static final Type TYPE = Sys.loadType(BAbstractExcelReportSource.class);

    /**
     * Marks the source healthy by storing an empty message with ok status, replacing any earlier
     * status value.
     */
    protected void statusOk() {
        setStatus(new BStatusString("", BStatus.ok));
    }

    /**
     * Shared by every subclass, under one fixed logger name.
     */
    public final static Logger LOG = Logger.getLogger("n4em.excel");
}
