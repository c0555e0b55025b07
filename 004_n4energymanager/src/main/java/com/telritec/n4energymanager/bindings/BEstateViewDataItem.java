/*
 * Builds an editor panel for one estate-view chart setting as stacked grids: site and aggregator
 * query strings, X and Y axis options and labels, quadrant intersection points for day, week,
 * month and year, a quadrant name and four quadrant colours. The constructor loads every widget
 * from a JSON item, and NULL is a complete default item. Each editable widget is wired so that an
 * edit calls setModified on the owning BDataSourceFe. toJson reads the widgets back under the same
 * keys the constructor reads, so its output can be fed back into the constructor.
 */
package com.telritec.n4energymanager.bindings;

import com.tridium.json.JSONObject;
import com.tridium.workbench.fieldeditors.BFloatFE;
import com.tridium.workbench.fieldeditors.BStringFE;
import com.tridium.workbench.fieldeditors.gx.BColorFE;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Registered as a Niagara type with two no-argument actions; invoking an action runs the matching
 * do-method, which is how field-editor edits reach doValuesChanged.
 */
@NiagaraType
@NiagaraActions(
  {
    @NiagaraAction(name = "update"),
    @NiagaraAction(name = "valuesChanged")
  }
)
public class BEstateViewDataItem extends BFlowPane  implements DataItemEntry{
  // Runs doUpdate through the action, and doUpdate does nothing.
  public void update() {invoke(update, null, null);}

