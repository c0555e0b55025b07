/*
 * Pairs an aggregator series with snapshots, taken at construction, of which of the given meters
 * were offline or inactive and since when. Each meter is keyed by its encoded ord string, and the
 * since values are epoch milliseconds. The getters turn the snapshots into JSON arrays of
 * name/since objects.
 */
package com.telritec.n4energymanager.meteraggregator;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 * Holds the result of running a query
 * Contains the series result as well as metadata for which meters are currently offline / inactive
 *
 */
public class QueryResult {
    private final AggregatorResult series;
    /**
     * Keyed by encoded ord, so if the same meter is passed twice, the later entry replaces the
     * earlier one.
     */
    private final HashMap<String, Long> offline = new HashMap<>();
    private final HashMap<String, Long> inactive = new HashMap<>();

    public QueryResult(BMeter[] meters, AggregatorResult series) {
        this.series = series;

        for (BMeter meter : meters) {
            // A meter can be both offline and inactive, in which case it is recorded in both maps
            // with its own timestamp.
            String name = meter.getOrd().encodeToString();
            if (meter.getOffline()) {
                this.offline.put(name, meter.getOfflineSince().getMillis());
            }

            if(meter.getInactive()) {
                this.inactive.put(name, meter.getInactiveSince().getMillis());
            }
        }
    }

    public AggregatorResult getSeries() {
        return series;
    }

    /**
     * Builds a new array on each call. Entries follow HashMap iteration order, not the order of
     * the meters array, and an empty map gives an empty array.
     */
    public JSONArray getOffline() {
        Set<Map.Entry<String, Long>> offlineEntries = offline.entrySet();
        JSONArray offlineMeters = new JSONArray();

        for (Map.Entry<String, Long> entry : offlineEntries) {
            JSONObject offlineEntry = new JSONObject();
            offlineEntry.put("name", entry.getKey());
            offlineEntry.put("since", entry.getValue());

            offlineMeters.put(offlineEntry);
        }
        return offlineMeters;
    }

    public JSONArray getInactive() {
        Set<Map.Entry<String, Long>> queryInactive = inactive.entrySet();
        JSONArray inactiveMeters = new JSONArray();

        for (Map.Entry<String, Long> entry : queryInactive) {
            JSONObject inactiveEntry = new JSONObject();
            inactiveEntry.put("name", entry.getKey());
            inactiveEntry.put("since", entry.getValue());

            inactiveMeters.put(inactiveEntry);
        }
        return inactiveMeters;
    }
}
