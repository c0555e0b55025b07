/*
 * Holds the stored state of one chart or view binding as a Niagara component: a JSON text in the
 * data property, plus six boolean flags that say which kind of view the JSON describes. Each
 * property has a getIs/setIs accessor pair backed by a static Property slot, and a second is/set
 * pair that only forwards to them. The flags are independent booleans here and nothing stops
 * several being true at once, so the field editor BDataSourceFe reads them in its own fixed order
 * to pick one layout.
 */
package com.telritec.n4energymanager.bindings;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The annotation declares the same seven slots that the hand-written Property fields below create,
 * with matching names, types and defaults.
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(name = "data", type = "baja:String", defaultValue = "{}"),
        @NiagaraProperty(name = "isStacked", type = "boolean", defaultValue = "false"),
        @NiagaraProperty(name = "isHeatMap", type = "boolean", defaultValue = "false"),
        @NiagaraProperty(name = "isAnomalyConsole", type = "boolean", defaultValue = "false"),
        @NiagaraProperty(name = "isEstateView", type = "boolean", defaultValue = "false"),
        @NiagaraProperty(name = "isLineChart", type = "boolean", defaultValue = "false"),
        @NiagaraProperty(name = "isLeaderBoardChart", type = "boolean", defaultValue = "false"),
})
public class BDataSource extends BComponent {
    public String getData(){
        return getString(data);
    }

    public void setData(String v){
        setString(data, v, null);
    }

    // The default "{}" is an empty JSON object, which the editor reads as having no bindings and
    // fills with one default row.
    public static final Property data = newProperty(0, "{}", null);

    public boolean getIsStacked(){
        return getBoolean(isStacked);
    }

    public void setIsStacked(boolean v){
        setBoolean(isStacked, v, null);
    }

    public static final Property isStacked = newProperty(0, false, null);

    public boolean getIsHeatMap(){
        return getBoolean(isHeatMap);
    }

    public void setIsHeatMap(boolean v){
        setBoolean(isHeatMap, v, null);
    }

    public static  final Property isHeatMap = newProperty(0, false, null);

    public boolean getIsAnomalyConsole(){
        return getBoolean(isAnomalyConsole);
    }

    public void setIsAnomalyConsole(boolean v){
        setBoolean(isAnomalyConsole, v, null);
    }

    public static  final Property isAnomalyConsole = newProperty(0, false, null);

    public boolean getIsEstateView(){
        return getBoolean(isEstateView);
    }

    public void setIsEstateView(boolean v){
        setBoolean(isEstateView, v, null);
    }

    public static  final Property isEstateView = newProperty(0, false, null);

    public boolean getIsLineChart(){
        return getBoolean(isLineChart);
    }

    public void setIsLineChart(boolean v){
        setBoolean(isLineChart, v, null);
    }

    public static  final Property isLineChart = newProperty(0, false, null);

    public boolean getIsLeaderBoardChart(){
        return getBoolean(isLeaderBoardChart);
    }

    public void setIsLeaderBoardChart(boolean v){
        setBoolean(isLeaderBoardChart, v, null);
    }

    public static  final Property isLeaderBoardChart = newProperty(0, false, null);

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDataSource.class);


    // Returns the same fixed label whatever the data or flags hold, so the display text never
    // reflects the bindings.
    public String toString(Context cx) { return "CLICK_HERE_TO_CHOOSE_ORD"; }

    // The is/set pairs below add no logic; each reads or writes the same slot as the matching
    // getIs/setIs method, so either form gives the same result.
    public boolean isStacked() {
        return getIsStacked();
    }
    public void setStacked(boolean stacked) {
        setIsStacked(stacked);
    }

    public boolean isHeatMap() {
        return getIsHeatMap();
    }
    public void setHeatMap(boolean heatMap) {
        setIsHeatMap(heatMap);
    }

    public boolean isAnomalyConsole() {
        return getIsAnomalyConsole();
    }
    public void setAnomalyConsole(boolean anomalyConsole) {
        setIsAnomalyConsole(anomalyConsole);
    }

    public boolean isEstateView() {
        return getIsEstateView();
    }
    public void setEstateView(boolean estateView) {
        setIsEstateView(estateView);
    }

    public boolean isLineChart() {
        return getIsLineChart();
    }
    public void setLineChart(boolean lineChart) {
        setIsLineChart(lineChart);
    }

    public boolean isLeaderBoardChart() {
        return getIsLeaderBoardChart();
    }

    // Writes the isLeaderBoardChart slot, exactly as setIsLeaderBoardChart does.
    public void setLeadeBoardChart(boolean isLeaderBoardChart) {
        setIsLeaderBoardChart(isLeaderBoardChart);
    }



}
