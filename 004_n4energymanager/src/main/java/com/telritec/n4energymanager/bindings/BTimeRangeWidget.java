package com.telritec.n4energymanager.bindings;

import com.telritec.n4energymanager.util.EV;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.json.JSONObject;
import com.tridium.workbench.fieldeditors.BDynamicTimeRangeFE;

import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Editor for a dynamic time range, stored with its resolved start and end times.
 */
@NiagaraType
@NiagaraActions(
  {
    @NiagaraAction(name = "update"),
    @NiagaraAction(name = "valuesChanged")
  }
)
public class BTimeRangeWidget
   extends BFlowPane
{

//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  /* <editor-fold defaultstate="collapsed" desc="// Action slot "update"> */
  /**
   * Slot for the {@code update} action.
   * @see #update()
   */
  public static final Action update = newAction(0,null);

  /**
   * Invoke the {@code update} action.
   * @see #update
   */
  public void update() { invoke(update, null, null); }
  // </editor-fold>

  /* <editor-fold defaultstate="collapsed" desc="// Action slot "valuesChanged"> */
  /**
   * Slot for the {@code valuesChanged} action.
   * @see #valuesChanged()
   */
  public static final Action valuesChanged = newAction(0,null);

  /**
   * Invoke the {@code valuesChanged} action.
   * @see #valuesChanged
   */
  public void valuesChanged() { invoke(valuesChanged, null, null); }
  // </editor-fold>

  /* <editor-fold defaultstate="collapsed" desc="// Type"> */
  /**
   * The type for this object.
   * @see javax.baja.util.TypeFactory#registerType(String,Class)
   */
  @Override
  @SuppressWarnings("unused") //BTypeFactory registers this, so preserve
  public Type getType() { return TYPE; }

  /** The static type for this object. */
  @SuppressWarnings("unused") //BTypeFactory registers this, so preserve
  public static final Type TYPE = Sys.loadType(BTimeRangeWidget.class);

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   //@formatter:off

   //region Fields
   private BDynamicTimeRangeFE timeRange = new BDynamicTimeRangeFE();
   private final BDataSourceFe dataSource;
   //endregion

   //region Constants
   public static final String TIME_RANGE = "timeRange";
   // startTime and endTime hold epoch millis resolved at save time. timeRange keeps the dynamic
   // form.
   public static final String START_TIME = "startTime";
   public static final String END_TIME = "endTime";
   //endregion

   public BTimeRangeWidget(BDataSourceFe dataSource, JSONObject item)
   {
      this.dataSource = dataSource;

      BGridPane gp = new BGridPane();

      int cols = 2;
      gp.setColumnCount(cols);
      gp.setColumnGap(6);

      gp.add(null, new BLabel("Time range"));

      // Month-to-date is the fallback when the stored params cannot be parsed. Only
      // IllegalArgumentException is caught.
      BDynamicTimeRange dateRange = BDynamicTimeRange.MONTH_TO_DATE;
      try
      {
         dateRange = BDynamicTimeRange.fromOrdParams(item.getString(TIME_RANGE));
      }
      catch (IllegalArgumentException e)
      {
         EV.LOG.log(Level.FINEST, e.getMessage(), e);
      }
      timeRange.loadValue(dateRange);
      attachValueChanged(timeRange);
      gp.add(null, timeRange);

      add(null, gp);
   }

   private void attachValueChanged(BWbFieldEditor src)
   {
      linkTo(src, BWbFieldEditor.pluginModified, BTimeRangeWidget.valuesChanged);
   }

   public void doValuesChanged()
   {
      dataSource.setModified();
   }

   // Nothing here depends on another editor, so there is no state to refresh.
   public void doUpdate() throws Exception
   {
   }

   // Marks the data source modified after detaching so the removal is saved.
   void removeMe()
   {
     getParentWidget().remove(this);
     dataSource.setModified();
   }

   public JSONObject toJson() throws Exception
   {
      JSONObject object = new JSONObject();

      BDynamicTimeRange dateRange = (BDynamicTimeRange) timeRange.saveValue();
      // Both ends are resolved against one "now", so they agree even if the clock ticks between
      // the calls.
      BAbsTime now = BAbsTime.now();
      BAbsTime startTime = dateRange.getStartTime(now);
      BAbsTime endTime = dateRange.getEndTime(now);
      // Widens the range to whole days. A range ending on the 10th at 14:00 gets endTime
      // 23:59:59.999 on the 10th, and its start moves to 00:00:00.000 of its start day.
      startTime = BAbsTime.make(startTime, BTime.MIDNIGHT);
      endTime = BAbsTime.make(endTime, BTime.make(23,59,59,999));

      // The stored millis stay as resolved on the day of saving. Only TIME_RANGE stays dynamic.
      object.put(TIME_RANGE, dateRange.toOrdParams());
      object.put(START_TIME, startTime.getMillis());
      object.put(END_TIME, endTime.getMillis());

      return object;
   }

   // Default range, computed once when the class loads. If building it throws, NULL may be left
   // with some or all keys missing.
   public static final JSONObject NULL = new JSONObject();
   static
   {
      try
      {
         // End is today's midnight and start is 29 days before it. With end on the 30th at 00:00,
         // start is the 1st at 00:00.
         BAbsTime endTime = BAbsTime.make(BAbsTime.now(), BTime.MIDNIGHT);
         BAbsTime startTime = endTime.subtract(BRelTime.makeDays(29));
         BDynamicTimeRange dateRange = BDynamicTimeRange.make(startTime, endTime);
         NULL.put(TIME_RANGE, dateRange.toOrdParams());
         NULL.put(START_TIME, startTime.getMillis());
         NULL.put(END_TIME, endTime.getMillis());
      }
      catch (Exception e)
      {
         EV.LOG.log(Level.FINEST, e.getMessage(), e);
      }
   }

   public void dump() throws Exception
   {
      EV.LOG.fine(toJson().toString(1));
   }
}
