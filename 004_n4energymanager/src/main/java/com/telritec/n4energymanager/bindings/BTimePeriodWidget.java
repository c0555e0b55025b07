package com.telritec.n4energymanager.bindings;

import com.telritec.n4energymanager.time.BTimePeriod;
import com.telritec.n4energymanager.util.EV;
import com.tridium.json.JSONObject;
import com.tridium.workbench.fieldeditors.BDateFE;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;

import java.io.IOException;
import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Menu for a time period plus a date, editable only for custom periods.
 */
@NiagaraType
@NiagaraActions(
  {
    @NiagaraAction(name = "update"),
    @NiagaraAction(name = "valuesChanged")
  }
)
public class BTimePeriodWidget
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
  public static final Type TYPE = Sys.loadType(BTimePeriodWidget.class);

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   //@formatter:off

   //region Fields
   private BFrozenEnumFE enumFE = new BFrozenEnumFE();
   private BDateFE date = new BDateFE();
   private final BDataSourceFe dataSource;

   //endregion

   //region Constants
   public static final String MODE = "period";
   // Keys must match BNeqlDataItem.MODE and TIME so both widgets read the same stored JSON.
   public static final String TIME = "time";
   //endregion

   public BTimePeriodWidget(BDataSourceFe dataSource, JSONObject item)
   {
      this.dataSource = dataSource;

      BGridPane gp = new BGridPane();

      // Two columns place the period menu and date side by side.
      int cols = 2;
      gp.setColumnCount(cols);
      gp.setColumnGap(6);

      // Period changes run doUpdate to toggle the date editor's read-only state.
      linkTo(enumFE, BFrozenEnumFE.pluginModified, update);

      BTimePeriod timePeriod = BTimePeriod.make(item.getString(MODE));
      enumFE.loadValue(timePeriod);
      attachValueChanged(enumFE);
      gp.add(null, enumFE);

      // Now is used when the stored time is unparsable. Only IOException is caught.
      BAbsTime time = BAbsTime.now();
      try
      {
         time = BAbsTime.make(item.getString(TIME));
      }
      catch (IOException e)
      {
         EV.LOG.log(Level.FINEST, e.getMessage(), e);
      }
      date.loadValue(time);
      attachValueChanged(date);
      gp.add(null, date);

      add(null, gp);

      // Called after loading so the date editor starts read-only unless the period is custom.
      // Failures are only logged.
      try
      {
         doUpdate();
      }
      catch (Exception e)
      {
         EV.LOG.log(Level.FINEST, e.getMessage(), e);
      }
   }

   private void attachValueChanged(BWbFieldEditor src)
   {
      linkTo(src, BWbFieldEditor.pluginModified, BTimePeriodWidget.valuesChanged);
   }

   public void doValuesChanged()
   {
      dataSource.setModified();
   }

   // The date is editable only for the custom period.
   public void doUpdate() throws Exception
   {
      BTimePeriod modeEnum = (BTimePeriod)enumFE.saveValue();
      if (modeEnum.equals(BTimePeriod.custom))
      {
         date.setReadonly(false);
      }
      else
      {
         date.setReadonly(true);
      }
   }

   // Marks the data source modified after detaching so the removal is saved.
   void removeMe()
   {
      getParentWidget().remove(this);
      dataSource.setModified();
   }

   // Writes only period and time, the keys the constructor reads.
   public JSONObject toJson() throws Exception
   {
      JSONObject object = new JSONObject();

      BTimePeriod modeEnum = (BTimePeriod) enumFE.saveValue();
      BAbsTime time = (BAbsTime)date.saveValue();

      object.put(MODE, modeEnum.encodeToString());
      object.put(TIME, time.encodeToString());

      return object;
   }

   // Default: current period, with a time fixed once when the class loads.
   public static final JSONObject NULL = new JSONObject();
   static
   {
      try
      {
         NULL.put(MODE, BTimePeriod.currentPeriod.encodeToString());
      }
      catch (Exception e)
      {
         EV.LOG.log(Level.FINEST, e.getMessage(), e);
      }
      NULL.put(TIME, BAbsTime.now().encodeToString());
   }

   public void dump() throws Exception
   {
      // toString(1) indents the logged JSON by one space per level.
      EV.LOG.fine((toJson()).toString(1));
   }
}
