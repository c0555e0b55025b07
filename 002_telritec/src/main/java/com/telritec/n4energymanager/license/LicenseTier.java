/*
 * A tier is a named, numbered group of features, and LicensePack orders tiers by tier().
 */
package com.telritec.n4energymanager.license;

import java.util.List;

public interface LicenseTier {

  List<EnergyMangerFeature> features();
  int tier();
  String name();
}
