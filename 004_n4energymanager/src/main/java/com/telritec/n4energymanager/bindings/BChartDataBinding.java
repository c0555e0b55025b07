/*
 * Binds a Workbench WebWidget to a BDataSource held in the data property and copies that data into
 * the widget. started and every changed call run updateData. When the parent is exactly a
 * WebWidget and no station is running, updateData sets the data source's chart-kind flags from the
 * widget's JavaScript type spec. It then makes sure a design-time widget has a widgetId and writes
 * the data source's string into the widget's data slot. The hidden, read-only, transient ord
 * property is held at "slot:" by resetOrd.
 */
package com.telritec.n4energymanager.bindings;

import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;
import com.tridium.workbench.web.browser.BWebWidget;

import java.util.Optional;
import java.util.UUID;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.view.BWbViewBinding;

@NiagaraType(
  agent = @AgentOn(
    types = { "workbench:WebWidget" },
    requiredPermissions = "rw",
    defaultAgent = AgentOn.Preference.PREFERRED
  )
)
@NiagaraProperties({
  @NiagaraProperty(
    name = "data",
    type = "n4EnergyManager:DataSource",
    defaultValue = "new BDataSource()"
  ),
  @NiagaraProperty(
      name = "ord",
      type = "baja:Ord",
      defaultValue = "BASE_ORD",
      flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN
    )
})
public class BChartDataBinding extends BWbViewBinding
{
  // Default value of the ord property, and the only value resetOrd lets it keep.
  private static final BOrd BASE_ORD = BOrd.make("slot:");

  public BDataSource getData() { return (BDataSource)get(data); }
  public void setData(BDataSource v) { set(data, v, null); }
  //## BEGIN DATA GENASSIGN ##
  public static final Property data = newProperty(0, new BDataSource(), null);
  //## END DATA GENASSIGN ##

  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v, null); }
  //## BEGIN ORD GENASSIGN ##
  public static final Property ord = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, BASE_ORD, null);
  //## END ORD GENASSIGN ##

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChartDataBinding.class);

  @Override
  public void started()
  {
    // Hides the inherited degradeBehavior slot before the first data push.
    setFlags(degradeBehavior, Flags.HIDDEN);
    updateData();
    resetOrd();
    super.started();
  }

  @Override
  public void changed(Property property, Context context)
  {
    // Every property change, not only a change to data, pushes the data to the widget again.
    updateData();
    // setOrd inside resetOrd triggers changed once more, but by then ord equals BASE_ORD, so
    // resetOrd does nothing and the recursion stops after one level.
    if( property.equals(ord) ) resetOrd();
    super.changed(property, context);
  }

  private void resetOrd()
  {
    if( !getOrd().equals(BASE_ORD) ) setOrd(BASE_ORD);
  }

  // Adds a random UUID as widgetId only for a design-time widget that has none. A widget without
  // an id outside design time only produces a message pointing to the migratePxFiles action; an
  // existing id is left alone.
  private void checksChartIdNullAndSetChartIdOrLogMsg(BString widgetId, BWebWidget widget) {
    if (widget.isDesignTime() && widgetId == null) {
      try {
        BString id = BString.make(String.valueOf(UUID.randomUUID()));
        widget.add("widgetId", id, 1073741824);
      } catch (Exception e) {
        EV.LOG.severe("Couldn't set the chartId " + e);
      }
    } else if (widgetId == null) {
      EvLog.message("Chart widget does not have an ID. Invoke migratePxFiles action on N4EM service to apply a fix.");
    }
  }

  private void updateData()
  {
    // Exact type equality is required, so the parent's type must be WebWidget itself for anything
    // to happen.
    if (getParent()!= null && getParent().getType().equals(BWebWidget.TYPE))
    {
      BWebWidget widget = (BWebWidget)getParent();

      // Only runs when no station is present in this VM, so a running station never rewrites the
      // flags or the widget data.
      if (Sys.getStation() == null)
      {
        Optional<TypeInfo> typeInfoFromJs = widget.getTypeInfoFromJs();

        if (typeInfoFromJs.isPresent())
        {
          TypeInfo typeInfo = typeInfoFromJs.get();

          // The six type checks are independent ifs. Each else clears its own flag, and later
          // matching branches also clear flags set earlier. For StackedBarChartWidget, stacked
          // ends true and the other five flags false. For a spec that matches none of them, all
          // six flags end false.
          if (typeInfo.getTypeSpec().equals(BTypeSpec.make("n4EnergyManager:StackedBarChartWidget")))
          {
            getData().setStacked(true);
            EV.LOG.fine("Including categories in data source for "+ typeInfo.getTypeSpec());
          } else getData().setStacked(false);
          if (typeInfo.getTypeSpec().equals(BTypeSpec.make("n4EnergyManager:HeatmapChartWidget"))) {
            getData().setHeatMap(true);
            getData().setStacked(false);
            EV.LOG.fine("Initialising for heatmap dialog" + typeInfo.getTypeSpec());
          } else getData().setHeatMap(false);
          if (typeInfo.getTypeSpec().equals(BTypeSpec.make("n4EnergyManager:AnomalyConsoleWidget"))) {
            getData().setAnomalyConsole(true);
            getData().setHeatMap(false);
            getData().setStacked(false);
            EV.LOG.fine("Initialising for anomalyConsole dialog" + typeInfo.getTypeSpec());
          } else getData().setAnomalyConsole(false);
          if (typeInfo.getTypeSpec().equals(BTypeSpec.make("n4EnergyManager:EstateViewWidget"))) {
            getData().setEstateView(true);
            getData().setAnomalyConsole(false);
            getData().setHeatMap(false);
            getData().setStacked(false);
            EV.LOG.fine("Initialising for EstateView dialog" + typeInfo.getTypeSpec());
          } else getData().setEstateView(false);
          if (typeInfo.getTypeSpec().equals(BTypeSpec.make("n4EnergyManager:LineChartWidget"))) {
            getData().setLineChart(true);
            getData().setHeatMap(false);
            getData().setStacked(false);
            getData().setEstateView(false);
            getData().setAnomalyConsole(false);
            EV.LOG.fine("Initialising for LineChart dialog" + typeInfo.getTypeSpec());
          } else getData().setLineChart(false);
          if (typeInfo.getTypeSpec().equals(BTypeSpec.make("n4EnergyManager:LeaderBoardChartWidget"))) {
            getData().setLeadeBoardChart(true);
            getData().setEstateView(false);
            getData().setAnomalyConsole(false);
            getData().setHeatMap(false);
            getData().setStacked(false);
            EV.LOG.fine("Initialising for EstateView dialog" + typeInfo.getTypeSpec());
          } else getData().setLeadeBoardChart(false);
        }
        // The widgetId is read before the check; a missing slot gives null, which is the case the
        // check handles.
        BString widgetId = (BString) widget.get("widgetId");
        checksChartIdNullAndSetChartIdOrLogMsg(widgetId, widget);
        final String slotName = "data";
        // Widgets without a data property are skipped; otherwise the data source's current string
        // replaces the slot's value on every call.
        if(widget.getProperty(slotName)!=null) {
          widget.set(slotName, BString.make(getData().getData()));
          EV.LOG.fine("Transfer data from binding to widget ");
          EV.LOG.fine(getData().getData());
        }

      }
    }
  }

}
