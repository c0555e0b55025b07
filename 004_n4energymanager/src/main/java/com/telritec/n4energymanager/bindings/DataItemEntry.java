package com.telritec.n4energymanager.bindings;

import com.tridium.json.JSONObject;

/**
 * Common interface for data item widgets that serialise to JSON.
 */
public interface DataItemEntry
{
   /**
    * Returns the JSON for this entry, keyed by the implementing class's constants.
    */
   JSONObject toJson() throws Exception;
}
