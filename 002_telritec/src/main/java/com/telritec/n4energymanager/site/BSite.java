package com.telritec.n4energymanager.site;

import com.telritec.n4energymanager.meterTree.EvSiteFolder;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.Utils;
import com.telritec.n4energymanager.weather.BWeatherStation;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.units.UnitDatabase;
import javax.baja.util.BFolder;

/**
 * Represents the energy site being managed
 *
 **/
@NiagaraType
@NiagaraProperties
({
        @NiagaraProperty(
                name = "siteName",
                type = "BString",
                defaultValue = "BString.make(\"\")"
        ),

        @NiagaraProperty(
                name = "weatherStationOrd",
                type = "BOrd",
                defaultValue = "BOrd.DEFAULT"
        ),

        @NiagaraProperty(
                name = "area",
                type = "BDouble",
                defaultValue = "BDouble.make(0)"
        ),

        @NiagaraProperty(
                name = "facets",
                type = "BFacets",
                defaultValue = "BFacets.DEFAULT"
        )
})
public final class BSite
        extends BFolder
        implements EvSiteFolder
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.telritec.n4energymanager.site.BSite(4056619720)1.0$ @*/

  ////////////////////////////////////////////////////////////////
// Property "siteName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code siteName} property.
   *
   * @see BSite# getSiteName()
   * @see BSite# setSiteName( String v )
   */
  public static final Property siteName = newProperty(0, BString.make(""), null);

  /**
   * Get the {@code siteName} property.
   *
   * @see BSite# siteName
   */
  public String getSiteName() {
    return getString(siteName);
  }

  /**
   * Set the {@code siteName} property.
   *
   * @see BSite# siteName
   */
  public void setSiteName(String v) {
    setString(siteName, v, null);
  }

////////////////////////////////////////////////////////////////
// Property "weatherStationOrd"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code weatherStationOrd} property.
   *
   * @see BSite# getWeatherStationOrd()
   * @see BSite# setWeatherStationOrd( BOrd v )
   */
  public static final Property weatherStationOrd = newProperty(0, BOrd.DEFAULT, null);

  /**
   * Get the {@code weatherStationOrd} property.
   *
   * @see BSite# weatherStationOrd
   */
  public BOrd getWeatherStationOrd() {
    return (BOrd) get(weatherStationOrd);
  }

  /**
   * Set the {@code weatherStationOrd} property.
   *
   * @see BSite# weatherStationOrd
   */
  public void setWeatherStationOrd(BOrd v) {
    set(weatherStationOrd, v, null);
  }

////////////////////////////////////////////////////////////////
// Property "area"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code area} property.
   *
   * @see BSite# getArea()
   * @see BSite# setArea( double v )
   */
  public static final Property area = newProperty(0, BDouble.make(0), null);

  /**
   * Get the {@code area} property.
   *
   * @see BSite# area
   */
  public double getArea() {
    return getDouble(area);
  }

  /**
   * Set the {@code area} property.
   *
   * @see BSite# area
   */
  public void setArea(double v) {
    setDouble(area, v, null);
  }

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   *
   * @see BSite# getFacets()
   * @see BSite# setFacets( BFacets v )
   */
  public static final Property facets = newProperty(0, BFacets.DEFAULT, null);

  /**
   * Get the {@code facets} property.
   *
   * @see BSite# facets
   */
  public BFacets getFacets() {
    return (BFacets) get(facets);
  }

  /**
   * Set the {@code facets} property.
   *
   * @see BSite# facets
   */
  public void setFacets(BFacets v) {
    set(facets, v, null);
  }

//endregion Properties

//region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSite.class);

//endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void started() throws Exception {
    // Each time the component starts, a site whose facets have no units gets square meters added.
    defaultFacets();
  }

  // Checks a newly set weather station ord by resolving it against the station. If the ord does
  // not resolve, or points at something other than a BWeatherStation, it is reset to the default
  // and the change is rejected with an exception.
  @Override
  public void changed(Property p, Context cx) {
    super.changed(p, cx);
    // Only a running component inside a station is checked, so changes made outside a station VM
    // or before the component has started are not resolved.
    if (!Sys.isStation() || !isRunning()) {
      return;
    }
    if (p.equals(weatherStationOrd) && !getWeatherStationOrd().isNull()) {
      // Resolve the ord to check that it points at a weather station
      try {
        // The cast is the check: a target of another type throws ClassCastException, which lands
        // in the catch below like any resolution failure.
        BWeatherStation weatherStation = (BWeatherStation) getWeatherStationOrd().get(Sys.getStation());
      } catch (Exception ex) {
        // The property is reset before throwing so that it does not keep the unresolvable ord.
        setWeatherStationOrd(BOrd.DEFAULT);
        EV.logException(ex);
        throw new RuntimeException("Unable to resolve weather station ");
      }
    }

  }

  /** Sets square meter units on the facets if no units are defined */
  public BFacets defaultFacets() {
    BFacets defaultFacets = getFacets();
    if (defaultFacets.get("units") == null) {
      defaultFacets = BFacets.make(defaultFacets,
              BFacets.make("units", UnitDatabase.getUnit("square meter")));
    }
    // The facets are written back even when unchanged; existing entries are kept and only units
    // are added.
    setFacets(defaultFacets);
    return defaultFacets;
  }

  // Units come from the facets, which default to square meters once the component has started.
  public String getNormalisedUnits() {
    return Utils.getUnits(getFacets(), null);
  }

  // The result is empty only for a null ord. A resolution failure, or a target that is not a
  // BWeatherStation, still throws.
  public Optional<BWeatherStation> getWeatherStation() {
    try {
      return Optional.ofNullable(
              (BWeatherStation) getWeatherStationOrd().get(Sys.getStation())
      );
    } catch (NullOrdException e) {
      return Optional.empty();
    }
  }

  // Tag id of the Haystack siteRef relation, used to find the aggregators that belong to this
  // site.
  public static final Id SITE_REF_ID = Id.newId("hs:siteRef");

  // Collects aggregators related to this site through hs:siteRef. Null endpoints and endpoints
  // that are not BMeterAggregator are skipped, and the list is empty when none match.
  public List<BMeterAggregator> getSiteAggregators() {
    relations().getAll();
    return relations().getAll(SITE_REF_ID, 1)
            .stream()
            .map(Relation::getEndpoint)
            .filter(Objects::nonNull)
            .filter(x -> x instanceof BMeterAggregator)
            .map(x -> (BMeterAggregator) x)
            .collect(Collectors.toList());

  }

  // Adds a section to the spy page listing each related aggregator by display name and slot path.
  @Override
  public void spy(SpyWriter out) throws Exception {
    super.spy(out);
    out.startProps("Site Aggregators");

    getSiteAggregators().forEach(x -> {
      out.prop(x.getDisplayName(null), x.getSlotPath());
    });
    out.endProps();

  }

}
