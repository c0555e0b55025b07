package com.telritec.n4energymanager.license;

import com.telritec.n4energymanager.license.tiers.LicenseTierFactory;
import com.telritec.n4energymanager.util.PrintBuffer;
import com.tridium.json.JSONObject;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class LicensePack {

   private final List<LicenseTier> tiers;
   /**
    * This map is static, so constructing any pack replaces it for every instance. get(), json()
    * and dump() always reflect the most recently constructed pack.
    */
   private static HashMap<BFeatureName, EnergyMangerFeature> features;

   private LicensePack() {
      this(LicenseTierFactory.allDisabled());
   }

   /**
    * Creates a LicensePack from single or multiple LicenseTier elements.
    *
    * <p> The resulting {@code LicensePack} will always append the all-disabled LicenseTier.
    *
    * @param tiers Array of tiers, null elements are ignored.
    *
    * @throws NullPointerException Argument is null.
    */
   public LicensePack(LicenseTier... tiers) {
      // A null array throws NullPointerException from Arrays.stream.
      this(Arrays.stream(tiers).filter(Objects::nonNull).collect(Collectors.toList()));
   }

   /**
    * Creates a LicensePack from a List of a LicenseTiers.
    * <p>
    * All Null values are filtered out of resulting list, elements will be ordered by their tier number.
    *
    * <p> The resulting {@code LicensePack} will always append the all-disabled LicenseTier.
    *
    * @throws NullPointerException Argument is null.
    */
   public LicensePack(List<LicenseTier> tiers) {
      List<LicenseTier> t = tiers.stream().filter(Objects::nonNull).collect(Collectors.toList());
      // The all-disabled tier is always added, so the pack has at least one tier even when the
      // input is empty.
      t.add(LicenseTierFactory.allDisabled());
      // Ascending tier order decides the merge order in consolidate(). The sort is stable, so
      // tiers with equal numbers keep their input order.
      t.sort(Comparator.comparingInt(LicenseTier::tier));
      this.tiers = Collections.unmodifiableList(t);
      consolidate();
   }

   public EnergyMangerFeature get(BFeatureName name) {
      // An unknown feature throws instead of returning null, so canAccess never sees null.
      if (!features.containsKey(name)) throw new RuntimeException(String.format("feature not found %s", name));
      return features.get(name);
   }

   public boolean canAccess(BFeatureName f) {
      return get(f).isActive();
   }

   /**
    * Fills {@link LicensePack#features} with the features of all tiers, taken in ascending tier order.
    * A feature already present from a lower tier is merged with the one from the higher tier.
    */
   private void consolidate() {
      HashMap<BFeatureName, EnergyMangerFeature> allFeatures = new HashMap<>();
      for (LicenseTier t : tiers) {
         for (EnergyMangerFeature newFeature : t.features()) {

            // If the feature is already set, merge it with the new one
            if (allFeatures.containsKey(newFeature.getName())) {
               // The accumulated lower-tier feature is the receiver and the higher-tier one is the
               // argument.
               newFeature = allFeatures.get(newFeature.getName()).merge(newFeature);
            }
            allFeatures.put(newFeature.getName(), newFeature);
         }
      }
      features = allFeatures;
   }

   private static int sortByActive(EnergyMangerFeature o1, EnergyMangerFeature o2) {
      // Puts active features first. The sort is stable, so ties keep their stream order.
      return Boolean.compare(o2.isActive(), o1.isActive());
   }

   public JSONObject json() {
      final JSONObject result = new JSONObject();
      // Expects every BFeatureName value to have a consolidated feature. A missing one maps to
      // null and fails at f.getName().
      BFeatureName.values()
                  .stream()
                  .map(feature -> features.get(feature))
                  .sorted(LicensePack::sortByActive)
                  .forEach(f -> result.put(f.getName().getTag(), f.json()));
      return result;
   }

   public void dump(PrintStream out) {
      out.printf("--- %s license pack ---%n", ProductName.get());
      features.values()
              .stream()
              .sorted(LicensePack::sortByActive)
              .forEach(f -> out.println(f));
      out.println("---");
   }

   public void dump() {
      dump(System.out);
   }

   @Override
   public String toString() {
      final PrintBuffer b = new PrintBuffer();
      this.dump(b.printStream());
      return b.toString();
   }
}
