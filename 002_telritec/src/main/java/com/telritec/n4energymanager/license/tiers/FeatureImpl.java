/*
 * Holds one licensed feature: a name, an expiration instant and an attribute map, from which it
 * derives whether it is active and how it appears as JSON or text. Instant.MAX and Instant.MIN act
 * as never-expires and already-expired markers. merge returns a new instance and changes neither
 * input.
 */
package com.telritec.n4energymanager.license.tiers;

import com.telritec.n4energymanager.license.BFeatureName;
import com.telritec.n4energymanager.license.EnergyMangerFeature;
import com.tridium.json.JSONObject;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BasicContext;

final class FeatureImpl implements EnergyMangerFeature {

  /**
   * Used only by merge, which sets the fields itself; attributes starts as the empty map from its
   * field initializer.
   */
  private FeatureImpl() {}

  FeatureImpl(BFeatureName name, Instant expiration, HashMap<String, Object> attributes) {
    this.name = name;
    this.expiration = expiration;
    this.attributes = attributes;
  }


  @Override
  public BFeatureName getName() {
    return name;
  }

  @Override
  public boolean isActive() {
    // Strictly after now, so a feature expiring at exactly this instant is inactive.
    return expiration.isAfter(Instant.now());
  }

  @Override
  public Instant getExpiration() {
    return expiration;
  }

  @Override
  public JSONObject json() {
    // Attributes go in first, so an attribute named name, active or expiration is overwritten by
    // the fixed entries below.
    JSONObject json = new JSONObject(attributes());
    json.put("name", (getName().getDisplayTag(new BasicContext())))
        .put("active", isActive())
        .put("expiration", expirationStr());
    return json;
  }

  private String expirationStr() {
    if (expiration.equals(Instant.MAX)) {
      return "never";
    }
    if (expiration.equals(Instant.MIN)) {
      // Instant.MIN overflows when converted to epoch milliseconds, so the default BAbsTime date
      // is shown instead.
      return BAbsTime.DEFAULT.getDate().encodeToString();
    }

    return BAbsTime.make(expiration.toEpochMilli()).getDate().encodeToString();
  }

  @Override
  public Map<String, Object> attributes() {
    // A read-only view over the live map, not a copy.
    return Collections.unmodifiableMap(attributes);
  }

  @Override
  public EnergyMangerFeature merge(EnergyMangerFeature newFeature) {
    if (!getName().equals(newFeature.getName())) {
      throw new RuntimeException(String.format("cannot merge features %s != %s ", getName(), newFeature.getName()));
    }
    final FeatureImpl result = new FeatureImpl();
    result.name = this.name;
    // The expiration always comes from the newer feature, even if it is earlier than this one's.
    result.expiration = newFeature.getExpiration();
    result.attributes.putAll(attributes());
    // Added second, so on a shared key the new value wins: {limit=3, pdf=true} merged with
    // {limit=10} gives {limit=10, pdf=true}.
    result.attributes.putAll(newFeature.attributes());
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }

    FeatureImpl feature = (FeatureImpl)o;

    if (name != feature.name) { return false; }
    if (!expiration.equals(feature.expiration)) { return false; }
    return attributes.equals(feature.attributes);
  }

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + expiration.hashCode();
    result = 31 * result + attributes.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return String.format(
        "[name=%s, active=%s, expiration=%s, attributes=%s]",
        name, isActive(), expirationStr(), attributes);
  }

  private BFeatureName              name;
  private Instant expiration;
  private HashMap<String, Object> attributes = new HashMap<>();
}