  public void valuesChanged() {invoke(valuesChanged, null, null);}

// The data source is kept only for change notification. The item must hold every key read with
// getString (queries, axis labels, the eight intersection values, quadrant name and four colours),
// and NULL supplies all of them; the four boolean keys may be missing.
public BEstateViewDataItem(BDataSourceFe dataSource, JSONObject item){
  this.dataSource = dataSource;
  BGridPane gp = new BGridPane();

  // A single column stacks the four sections vertically in call order: queries, axis options,
  // intersections, quadrant properties.
  int cols = 1;
  gp.setColumnCount(cols);
  gp.setRowGap(20);
 

  gp.add(null, queryGrid(item));
  gp.add(null, normalisersAndLabelsGrid(item));
  gp.add(null, intersectionsGrid(item));
  gp.add(null, subpaneQuadarantProperties(item));
  add(null,gp);
}

public BGridPane queryGrid(JSONObject item) {
  // Three columns give each row a caption, a fixed hint text and the editor; the site row and the
  // aggregator row each fill one line.
  BGridPane gp = new BGridPane(3);
  gp.add(null,new BLabel("Site Query :  "));

  gp.add(null,new BLabel("station:|slot:|"));
  
 
  site.setPreferredSize(10.0, 10.0);
  // The fieldWidth facet of 90 widens the text editor; the query is stored and saved as plain
  // text.
  site.loadValue(BString.make(item.getString(SITE_TAG)), BFacets.make(BFacets.make("fieldWidth", 90)));
  attachValueChanged(site);
  gp.add(null,site);

  gp.add(null,new BLabel("Aggregator Query :  "));
  gp.add(null,new BLabel("station:|slot:|"));
  agg.loadValue(BString.make(item.getString(AGG_TAG)), BFacets.make(BFacets.make("fieldWidth", 90)));
  attachValueChanged(agg);
  gp.add(null,agg);
  return gp;
}

public BGridPane normalisersAndLabelsGrid(JSONObject item){
  BGridPane gp = new BGridPane(2);
  gp.setColumnGap(20);

  BGridPane xGrid = new BGridPane(1);
  xGrid.add(null,new BLabel("What kind of data do you want to show on the X axis?"));
  BGridPane yGrid = new BGridPane(1);
  yGrid.add(null,new BLabel("What kind of data do you want to show on the Y axis?"));
  

  // Each checkbox gets a command that marks the data source modified when the box is toggled.
  attachValueChanged(costX);attachValueChanged(costY);
  attachValueChanged(areaX);attachValueChanged(areaY);

  // A missing key leaves the box unchecked, so an item without "costX" loads with Cost on X
  // cleared instead of failing.
  costX.setSelected(item.has(COST_X) && item.getBoolean(COST_X));
  costY.setSelected(item.has(COST_Y) && item.getBoolean(COST_Y));
  areaX.setSelected(item.has(AREA_X) && item.getBoolean(AREA_X));
  areaY.setSelected(item.has(AREA_Y) && item.getBoolean(AREA_Y));

  // The raw-value boxes are created checked and stay disabled, so they cannot be changed, and
  // toJson never writes them.
  outX.setEnabled(false);
  outY.setEnabled(false);

  xGrid.add(null,outX);
  yGrid.add(null,outY);
  xGrid.add(null,costX);
  yGrid.add(null,costY);
  xGrid.add(null,areaX);
  yGrid.add(null,areaY);


  BGridPane xLabelGrid = new BGridPane(2);
  BGridPane yLabelGrid = new BGridPane(2);
  xLabelGrid.add(null,new BLabel("X-axis Label"));
  xLabel.loadValue(BString.make(item.getString(X_LABEL)));
  attachValueChanged(xLabel);
  xLabelGrid.add(null,xLabel);

  yLabelGrid.add(null,new BLabel("Y-axis Label"));
  yLabel.loadValue(BString.make(item.getString(Y_LABEL)));
  attachValueChanged(yLabel);
  yLabelGrid.add(null,yLabel);

  xGrid.add(null,xLabelGrid);
  yGrid.add(null,yLabelGrid);

 


  // Two columns put the X options beside the Y options, each above its own label editor.
  gp.add(null,xGrid);
  gp.add(null,yGrid);
  
 

  return gp;
}

public BGridPane intersectionsGrid(JSONObject item){
  BGridPane gp = new BGridPane(1);

  
 
  BGridPane subPane = new BGridPane();
  subPane.setColumnGap(80);

  BGridPane subPane1 = new BGridPane(1);
  subPane1.setRowGap(10);
  subPane1.add(null,new BLabel("To overlay 4 Quadrants on the plot, first enter their intersection point for each time scale"));
  // Each call loads and wires one X/Y pair of float editors for that time scale, under the
  // matching pair of keys.
  subPane1.add(null,createIntersectionGridWithLabel("Day     ",item, dayX, DAY_X, dayY, DAY_Y));
  subPane1.add(null,createIntersectionGridWithLabel("Week   ",item, weekX, WEEK_X, weekY, WEEK_Y));
  subPane1.add(null,createIntersectionGridWithLabel("Month ",item, monthX, MONTH_X, monthY, MONTH_Y));
  subPane1.add(null,createIntersectionGridWithLabel("Year    ",item, yearX, YEAR_X, yearY, YEAR_Y));

  BGridPane subPane2 = new BGridPane(1);

  subPane2.add(null,new BLabel(BImage.make("module://n4EnergyManager/res/intersection.png")));

  subPane.add(null,subPane1);
  subPane.add(null,subPane2);

  gp.add(null,subPane);

 

  
  return gp;
}

public BGridPane createDWMYIntersectionGrid(JSONObject item, BFloatFE xField, String xKey, BFloatFE yField, String yKey){
  // Four columns place the X caption, X editor, Y caption and Y editor on one row. Values are
  // stored as strings and parsed by BFloat.make; NULL's "0", for example, loads as 0.0.
  BGridPane gp = new BGridPane(4);
  gp.setRowGap(10);

  gp.add(null, new BLabel("X intersection"));
  xField.loadValue(BFloat.make(item.getString(xKey)));
  attachValueChanged(xField);
  gp.add(null, xField);
  
  gp.add(null, new BLabel("Y intersection"));
  yField.loadValue(BFloat.make(item.getString(yKey)));
  attachValueChanged(yField);
  gp.add(null, yField);
  return gp;
}

public BGridPane createIntersectionGridWithLabel(String label, JSONObject item, BFloatFE xField, String xKey, BFloatFE yField, String yKey){
  // Two columns put the bold scale name to the left of its X/Y intersection row.
  BGridPane gp = new BGridPane(2);
  gp.setRowGap(30);
  gp.add(null,new BLabel(label,BFont.make("sans-serif",11.5d,BFont.BOLD)));
  gp.add(null,createDWMYIntersectionGrid(item,xField,xKey,yField,yKey));
  return gp;
}

public BGridPane subpaneQuadarantProperties(JSONObject item){

  BGridPane gp = new BGridPane(1);
  gp.setRowGap(10);

  gp.add(null,subpaneQuadarantNames(item));
  gp.add(null,subpaneQuadColors(item));

  return gp;
}

public BGridPane subpaneQuadarantNames(JSONObject item){
  BGridPane gp = new BGridPane(2);
  gp.add(null, new BLabel("Enter name for the quadrants"));

  // Only this key supplies the quadrant name; NULL holds "Zone" for it.
  customQuadarantLabel.loadValue(BString.make(item.getString(CUSTOM_QUADARANT_LABEL)), BFacets.make(BFacets.make("fieldWidth", 10)));

  attachValueChanged(customQuadarantLabel);
  gp.add(null,customQuadarantLabel);

  return gp;
}

public BGridPane subpaneQuadColors(JSONObject item){
  BGridPane gp = new BGridPane(1);
  gp.add(null, new BLabel("Select Colours for the Quadrants (We recommend 15% transparency to ensure your data is visible) "));

  // Four columns fit two label-and-editor pairs per row, so quadrants 1 and 2 share the first row
  // and 3 and 4 the second.
  BGridPane subPane = new BGridPane(4);
  subPane.setRowGap(20);
  subPane.setColumnGap(20);

  subPane.add(null, new BLabel("1",BFont.make("sans-serif",11.5d,BFont.BOLD)));
  // The stored text is parsed by BColor.make, and toJson writes encodeToString, so a saved colour
  // loads back unchanged.
  colorQuad1.loadValue(BColor.make(item.getString(COLOUR_QUAD1)));
  attachValueChanged(colorQuad1);
  subPane.add(null,colorQuad1);

  subPane.add(null, new BLabel("2",BFont.make("sans-serif",11.5d,BFont.BOLD)));
  colorQuad2.loadValue(BColor.make(item.getString(COLOUR_QUAD2)));
  attachValueChanged(colorQuad2);
  subPane.add(null,colorQuad2);

  subPane.add(null, new BLabel("3",BFont.make("sans-serif",11.5d,BFont.BOLD)));
  colorQuad3.loadValue(BColor.make(item.getString(COLOUR_QUAD3)));
  attachValueChanged(colorQuad3);
  subPane.add(null,colorQuad3);

  subPane.add(null, new BLabel("4",BFont.make("sans-serif",11.5d,BFont.BOLD)));
  colorQuad4.loadValue(BColor.make(item.getString(COLOUR_QUAD4)));
  attachValueChanged(colorQuad4);
  subPane.add(null,colorQuad4);
  
  gp.add(null,subPane);

  return gp;

}



