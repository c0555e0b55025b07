/*
 * Builds one editor row for a heat-map data item: a name, an aggregator ord with a button that
 * rewrites it relative to the active ord, a colour and a delete button, all in one grid. The
 * constructor loads the widgets from a JSON item and keeps an id for it. Edits to the field
 * editors reach the owning BDataSourceFe through the valuesChanged action. toJson writes the
 * current values back under the same keys.
 */
package com.telritec.n4energymanager.bindings;

import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.Utils;
import com.tridium.json.JSONObject;
import com.tridium.workbench.fieldeditors.BOrdFE;
import com.tridium.workbench.fieldeditors.BStringFE;
import com.tridium.workbench.fieldeditors.gx.BColorFE;

import java.util.Objects;
import java.util.UUID;

import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

@NiagaraType
@NiagaraActions(
  {
    @NiagaraAction(name = "update"),
    @NiagaraAction(name = "valuesChanged")
  }
)
public class BHeatMapDataItem extends BFlowPane implements DataItemEntry
{
  public void update() {invoke(update, null, null);}

  public BHeatMapDataItem(BDataSourceFe dataSource, JSONObject item)
  {
    this.dataSource = dataSource;
    BGridPane gp = new BGridPane();

    // Seven columns hold the name caption and editor, the ord caption and editor, the relativise
    // button, the colour editor and the delete button.
    int cols = 7;
    if(this.isCategory){
      cols += 2;
    }
    gp.setColumnCount(cols);
    gp.setColumnGap(6);

    try{
      // An empty or missing id gets a fresh random UUID, and a stored id is kept, so the item
      // keeps the same identity after a save and reload; any error is logged, and the id stays
      // empty.
      if(Objects.nonNull(item.optString(ID))){
      id = item.optString(ID).isEmpty() ? String.valueOf(UUID.randomUUID()) : item.getString(ID);
    }
    }catch(Exception e){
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

    // The command rewrites the ord relative to the ord active in the workbench shell that holds
    // this row.
    Command relativiseCommand = new Command(this,"Relativise ord"){
      @Override
      public CommandArtifact doInvoke() throws Exception {
        BOrd activeOrd = BWbShell.getWbShell(BHeatMapDataItem.this).getActiveOrd();
        // Saving first commits the text typed in the editor, so getCurrentValue returns what the
        // user sees.
        ord.saveValue();
        BOrd currentOrd = ((BOrd)ord.getCurrentValue());
        BOrd relOrd = Utils.relativiseOrd(activeOrd, currentOrd);    
        try {
          // When no relative ord is returned, the current ord is reloaded unchanged.
          ord.loadValue( relOrd == null ? currentOrd : relOrd );
          ord.setModified();
        }
        catch (Exception x){
          // If loading fails, the editor is restored to the ord it had before.
          ord.loadValue(currentOrd);
          EV.LOG.severe(x.getMessage());
        }
        return null;
      }  
    };

    BAbstractButton relativiseButton = BButton.make(relativiseCommand, false, true);
    relativiseButton.setImage(BChartDataItem.RELATIVIZE_IMAGE);
    gp.add(null, relativiseButton);

    color.loadValue(BColor.make(item.getString(COLOUR)));
    attachValueChanged(color);
    gp.add(null, color);
    BButton remove;
    gp.add(null, remove=new BButton());
    // The delete button runs RemoveItem, which takes this row out of its parent and marks the data
    // source modified.
    remove.setCommand(new RemoveItem(this, ""), false, true);
    remove.setImage(BImage.make(BIcon.std("delete.png"))); 

    add(null, gp);
   
  }

  private void attachValueChanged(BWbFieldEditor src)
  {
    linkTo(src, BWbFieldEditor.pluginModified,   valuesChanged);
  }

  public void valuesChanged() {invoke(valuesChanged, null, null);}
  public void doValuesChanged()
  {
    // Marks the owning data source modified after any linked field-editor edit.
    dataSource.setModified();
  }

  public void doUpdate()
  {
  }

  private static class RemoveItem extends Command {
    private final BHeatMapDataItem owner;
    public RemoveItem(BHeatMapDataItem owner, String label) {
      super(owner, label);
      this.owner = owner;
    }
  
    @Override
    public CommandArtifact doInvoke() throws Exception {
      owner.removeMe();
      return null;
    }  
  }

  private void removeMe() {
    (getParentWidget()).remove(this);
    dataSource.setModified();
  }

  @Override
  public JSONObject toJson() throws Exception {
    // The casts rely on each editor saving its own value type; the ord and colour are written in
    // encoded form, which the constructor parses back with BOrd.make and BColor.make.
    JSONObject object = new JSONObject();
    BString displayName = (BString)name.saveValue();
    BOrd bOrd = (BOrd)ord.saveValue();
    BColor chosenColor = (BColor)color.saveValue();

    object.put(NAME, displayName.getString());
    object.put(ORD, bOrd.encodeToString());
    object.put(ID, id);
    object.put(COLOUR, chosenColor.encodeToString());
    return object;
  }

  // Writes the colour into the given item and returns the same object.
  public static JSONObject updateColour(JSONObject item, BColor color){
    item.put(COLOUR, color.encodeToString());
    return item;
  } 

  public static final Action update = newAction(0, null);
  public static final Action valuesChanged = newAction(0,null);
  public static final Type TYPE = Sys.loadType(BHeatMapDataItem.class);  
  private BStringFE name = new BStringFE();
  private BColorFE color = new BColorFE();
  private BOrdFE ord = new BOrdFE();
  private String id = "";
  private BDataSourceFe dataSource;
  private boolean isCategory = false;  
  
  @Override
  public Type getType() { return TYPE; }
  public static final String NAME = "name";
  public static final String ORD = "ord";
  public static final String MODE = "period";
  public static final String TIME = "time";
  public static final String COLOUR = "colour";
  public static final String CATEGORY = "category";
  public static final String ID = "id";

  // Default item with an empty name, the default ord, the default colour and an empty id, so the
  // constructor assigns a new UUID.
  public static final JSONObject NULL = new JSONObject();
  
  static {
    NULL.put(NAME, "");
    NULL.put(ORD, BOrd.DEFAULT.encodeToString());
    NULL.put(COLOUR, BColor.DEFAULT.encodeToString());
    NULL.put(ID, "");
  }

  public void dump() throws Exception {
    // Logs the current JSON with an indent of 1 at fine level.
    EV.LOG.fine(this.toJson().toString(1));
  }
}
