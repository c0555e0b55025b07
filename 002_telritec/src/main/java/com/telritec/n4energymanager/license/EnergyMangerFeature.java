/*
 * Describes a licensed feature by its name, active flag, expiry, attribute map and JSON form.
 * merge combines two entries for the same feature, and the typed getters read attributes with a
 * fallback.
 */
package com.telritec.n4energymanager.license;

import com.tridium.json.JSONObject;

import java.time.Instant;
import java.util.Map;

public interface EnergyMangerFeature {
   String ATTR_PDF = "pdf";
   String ATTR_CSV = "csv";
   String ATTR_PNG = "png";
   String ATTR_LIMIT = "limit";
   String ATTR_FILE = "file";
   String ATTR_RANDOMISE = "randomise";

   BFeatureName getName();
   boolean isActive();
   Instant getExpiration();
   Map<String, Object> attributes();
   JSONObject json();
   EnergyMangerFeature merge(EnergyMangerFeature other);

   default int geti(String key, int defaultVal) {
      // The cast throws ClassCastException if the stored value is not an Integer; gets instead
      // converts any value to text.
      return (int) attributes().getOrDefault(key, defaultVal);
   }

   default boolean getb(String key, boolean defaultVal) {
      return (boolean) attributes().getOrDefault(key, defaultVal);
   }

   default String gets(String key, String defaultVal) {
      return String.valueOf(attributes().getOrDefault(key, defaultVal));
   }

}
