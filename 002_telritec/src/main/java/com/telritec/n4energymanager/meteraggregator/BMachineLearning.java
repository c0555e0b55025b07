package com.telritec.n4energymanager.meteraggregator;

import com.telritec.n4energymanager.ml.BAnomalyModel;
import com.telritec.n4energymanager.site.BSite;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.JSONUtils;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds the anomaly model of one aggregator, and provides box RPC calls that collect aggregators
 * and their anomaly data.
 */
@NiagaraType
@NiagaraProperty(
        name = "anomalyModel",
        type = "BAnomalyModel",
        defaultValue = "new BAnomalyModel()",
        flags = Flags.READONLY | Flags.SUMMARY
)
public class BMachineLearning
        extends BComponent
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


// Property "anomalyModel"

    /**
     * Slot for the {@code anomalyModel} property.
     *
     * @see #getAnomalyModel
     * @see #setAnomalyModel
     */
    public static final Property anomalyModel = newProperty(Flags.READONLY | Flags.SUMMARY, new BAnomalyModel(), null);

    /**
     * Get the {@code anomalyModel} property.
     *
     * @see #anomalyModel
     */
    public BAnomalyModel getAnomalyModel() {
        return (BAnomalyModel) get(anomalyModel);
    }

    /**
     * Set the {@code anomalyModel} property.
     *
     * @see #anomalyModel
     */
    public void setAnomalyModel(BAnomalyModel v) {
        set(anomalyModel, v, null);
    }

    // Type

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BMachineLearning.class);

    /**
     * Entries in ordList are slot paths without the "station:|" prefix. The returned ords always
     * carry that prefix. If ordList is empty, or no entry yields an aggregator, the result falls
     * back to every aggregator with an enabled anomaly model.
     */
    @NiagaraRpc(transports = @Transport(type = TransportType.box), permissions = "unrestricted")
    public static JSONObject getAggregatorsList(List<String> ordList, Context cx) {
        JSONObject result = new JSONObject();
        JSONArray aggList = new JSONArray();
        BStation station = Sys.getStation();
        if(!ordList.isEmpty()) {
            for (String ordString : ordList) {
                // The client may send the literal string "null" for an unset ord.
                if(ordString.equals("null"))
                    continue;
                BOrd ord = BOrd.make("station:|" + ordString);
                        BObject agg;
                try {
                    agg = ord.get(station, cx);
                } catch (UnresolvedException e) {
                    EV.logException(e);
                    continue; 
                }
                if(Objects.isNull(agg))
                    continue;
                // A site expands to all of its aggregators. Resolved objects that are neither a
                // site nor an aggregator are skipped.
                if(agg instanceof BSite) {
                    List<BMeterAggregator> meterAggList = ((BSite)agg).getSiteAggregators();
                    for (BMeterAggregator meterAgg : meterAggList) {
                        String aggOrd = meterAgg.getSlotPathOrd().toString(cx);
                        String aggName = meterAgg.getDisplayName(cx);
                        aggList.put(new JSONObject().put("name", aggName).put("ord","station:|"+aggOrd));
                    }
                }
                else if(agg instanceof BMeterAggregator) {
                    String aggOrd = ((BMeterAggregator)agg).getSlotPathOrd().toString(cx);
                    String aggName = ((BMeterAggregator)agg).getDisplayName(cx);
                    aggList.put(new JSONObject().put("name", aggName).put("ord","station:|"+aggOrd));
                }
            }
            if(aggList.length() != 0) {
                result.put("aggList", aggList).put("err", false);
                return result;
            }
        }
        try {

            // The query uses parent.parent because an AnomalyModel sits in a MachineLearning slot,
            // which in turn sits in the aggregator. The name and ord columns are read by position,
            // so they must keep this select order.
            BOrd ord = BOrd.make("station:|slot:|bql:select parent.parent.displayName, parent.parent.slotPathOrd from n4EnergyManager:AnomalyModel where enabled = true order by parent.parent.displayName");
            BITable myTable = (BITable)ord.get(station, cx);
            ColumnList columns = myTable.getColumns();

            Column nameColumn = columns.get(0);
            Column ordColumn = columns.get(1);

            try (TableCursor c = myTable.cursor()) {
                while (c.next())
                {
                    String aggName = (c.cell(nameColumn)).toString(cx);
                    String aggOrd = (c.cell(ordColumn)).toString(cx);
                    aggList.put(new JSONObject().put("name", aggName).put("ord","station:|"+aggOrd));
                }
            }
            catch (Exception e) {
                System.out.print("Failed to read result of BQL query");
            }
        }
        catch (Exception ex) {
            System.out.print("Failed to get aggregators from Station");
        }
        // The err flag is true only when the list is empty. In that case errString explains why.
        result.put("aggList", aggList);
        if(aggList.length() == 0) {
            result.put("err", true).put("errString", "No aggregators with enabled Anomaly model");
        }
        else {
            result.put("err", false);
        }
        return result;
    }

    @NiagaraRpc(transports = @Transport(type = TransportType.box), permissions = "unrestricted")
    public static JSONObject getAnomalyEvents(String startTimeStr, String endTimeStr, List<String> ordList, Context cx) {
        // Both times arrive as strings of a long value. A non-numeric string throws
        // NumberFormatException.
        long startTime = Long.parseLong(startTimeStr);
        long endTime = Long.parseLong(endTimeStr);
        ArrayList<String> ordArray = new ArrayList<>();
        BStation station = Sys.getStation();
        // The ords returned here already carry the station prefix, so they are passed to BOrd.make
        // unchanged.
        JSONArray aggList = (JSONArray)getAggregatorsList(ordList, cx).get("aggList");
        int size = aggList.length();
        for(int i = 0;i < size;i++) {
            String ordString = aggList.getJSONObject(i).getString("ord");
            ordArray.add(ordString);
        }
        JSONArray arrayOfResults = new JSONArray();
        for (String s : ordArray) {
            BMeterAggregator agg = (BMeterAggregator) BOrd.make(s).get(station, cx);
            BAnomalyModel model = agg.getMachineLearning().getAnomalyModel();
            String modelAnomalyEventsString = model.getAnomalyEvents();
            // An aggregator whose model has no stored events adds nothing to the result.
            if (modelAnomalyEventsString.isEmpty()) {
                continue;
            }
            // The stored events string must be a JSON object holding an "eventsData" array.
            JSONArray aggAnomalies = new JSONObject(modelAnomalyEventsString).getJSONArray("eventsData");
            // Filters events to the start and end window and passes the aggregator's full ord with
            // them.
            JSONArray filteredAggAnomalies = BAnomalyModel.filterAnomalies(aggAnomalies,startTime,endTime, "station:|"+agg.getSlotPathOrd().encodeToString());
            JSONUtils.putAll(arrayOfResults,filteredAggAnomalies);
        }
        JSONObject result = new JSONObject();
        if (arrayOfResults.length() == 0) {
            result.put("err", true).put("errString", "No anomaly events are available");
        }
        else
        {
            result.put("err", false).put("eventsData", arrayOfResults);
        }
        return result;

    }

    /**
     * Here ord must be a complete ord including its scheme, unlike the slot paths taken by
     * getAggregatorsList. A failure to resolve it is thrown to the caller rather than returned as
     * an err object.
     */
    @NiagaraRpc(transports = @Transport(type = TransportType.box), permissions = "unrestricted")
    public static JSONObject getMLValues(String startTimeStr, String endTimeStr, String ord, Context cx) throws Exception {
        long startTime = Long.parseLong(startTimeStr);
        long endTime = Long.parseLong(endTimeStr);
        if(ord.isEmpty() || ord.equals("null")) {
            return new JSONObject().put("err",true).put("errString","Ord is not provided");
        }
        else {
            BOrd aggOrd = BOrd.make(ord);
            BObject ordObject = aggOrd.get(Sys.getStation(), cx);
            if (! (ordObject instanceof BMeterAggregator)) {
                return new JSONObject().put("err", true).put("errString", "Ord object is not an aggregator");
            }
            else {
                BMeterAggregator agg = (BMeterAggregator)ordObject;
                BAnomalyModel model = agg.getMachineLearning().getAnomalyModel();
                return model.getMLValues(startTime,endTime);
            }
        }
    }


    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
