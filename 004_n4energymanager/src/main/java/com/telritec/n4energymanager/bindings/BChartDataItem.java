/*
 * Builds a Workbench row for one chart series from a JSON item. It holds editors for the name, the
 * aggregator ord (with a relativise button), a time-lock toggle, an optional category for stacked
 * charts, the time period, the date and the colour, plus a remove button. Every editor's
 * pluginModified is linked to valuesChanged, which marks the owning BDataSourceFe modified. The
 * period editor is also linked to update, which makes the date editable only for the custom
 * period. toJson reads the editors back into JSON using the keys the constructor read. NULL
 * supplies default values for a new row.
 */
package com.telritec.n4energymanager.bindings;

import com.telritec.n4energymanager.time.BTimePeriod;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.Utils;
import com.tridium.json.JSONObject;
import com.tridium.workbench.fieldeditors.BDateFE;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.fieldeditors.BOrdFE;
import com.tridium.workbench.fieldeditors.BStringFE;
import com.tridium.workbench.fieldeditors.gx.BColorFE;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

@NiagaraType
@NiagaraActions({
  @NiagaraAction(name = "update"),
  @NiagaraAction(name = "valuesChanged")
})
public class BChartDataItem extends BFlowPane implements DataItemEntry
{

  public void update() { invoke(update, null, null); }
  public static final Action update = newAction(0, null);
  public void valuesChanged() { invoke(valuesChanged, null, null); }
  public static final Action valuesChanged = newAction(0, null);
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChartDataItem.class);

  private BStringFE name = new BStringFE();
  private String id = "";
  private BColorFE color = new BColorFE();
  private BOrdFE ord = new BOrdFE();
  private BFrozenEnumFE enumFE = new BFrozenEnumFE();
  private BDateFE date = new BDateFE();
  private BStringFE category = new BStringFE();
  private BToggleButton timeLockButton = new BToggleButton();
  private BDataSourceFe dataSource;
  // Set from isStacked; it decides both the category cells in the constructor and the CATEGORY key
  // in toJson.
  private boolean isCategory;
  public BGridPane gp;
  public static final BImage RELATIVIZE_IMAGE = BImage.make(BIcon.std("relativize.png"));

  public static final String NAME = "name";
  public static final String ORD = "ord";
  public static final String MODE = "period";
  public static final String TIME = "time";
  public static final String COLOUR = "colour";
  public static final String CATEGORY = "category";
  public static final String LOCKED = "locked";
  public static final String ID = "id";

  // NAME, ORD, MODE and COLOUR are read with getString, and CATEGORY as well when stacked. TIME
  // and LOCKED may be missing or invalid, and defaults are used for them.
  public BChartDataItem(BDataSourceFe dataSource, JSONObject item, boolean isStacked, boolean hideColor) {
    isCategory = isStacked;
    this.dataSource = dataSource;
    gp = new BGridPane();
    // Ten cells in the base layout: name label, name, ord label, ord, relativise, lock, period,
    // date, colour, remove. Stacked rows add a category label and field, so 10 + 2 = 12. With
    // hideColor only nine cells are added, but the column count is not reduced.
    int cols = 10;
    if (isStacked) cols +=2;

    gp.setColumnCount(cols);
    gp.setColumnGap(6.0);

    try {
      if( Objects.nonNull(item.optString(ID)) ) {
        // An empty id becomes a random UUID, so each row created from NULL (id "") gets a distinct
        // id; exceptions are only logged.
        id = item.optString(ID).isEmpty() == true ? String.valueOf(UUID.randomUUID()) : item.getString(ID);
      }
    } catch (Exception e) {
      EV.LOG.severe(e.getMessage());
    }

    gp.add(null, new BLabel("Name "));
    name.loadValue(BString.make(item.getString(NAME)));
    attachValueChanged(name);
    gp.add(null, name);

    gp.add(null, new BLabel("Aggregator Ord "));
    ord.loadValue(BOrd.make(item.getString(ORD)));
    attachValueChanged(ord);
    gp.add(null, ord);
    Command relativiseCommand = new Command(this, "Relativise ord") {
        @Override
        public CommandArtifact doInvoke() throws Exception
        {
          BOrd activeOrd = BWbShell.getWbShell(BChartDataItem.this).getActiveOrd();
          // The editor text is committed before it is read, so an uncommitted edit is the ord that
          // gets relativised against the shell's active ord.
          ord.saveValue();
          BOrd currentOrd = (BOrd) ord.getCurrentValue();
          BOrd relOrd = Utils.relativiseOrd(activeOrd, currentOrd);

          try {
            // A null result from relativiseOrd leaves the current ord in place; if loading fails,
            // the previous ord is restored below.
            ord.loadValue(relOrd == null ? currentOrd : relOrd);
            ord.setModified();
          } catch (Exception e) {
            ord.loadValue(currentOrd);
            EV.LOG.severe(e.getMessage());
          }
          return null;
        }
      };

      BAbstractButton relativiseButton = BButton.make(relativiseCommand, false, true);
      relativiseButton.setImage(RELATIVIZE_IMAGE);
      gp.add(null, relativiseButton);

      timeLockButton.setImage(BImage.make(BIcon.std("lock.png")));
        // Toggling the lock only marks the data source modified; the selected state itself is read
        // in toJson.
        timeLockButton.setCommand(new ToggleCommand(BChartDataItem.this, "") {
            @Override
            public CommandArtifact doInvoke() throws Exception {
                dataSource.setModified();
                return null;
            }
        }, false, true);

      // The lock is on only when LOCKED is present and true; an item without the key starts
      // unlocked.
      timeLockButton.setSelected(item.has(LOCKED) && item.getBoolean(LOCKED));
      gp.add(null, timeLockButton);

      if (isStacked) {
        gp.add(null, new BLabel("Category"));
        category.loadValue(BString.make(item.getString(CATEGORY)));
        attachValueChanged(category);
        gp.add(null, category);
      }

    // Changing the period both re-runs doUpdate through update and marks the data source modified
    // through the link added next.
    this.linkTo(enumFE, BFrozenEnumFE.pluginModified, update);
    final BTimePeriod timePeriod = BTimePeriod.make(item.getString(MODE));
    enumFE.loadValue(timePeriod);
    attachValueChanged(enumFE);
    gp.add(null, enumFE);

    // Defaults to now, so a TIME value that BAbsTime.make cannot parse still leaves the date
    // editor with a value; the parse error is logged at FINEST.
    BAbsTime time = BAbsTime.now();
    try {
      time = BAbsTime.make(item.getString(TIME));
    } catch (IOException e) {
      EV.LOG.log(Level.FINEST, e.getMessage(), e);
    }
    date.loadValue(time);
    attachValueChanged(date);
    gp.add(null, date);

    color.loadValue(BColor.make(item.getString(COLOUR)));
    attachValueChanged(color);
    // The colour editor is loaded and linked even when hidden, so toJson still writes the colour
    // taken from the item.
    if(!hideColor) {
      gp.add("Color", color);
    }

    BButton remove = new BButton();
    remove.setCommand(new RemoveItem(this, ""), false, true);
    remove.setImage(BImage.make(BIcon.std("delete.png")));
    gp.add(null, remove);

    add(null, gp);
    try {
      // Runs once so the date editor's read-only state matches the period loaded from the item.
      doUpdate();
  } catch (Exception e) {
      EV.LOG.log(Level.FINEST, e.getMessage(), e);
    }
  }

  private void attachValueChanged(BWbFieldEditor src)
  {
    this.linkTo(src, BWbFieldEditor.pluginModified, valuesChanged);
  }

  public void doValuesChanged()
  {
    dataSource.setModified();
  }

  private static class RemoveItem extends Command
  {
    public RemoveItem(BChartDataItem owner, String label) {
      super(owner, label);
      this.owner = owner;
    }

    private final BChartDataItem owner;

    @Override
    public CommandArtifact doInvoke() throws Exception
    {
      owner.removeMe();
      return null;
    }
  }

  public void doUpdate() throws Exception
  {
    // For example, the custom period makes the date editable, and any other period makes it
    // read-only.
    final BTimePeriod modeEnum = (BTimePeriod) enumFE.saveValue();
    if (modeEnum.equals(BTimePeriod.custom)) {
      date.setReadonly(false);
    } else {
      date.setReadonly(true);
    }
  }

  private void removeMe()
  {
    getParentWidget().remove(this);
    dataSource.setModified();
  }

  @Override
  public JSONObject toJson() throws Exception {
    JSONObject object = new JSONObject();

    BString displayName = (BString) name.saveValue();
    BOrd bOrd = (BOrd) ord.saveValue();
    BTimePeriod modeEnum = (BTimePeriod) enumFE.saveValue();
    BAbsTime time = (BAbsTime) date.saveValue();
    BColor chosenColor = (BColor) color.saveValue();
    // Read straight from the toggle button, not from a field editor.
    Boolean locked = timeLockButton.getSelected();

    object.put(NAME, displayName.getString());
    object.put(ORD, bOrd.encodeToString());
    object.put(ID, id);
    object.put(MODE, modeEnum.encodeToString());
    object.put(TIME, time.encodeToString());
    object.put(COLOUR, chosenColor.encodeToString());
    object.put(LOCKED, locked);

    // Only stacked rows write CATEGORY, so non-stacked rows produce JSON without that key.
    if(isCategory){
      BString cat = (BString)category.saveValue();
      object.put(CATEGORY, cat.encodeToString());
    }

    return object;
  }

  // Changes the given item in place and returns that same object.
  public static JSONObject updateColour(JSONObject item, BColor color) {
    item.put(COLOUR, color.encodeToString());
    return item;
  }

  // Template item for new rows, with an empty name and id, the default ord and colour, the current
  // period, an empty category and the lock off.
  public static final JSONObject NULL = new JSONObject();

  static {
    NULL.put(NAME, "");
    NULL.put(ORD, BOrd.DEFAULT.encodeToString());
    try {
      // Encoding the period is guarded so a failure leaves MODE unset without stopping class
      // initialisation.
      NULL.put(MODE, BTimePeriod.currentPeriod.encodeToString());
    } catch (Exception e) {
      EV.LOG.log(Level.FINEST, e.getMessage(), e);
    }
    // TIME is captured once when the class loads, so every row built from this template starts
    // with that same instant.
    NULL.put(TIME, BAbsTime.now().encodeToString());
    NULL.put(COLOUR, BColor.DEFAULT.encodeToString());
    NULL.put(CATEGORY, "");
    NULL.put(LOCKED, false);
    NULL.put(ID, "");
  }
}
