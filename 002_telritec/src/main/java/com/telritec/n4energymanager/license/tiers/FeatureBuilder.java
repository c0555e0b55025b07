/*
 * Collects a feature name, an expiration instant and a map of typed attributes through chained
 * setters, then builds a FeatureImpl from them. Name and expiration must both be set before build;
 * attributes are optional, and a repeated key keeps the last value written.
 */
package com.telritec.n4energymanager.license.tiers;

import com.telritec.n4energymanager.license.BFeatureName;
import com.telritec.n4energymanager.license.EnergyMangerFeature;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Objects;

@SuppressWarnings("PMD.NullAssignment")
public final class FeatureBuilder {

  private BFeatureName name;
  private Instant      expiration;

  public FeatureBuilder name(BFeatureName name) {
    this.name = name;
    return this;
  }

  public FeatureBuilder expiresAt(Instant expiresAt) {
    this.expiration = expiresAt;
    return this;
  }

  /**
   * Instant.MAX is always after now, so the feature stays active, and FeatureImpl shows its
   * expiration as "never".
   */
  public FeatureBuilder noExpiration() {
    return expiresAt(Instant.MAX);
  }

  public FeatureBuilder expired() {
    this.expiration = Instant.MIN;
    return this;
  }

  public FeatureBuilder expiresIn(Duration dur) {
    // The expiry is fixed when this method runs, not when build is called.
    this.expiration = Instant.now().plus(dur);
    return this;
  }

  public FeatureBuilder pdf(Boolean attrValue) {return with("pdf", attrValue);}

  public FeatureBuilder png(Boolean attrValue) {return with("png", attrValue);}

  public FeatureBuilder csv(Boolean attrValue) {return with("csv", attrValue);}

  public FeatureBuilder limit(Integer attrValue) {return with("limit", attrValue);}

  /**
   * Writes the same "limit" key as limit, so limit(3).unlimited() leaves Integer.MAX_VALUE.
   */
  public FeatureBuilder unlimited() {return with("limit", Integer.MAX_VALUE);}

  public FeatureBuilder with(String attrName, Boolean attrValue) {
    attributes.put(attrName, attrValue);
    return this;
  }

  public FeatureBuilder with(String attrName, Integer attrValue) {
    attributes.put(attrName, attrValue);
    return this;
  }

  public FeatureBuilder with(String attrName, String attrValue) {
    attributes.put(attrName, attrValue);
    return this;
  }

  public EnergyMangerFeature build() {
    Objects.requireNonNull(name, "cannot crate a feature without a name");
    Objects.requireNonNull(expiration, "cannot crate a feature without an expiration");
    // The map itself is passed, not copied, so attributes set on this builder after build also
    // show in the returned feature.
    return new FeatureImpl(this.name, this.expiration, this.attributes);
  }

  private HashMap<String, Object> attributes = new HashMap<>();
}
