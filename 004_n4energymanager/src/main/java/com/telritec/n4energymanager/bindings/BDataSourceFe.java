/*
 * Provides the Workbench editor for a DataSource component: it parses the component's JSON data
 * into a header and a vertical list of editable binding rows, and writes the rows back as JSON on
 * save. doLoadValue must run first, because it stores the component, builds the grid and, through
 * getHeader, creates the header widgets the flags call for; computePreferredSize, insertNewBinding
 * and doSaveValue all read that state. For rows, the flags are tested in a fixed order (heat map,
 * anomaly console, estate view, leader board, else plain chart), so the first true flag decides.
 * New rows take colours from a per-editor counter.
 */
package com.telritec.n4energymanager.bindings;

import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EnergyVisionColors;
import com.telritec.n4energymanager.util.Utils;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.workbench.web.browser.BWebWidget;

import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Registered as the preferred agent for DataSource values, for users with read and write
 * permission.
 */
@NiagaraType(agent = @AgentOn(
        types = {"n4EnergyManager:DataSource"},
        requiredPermissions = "rw",
        defaultAgent = AgentOn.Preference.PREFERRED
))
public class BDataSourceFe extends BWbFieldEditor {
    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDataSourceFe.class);

    ////////////////////////////////////////////////////////////////
    // Editor
    ////////////////////////////////////////////////////////////////
    private BGridPane gridPane;
    private BDataSource dataSource;

    // Assumes the edited component sits two levels below a BWebWidget; any other placement makes
    // the cast throw ClassCastException, and a call before a value is loaded fails on the null
    // field.
    public BWebWidget getWidget() {
        return (BWebWidget) dataSource.getParent().getParent();
    }

    // Estate views get a fixed 825 by 500 size; every other view takes the content's own preferred
    // width, with the height fixed at 250 however many rows there are.
    @Override
    public void computePreferredSize() {
        BWidget c = getContent();
        int initialPopupHeight = 250;
        // The content computes its size first so that getPreferredWidth returns a current value.
        c.computePreferredSize();
        if (dataSource.isEstateView())
        {
            double height = 500;
            double width = 825;
            setPreferredSize(width, height);
        }
        else
        {
            setPreferredSize(c.getPreferredWidth(), initialPopupHeight);
        }
    }


    @Override
    protected void doLoadValue(BObject value, Context cx) throws Exception {
        dataSource = (BDataSource) value;
        dataSource.lease(2);

        // Log the data we are loading
        String data = dataSource.getData();
        EV.LOG.fine("Loading data " + dataSource.getData());
        // Throws if data is not valid JSON, so loading stops there; the default "{}" parses to an
        // empty object.
        JSONObject object = new JSONObject(data);

        BEdgePane edgePane = new BEdgePane();
        edgePane.setTop(getHeader(object));

        // This is where we will put the data items
        gridPane = new BGridPane();
        gridPane.setRowAlign(BValign.top);
        gridPane.setValign(BValign.top);
        gridPane.setColumnCount(1);

        // Populate the bindings
        if (object.has(STATIC_BINDINGS)) {
            JSONObject staticBindings = object.getJSONObject(STATIC_BINDINGS);

            if (staticBindings.has(BINDINGS_DATA_ARRAY)) {
                JSONArray items = staticBindings.getJSONArray(BINDINGS_DATA_ARRAY);
                for (int i = 0; i < items.length(); i++) {
                    // Each row type is built from this editor and one JSON object;
                    // insertNewBinding uses the same flag order, so added rows match loaded ones.
                    if(dataSource.isHeatMap()){
                        gridPane.add(null, new BHeatMapDataItem(this, items.getJSONObject(i)));
                    }
                    else if (dataSource.isAnomalyConsole()){
                        gridPane.add(null, new BAnomalyConsoleDataItem(this, items.getJSONObject(i)));
                    }
                    else if (dataSource.isEstateView()) {
                        gridPane.add(null, new BEstateViewDataItem(this,items.getJSONObject(i)));
                    }
                    else if (dataSource.isLeaderBoardChart()) {
                        // For a leader board the first stored item becomes a BNeqlDataItem and
                        // each later item a chart row with the leader-board flag true; for
                        // example, three stored items give one BNeqlDataItem and two chart rows.
                        if(i == 0)
                        {
                            gridPane.add(null, new BNeqlDataItem(this, items.getJSONObject(i)));
                            continue;
                        }
                        gridPane.add(null, new BChartDataItem(this, items.getJSONObject(i), dataSource.isStacked(), true));
                    } else {
                        gridPane.add(null, new BChartDataItem(this, items.getJSONObject(i), dataSource.isStacked(), false));
                    }
                }
            }
        }

        edgePane.setCenter(new BScrollPane(gridPane));
        setContent(edgePane);

        // Only DataItemEntry children are counted; when there are none, as with the default "{}",
        // a default row is added so the list opens with one row.
        DataItemEntry[] children = gridPane.getChildren(DataItemEntry.class);
        if (children != null && children.length == 0)  // if dataSource is empty; add one point by default
        {
            // A leader board also gets an empty BNeqlDataItem ahead of the chart row that
            // insertNewBinding adds.
            if(dataSource.isLeaderBoardChart()){
                gridPane.add(null, new BNeqlDataItem(this,BNeqlDataItem.NULL));
            }
            insertNewBinding();
        }
        setModified();
    }

    // Estate views get an empty header with no Add Binding button. Other views get the button and,
    // by flag, a centre widget built from the stored JSON section, or from an empty or NULL
    // default when that section is absent. Those widgets are kept in fields so that doSaveValue
    // can serialise them.
    private BEdgePane getHeader(JSONObject data) {
        BEdgePane header = new BEdgePane();
        if(dataSource.isEstateView()) {
            return header;
        }
        BButton addNewBinding = new BButton();
        addNewBinding.setCommand(new AddBinding(this, "Add Binding"), false, true);
        addNewBinding.setImage(BImage.make(BIcon.std("add.png")));
        header.setRight(addNewBinding);

        if(dataSource.isHeatMap()){
            if(data.has(TIME_PERIOD)) {
                timePeriod = new BTimePeriodWidget(this, data.getJSONObject(TIME_PERIOD));
                header.setCenter(timePeriod);
            }
            else{
                timePeriod = new BTimePeriodWidget(this, BTimePeriodWidget.NULL);
                header.setCenter(timePeriod);
            }
        }
        else if (dataSource.isAnomalyConsole()){
            if(data.has(TIME_RANGE)) {
                timeRange = new BTimeRangeWidget(this, data.getJSONObject(TIME_RANGE));
                header.setCenter(timeRange);
            }
            else{
                timeRange = new BTimeRangeWidget(this, BTimeRangeWidget.NULL);
                header.setCenter(timeRange);
            }
        }
        else if (dataSource.isLineChart()) {
            // Line charts get a metadata widget on the left and a period and interval navigator in
            // the centre, each falling back to an empty JSON object.
            if(data.has(PERIOD_AND_INTERVAL)){
                periodAndInterval = new BIntervalNavigatorItem(this, data.getJSONObject(PERIOD_AND_INTERVAL));
            } else {
                periodAndInterval = new BIntervalNavigatorItem(this, new JSONObject());
            }

            if(data.has(META_DATA))
            {
                lineChartMetaData = new BLineChartMetaData(this, data.getJSONObject(META_DATA));
            }
            else {
                lineChartMetaData = new BLineChartMetaData(this, new JSONObject());
            }
            header.setLeft(lineChartMetaData);
            header.setCenter(periodAndInterval);
        }
        else if (dataSource.isLeaderBoardChart()){
            if(data.has(TABLE_PROPS))
                leaderBoardChartHeader = new BLeaderBoardChartHeader(this, data.getJSONObject(TABLE_PROPS));
            else
                leaderBoardChartHeader = new BLeaderBoardChartHeader(this, BLeaderBoardChartHeader.NULL);
            header.setCenter(leaderBoardChartHeader);
        }
        return header;
    }

    /////////////////////////////////////////////////////////////////
    // Command
    /////////////////////////////////////
    private static class AddBinding extends Command {

        public AddBinding(BDataSourceFe owner, String label) {
            super(owner, label);
            this.owner = owner;
        }
        private final BDataSourceFe owner;

        /**
         * Adds one row of the current view type and returns no artifact.
         */
        @Override
        public CommandArtifact doInvoke() throws Exception {
            owner.insertNewBinding();

            return null;
        }
    }


    // Heat map and chart rows start from their NULL template recoloured with the next auto colour,
    // so each added row uses up one colour index; anomaly and estate rows use their templates
    // unchanged. The editor is then marked modified and laid out again at once so the new row
    // shows.
    private void insertNewBinding() {
        if (dataSource.isHeatMap()) {
            JSONObject obj = BHeatMapDataItem.updateColour(BHeatMapDataItem.NULL, getAutoColor());
            gridPane.add(null, new BHeatMapDataItem(this, obj));
        } else if (dataSource.isAnomalyConsole()){
            gridPane.add(null, new BAnomalyConsoleDataItem(this, BAnomalyConsoleDataItem.NULL));
        } else if (dataSource.isEstateView()) {
            gridPane.add(null, new BEstateViewDataItem(this, BEstateViewDataItem.NULL));
        } else if (dataSource.isLeaderBoardChart()) {
            JSONObject obj = BChartDataItem.updateColour(BChartDataItem.NULL, getAutoColor());
            gridPane.add(null, new BChartDataItem(this, obj, dataSource.isStacked(), true));
        } else {
            JSONObject obj = BChartDataItem.updateColour(BChartDataItem.NULL, getAutoColor());
            gridPane.add(null, new BChartDataItem(this, obj, dataSource.isStacked(), false));
        }
        setModified();
        relayoutSync();
    }

    // Builds the data from a fresh object rather than editing the loaded JSON, so any key not
    // written here is dropped. Rows are saved in grid order through each DataItemEntry's toJson.
    // Header widgets come from the fields set by getHeader, so the flags must be the ones in force
    // when the editor loaded.
    protected BObject doSaveValue(BObject value, Context cx) throws Exception {
        JSONObject dataJsonObject = new JSONObject();
        JSONObject staticBindings = new JSONObject();

        dataJsonObject.put(EV_VERSION, Utils.getEmVersion());
        dataJsonObject.put(SERIALIZER, this.getType().getTypeSpec());

        JSONArray bindingsDataArray = new JSONArray();
        // iterate over each binding row
        DataItemEntry[] children = gridPane.getChildren(DataItemEntry.class);
        for (int i = 0; i < children.length; i++) {
            DataItemEntry binding = children[i];

            bindingsDataArray.put(binding.toJson());
        }
        staticBindings.put(BINDINGS_DATA_ARRAY, bindingsDataArray);

        // Table properties are written outside the chain below, so they are saved whenever the
        // leader-board flag is set.
        if(dataSource.isLeaderBoardChart())
            dataJsonObject.put(TABLE_PROPS, leaderBoardChartHeader.toJson());

        if (dataSource.isHeatMap())
            dataJsonObject.put(TIME_PERIOD, timePeriod.toJson());
        else if (dataSource.isAnomalyConsole())
            dataJsonObject.put(TIME_RANGE, timeRange.toJson());
        else if (dataSource.isLineChart()) {
            dataJsonObject.put(PERIOD_AND_INTERVAL, periodAndInterval.toJson());
            dataJsonObject.put(META_DATA, lineChartMetaData.toJson());
        }

        // put returns the same object, so staticBindings is added before the whole object is
        // turned into the stored string.
        dataSource.setData(dataJsonObject.put(STATIC_BINDINGS, staticBindings).toString());
        return super.doSaveValue(value, cx);
    }

    // Returns the colour at the counter, then advances it: the first call on a new editor uses
    // index 0, the next uses 1, and nothing shown lowers it when rows are removed.
    public BColor getAutoColor(){
        BColor color = EnergyVisionColors.getColor(colourIndex);
        colourIndex++;   //increment counter
        return color;
    }

    private int colourIndex = 0;

    private BTimePeriodWidget timePeriod;
    private BTimeRangeWidget timeRange;
    private BIntervalNavigatorItem periodAndInterval;
    private BLineChartMetaData lineChartMetaData;
    private BLeaderBoardChartHeader leaderBoardChartHeader;


    private static final String STATIC_BINDINGS = "staticBindings";
    private static final String BINDINGS_DATA_ARRAY = "bindings";
    private static final String PERIOD_AND_INTERVAL = "periodandInterval";
    private static final String META_DATA = "metaData";
    private static final String TABLE_PROPS = "tableProps";
    private static final String TIME_PERIOD = "timePeriod";
    private static final String PAGE_SIZE = "pageSize";
    private static final String TIME_RANGE = "timeRange";
    private static final String EV_VERSION = "version";
    private static final String SERIALIZER = "serializer";
}
