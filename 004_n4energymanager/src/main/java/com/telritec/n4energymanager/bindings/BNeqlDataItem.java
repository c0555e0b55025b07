package com.telritec.n4energymanager.bindings;

import com.telritec.n4energymanager.time.BTimePeriod;
import com.telritec.n4energymanager.util.EV;
import com.tridium.json.JSONObject;
import com.tridium.workbench.fieldeditors.BDateFE;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.fieldeditors.BIntegerFE;
import com.tridium.workbench.fieldeditors.BStringFE;

import java.io.IOException;
import java.util.logging.Level;

import javax.baja.gx.BImage;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Binding to the neql expression string + menus for periods and dates.
 */
@NiagaraType
@NiagaraActions(
   {
      // update re-evaluates the date editor's read-only state when the period changes;
      // valuesChanged marks the data source modified on any edit.
      @NiagaraAction(name = "update"),
      @NiagaraAction(name = "valuesChanged")
   }
)
public class BNeqlDataItem
   extends BFlowPane
   implements DataItemEntry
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
   public static final Type TYPE = Sys.loadType(BNeqlDataItem.class);

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   //@formatter:off
   
   //region Fields
   private BStringFE neqlOrd = new BStringFE();
   private BIntegerFE pageSize = new BIntegerFE();
   private BFrozenEnumFE enumFE = new BFrozenEnumFE();
   private BDateFE date = new BDateFE();
   private BToggleButton timeLockButton = new BToggleButton();
   BDataSourceFe dataSource;
   //endregion

   //region Constants
   public static final String NEQL = "neql";
   // The key is "period", not "mode". It must match stored JSON and BTimePeriodWidget.MODE.
   public static final String MODE = "period";
   public static final String TIME = "time";
   public static final String LOCKED = "locked";
   //endregion
   
   /**
    * Constructor
    * @param dataSource Datasource
    * @param item JSONObject
    */
   public BNeqlDataItem(BDataSourceFe dataSource, JSONObject item)
   {
      // NULL below holds every key read here except locked, which is optional, so it can seed a
      // new entry.
      this.dataSource = dataSource;

      BGridPane gp = new BGridPane();
      gp.setColumnCount(1);

      BGridPane neqlGrid = new BGridPane();
      neqlGrid.setColumnCount(6);
      neqlGrid.setColumnGap(6);

      neqlGrid.add(null, new BLabel("Enter Neql "));
      neqlOrd.loadValue(BString.make(item.getString(NEQL)), BFacets.make(BFacets.make("fieldWidth", 90)));
      attachValueChanged(neqlOrd);
      neqlGrid.add(null, neqlOrd);

      // Period changes must also run doUpdate, so the date editor locks or unlocks with the chosen
      // period.
      linkTo(enumFE, BFrozenEnumFE.pluginModified, update);

      BTimePeriod timePeriod = BTimePeriod.make(item.getString(MODE));
      enumFE.loadValue(timePeriod);
      attachValueChanged(enumFE);
      neqlGrid.add(null, enumFE);

      // Now is the fallback when the stored time cannot be parsed. Only IOException is caught
      // here.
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
      neqlGrid.add(null, date);

      timeLockButton.setImage(BImage.make(BIcon.std("lock.png")));
      // Toggling the lock only marks the data source modified. The selected state is read back in
      // toJson.
      timeLockButton.setCommand(new ToggleCommand(this, "") {
         @Override public CommandArtifact doInvoke() throws Exception
         {
            dataSource.setModified();
            return null;
         }
      }, false, true);
      // A missing locked key reads as unlocked. The has check keeps getBoolean from being called
      // on an absent key.
      timeLockButton.setSelected(item.has(LOCKED) && item.getBoolean(LOCKED));
      neqlGrid.add(null, timeLockButton);

      // Runs once after loading so the date's read-only state matches the loaded period. A failure
      // is only logged at FINEST and leaves the date editor as it was.
      try
      {
         doUpdate();
      }
      catch (Exception e)
      {
         EV.LOG.log(Level.FINEST, e.getMessage(), e);
      }

      gp.add(null, neqlGrid);

      add(null, gp);
   }

   private void attachValueChanged(BWbFieldEditor src)
   {
      linkTo(src, BWbFieldEditor.pluginModified, BNeqlDataItem.valuesChanged);
   }

   public void doValuesChanged()
   {
      dataSource.setModified();
   }

   // The date is editable only for the custom period. Every other period leaves it read-only.
   public void doUpdate() throws Exception
   {
      BTimePeriod modeEnum = (BTimePeriod) enumFE.saveValue();
      if (modeEnum.equals(BTimePeriod.custom))
      {
         date.setReadonly(false);
      }
      else
      {
         date.setReadonly(true);
      }
   }


   /**
    * Get this widget as a JSON object.
    * @return JSONObject data
    * @throws Exception Something didn't make sense
    */
   @Override
   public JSONObject toJson() throws Exception
   {
      // Writes the same four keys the constructor reads, so the result can be passed back in to
      // rebuild the entry.
      JSONObject object = new JSONObject();

      BString neql = (BString)neqlOrd.saveValue();
      BTimePeriod modeEnum = (BTimePeriod) enumFE.saveValue();
      BAbsTime time = (BAbsTime) date.saveValue();
      Boolean locked = timeLockButton.getSelected();

      object.put(NEQL, neql.getString());
      object.put(MODE, modeEnum.encodeToString());
      object.put(TIME, time.encodeToString());
      object.put(LOCKED, locked);

      return object;
   }

   // Default entry: current period, empty expression, unlocked. Its time is captured once when the
   // class loads, not each time NULL is used.
   public static final JSONObject NULL = new JSONObject();
   static
   {
      try
      {
         // encodeToString declares a checked exception. If it fails, MODE is left out of NULL.
         NULL.put(MODE, BTimePeriod.currentPeriod.encodeToString());
      }
      catch (Exception e)
      {
         EV.LOG.log(Level.FINEST, e.getMessage(), e);
      }
      NULL.put(TIME, BAbsTime.now().encodeToString());
      NULL.put(NEQL, "");
      NULL.put(LOCKED, false);
   }
}