  // Handler for the update action; it has no body.
  public void doUpdate(){
  }

  private void attachValueChanged(BCheckBox ch){
    // The checkbox's command is replaced by a ToggleCommand whose doInvoke only calls setModified,
    // so each selection change marks the data source dirty.
    ch.setCommand(new ToggleCommand(this,""){
    @Override
    public CommandArtifact doInvoke() throws Exception {
      dataSource.setModified();
      return null;
    }
    },false,false);
  }

 

  private void attachValueChanged(BWbFieldEditor src){
    // Links the editor's pluginModified topic to the valuesChanged action, so each edit ends in
    // doValuesChanged.
    linkTo(src, BWbFieldEditor.pluginModified,   valuesChanged);
  }

  public void doValuesChanged(){
  
   // Marks the owning data source modified.
   dataSource.setModified();
  }

  // Command that removes its owner row when invoked, through removeMe.
  private static class RemoveItem extends Command {
    private final BEstateViewDataItem owner;
    public RemoveItem(BEstateViewDataItem owner, String label) {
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
    // Text fields are written with toString of their saved BString values, under the same keys the
    // constructor reads.
    JSONObject object = new JSONObject();
    object.put(AGG_TAG,agg.saveValue().toString());
    object.put(SITE_TAG,site.saveValue().toString());
    object.put(X_LABEL,xLabel.saveValue().toString());
    object.put(Y_LABEL,yLabel.saveValue().toString());
    object.put(CUSTOM_QUADARANT_LABEL,customQuadarantLabel.saveValue().toString());
    // An empty quadrant name is replaced, so saving a blank name writes "Zone", the same value
    // NULL holds.
    if("".equals(customQuadarantLabel.saveValue().toString())){
      object.put(CUSTOM_QUADARANT_LABEL,"Zone");
    }
    // Intersection values are written as strings, such as "0.0", which BFloat.make parses back on
    // load.
    object.put(DAY_X, dayX.saveValue().toString());
    object.put(DAY_Y, dayY.saveValue().toString());
    object.put(WEEK_X, weekX.saveValue().toString());
    object.put(WEEK_Y, weekY.saveValue().toString());
    object.put(MONTH_X, monthX.saveValue().toString());
    object.put(MONTH_Y, monthY.saveValue().toString());
    object.put(YEAR_X, yearX.saveValue().toString());
    object.put(YEAR_Y, yearY.saveValue().toString());

    Boolean costXSelected = costX.getSelected(); 
    Boolean costYSelected = costY.getSelected();
    Boolean areaXSelected = areaX.getSelected(); 
    Boolean areaYSelected = areaY.getSelected();

    // The casts rely on each colour editor saving a BColor.
    BColor chosenColor1 = (BColor) colorQuad1.saveValue();
    BColor chosenColor2 = (BColor) colorQuad2.saveValue();
    BColor chosenColor3 = (BColor) colorQuad3.saveValue();
    BColor chosenColor4 = (BColor) colorQuad4.saveValue();

    object.put(COLOUR_QUAD1, chosenColor1.encodeToString());
    object.put(COLOUR_QUAD2, chosenColor2.encodeToString());
    object.put(COLOUR_QUAD3, chosenColor3.encodeToString());
    object.put(COLOUR_QUAD4, chosenColor4.encodeToString());
    
    // Checkbox states are stored as JSON booleans, which the constructor reads with getBoolean.
    object.put(COST_X,costXSelected);
    object.put(COST_Y,costYSelected);
    object.put(AREA_X,areaXSelected);
    object.put(AREA_Y,areaYSelected);    
    return object;
  }

  
  public static final Action update = newAction(0, null);
  public static final Action valuesChanged = newAction(0, null);
  public static final Type TYPE = Sys.loadType(BEstateViewDataItem.class);  
  private BStringFE site = new BStringFE();
  private BStringFE agg = new BStringFE();
  private BStringFE xLabel = new BStringFE();
  private BStringFE yLabel = new BStringFE();

