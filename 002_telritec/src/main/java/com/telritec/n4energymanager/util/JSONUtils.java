package com.telritec.n4energymanager.util;

import com.tridium.json.JSONArray;

public final class JSONUtils
{

  /**
   * Loops through 'array' of Json objects and adds each one of them to the JsonArray base array.
   * @param arrayToAdd of raw JsonObjects to be added to baseArray
   */
  public static void putAll(JSONArray baseArray, JSONArray arrayToAdd)
  {
    final int size = arrayToAdd.length();
    if( size != 0)
    {
      for(int i = 0 ; i < size; i++)
      {
        // put changes baseArray in place, so the caller sees the additions. Every element must be
        // a JSON object for getJSONObject to accept it.
        baseArray = baseArray.put(arrayToAdd.getJSONObject(i));
      }
    }
  }
}