  private BColorFE colorQuad1 = new BColorFE();
  private BColorFE colorQuad2 = new BColorFE();
  private BColorFE colorQuad3 = new BColorFE();
  private BColorFE colorQuad4 = new BColorFE();

  private BFloatFE dayX = new BFloatFE();
  private BFloatFE dayY = new BFloatFE();

  private BFloatFE monthX = new BFloatFE();
  private BFloatFE monthY = new BFloatFE();

  private BFloatFE weekX = new BFloatFE();
  private BFloatFE weekY = new BFloatFE();

  private BFloatFE yearX = new BFloatFE();
  private BFloatFE yearY = new BFloatFE();

  private BCheckBox outX = new BCheckBox("Raw Aggregator Values",true);
  private BCheckBox outY = new BCheckBox("Raw Aggregator Values",true);
  
  private BCheckBox costX = new BCheckBox("Cost (Normalised by Aggregator’s Tariff)");
  private BCheckBox costY = new BCheckBox("Cost (Normalised by Aggregator’s Tariff)");

  private BCheckBox areaX = new BCheckBox("Area (Configured in the Site)");
  private BCheckBox areaY = new BCheckBox("Area (Configured in the Site)");

  private BStringFE customQuadarantLabel = new BStringFE();

  private String id = "";
  private BDataSourceFe dataSource;
  private boolean isCategory = false;  

  public static final String SITE_TAG = "siteTag";
  public static final String AGG_TAG = "aggTag";
  public static final String X_LABEL = "xLabel";
  public static final String CUSTOM_QUADARANT_LABEL = "customQuadLabel";
  public static final String Y_LABEL = "yLabel";
  public static final String DAY_X = "dayX";
  public static final String WEEK_X = "weekX";
  public static final String MONTH_X = "monthX";
  public static final String YEAR_X = "yearX";
  public static final String DAY_Y = "dayY";
  public static final String WEEK_Y = "weekY";
  public static final String MONTH_Y = "monthY";
  public static final String YEAR_Y = "yearY";
  public static final String COST_X = "costX";
  public static final String COST_Y = "costY";
  public static final String AREA_X = "areaX";
  public static final String AREA_Y = "areaY";
  public static final String COLOUR_QUAD1 = "colourQuad1";
  public static final String COLOUR_QUAD2 = "colourQuad2";
  public static final String COLOUR_QUAD3 = "colourQuad3";
  public static final String COLOUR_QUAD4 = "colourQuad4";

  // Default item holding every key the constructor reads, with empty queries and labels, zero
  // intersections, unchecked options and the quadrant name "Zone".
  public static final JSONObject NULL = new JSONObject();

  @Override
  public Type getType() { return TYPE; }
  
  static {
    NULL.put(SITE_TAG, "");
    NULL.put(AGG_TAG, "");
    NULL.put(X_LABEL, "");
    NULL.put(Y_LABEL, "");

    NULL.put(DAY_X, "0");
    NULL.put(DAY_Y, "0");

    NULL.put(WEEK_X, "0");
    NULL.put(WEEK_Y, "0");

    NULL.put(MONTH_X, "0");
    NULL.put(MONTH_Y, "0");

    NULL.put(YEAR_X, "0");
    NULL.put(YEAR_Y, "0");

    NULL.put(COST_X, false);
    NULL.put(COST_Y, false);
    NULL.put(AREA_X, false);
    NULL.put(AREA_Y, false);

    NULL.put(CUSTOM_QUADARANT_LABEL, "Zone");

    // All four quadrants start with the same colour string.
    NULL.put(COLOUR_QUAD1, "#26000000");
    NULL.put(COLOUR_QUAD2, "#26000000");
    NULL.put(COLOUR_QUAD3, "#26000000");
    NULL.put(COLOUR_QUAD4, "#26000000");
  }
}
