/*
 * Lets users search for locations, register them as weather stations and see the weather licence
 * status, as a Niagara component that must sit under BN4EnergyManager. The find action geocodes a
 * query through N4EmWeatherApi and returns the matches as a JSON array string. The register action
 * parses one of those matches back and adds a BWeatherStation child, named after the location,
 * holding a temperature point. On start the API timeout is taken from weatherSyncTimeout. If the
 * weather feature is licensed, syncLicence runs at once and then every 12 hours, and post routes
 * it to the energy manager's aggregator worker pool, where doSyncLicence writes the report into
 * licenceStatus.
 */
package com.telritec.n4energymanager.weather;

import com.telritec.n4energymanager.license.BFeatureName;
import com.telritec.n4energymanager.license.BLicenseManager;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.PrintBuffer;
import com.tridium.json.JSONArray;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Weather source.
 *
 */
@NiagaraType
@NiagaraProperties
({
  // The icon is transient and hidden, so it is not saved with the station. weatherSyncTimeout is
  // bounded by MIN/MAX facets to between 20 and 300 seconds, and its value is copied into
  // N4EmWeatherApi by started and changed.
  @NiagaraProperty(
    name = "icon",
    type = "BIcon",
    defaultValue = "ICON",
    flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN),
  @NiagaraProperty(
      name = "registerWeatherStation",
      type = "BWeatherRegistration",
      defaultValue = "new BWeatherRegistration()",
      facets = @Facet(name = "BFacets.FIELD_EDITOR", value = "\"n4EnergyManager:WeatherStationRegisterButton\"")),
  @NiagaraProperty(
      name = "licenceMessage",
      type = "String",
      defaultValue = "-",
      flags = Flags.READONLY,
      facets = {@Facet("BFacets.make(BFacets.MULTI_LINE,BBoolean.TRUE)"),
          @Facet("BFacets.make(BFacets.FIELD_WIDTH,120)"),
          @Facet("BFacets.make(\"LINES\",3)")}),
  @NiagaraProperty(
      name = "licenceStatus",
      type = "String",
      defaultValue = "-",
      flags = Flags.READONLY,
      facets = {@Facet("BFacets.make(BFacets.MULTI_LINE,BBoolean.TRUE)"),
          @Facet("BFacets.make(BFacets.FIELD_WIDTH,120)")}),
  @NiagaraProperty(
      name = "defaultWeatherUnits",
      type = "BFacets",
      defaultValue = "WEATHER_STATION_DEFAULT_UNITS",
      flags = Flags.READONLY),
  @NiagaraProperty(
      name = "weatherSyncTimeout",
      type = "BRelTime",
      defaultValue = "BRelTime.makeSeconds(20)",
      facets = {
          @Facet(name = "BFacets.MIN", value = "BRelTime.makeSeconds(20)"),
          @Facet(name = "BFacets.MAX", value = "BRelTime.makeSeconds(300)")
      }),
})
@NiagaraActions({
  // find and register are hidden and take a BString argument. syncLicence is ASYNC, so invoking it
  // goes through post rather than running on the calling thread.
  @NiagaraAction(
      name = "find",
      parameterType = "BString",
      defaultValue = "BString.make(\"London\")",
      returnType = "BString",
      flags = Flags.HIDDEN | Flags.SUMMARY),
  @NiagaraAction(
      name = "register",
      parameterType = "BString",
      defaultValue = "BString.make(\"\")",
      returnType = "BBoolean",
      flags = Flags.HIDDEN),
  @NiagaraAction(
          name = "syncLicence",
          flags = Flags.ASYNC)
})
public class BN4EMWeatherService extends BComponent {
  //region Properties
  private static final BUnit degC = UnitDatabase.getUnit("celsius");
  // This public key names the temperature unit entry inside the defaultWeatherUnits facets.
  public static final String temperatureUnitFacetKey = "temperatureUnit";

  // These default facets map temperatureUnit to celsius and back the read-only defaultWeatherUnits
  // property.
  private static final BFacets WEATHER_STATION_DEFAULT_UNITS =
      BFacets.make(
          temperatureUnitFacetKey, degC);

  public static final BIcon ICON = BIcon.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/weatherService.png");

  /**
   * Slot for the <code>icon</code> property.
   *
   * @see BN4EMWeatherService#getIcon
   * @see BN4EMWeatherService#setIcon
   */
  public static final Property icon = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, BN4EMWeatherService.ICON, null);

  /**
   * Get the <code>icon</code> property.
   *
   * @see BN4EMWeatherService#icon
   */
  public BIcon getIcon() {
    return (BIcon) get(icon);
  }

  /**
   * Set the <code>icon</code> property.
   *
   * @see BN4EMWeatherService#icon
   */
  public void setIcon(BIcon v) {
    set(icon, v, null);
  }

  /**
   *
   * Slot for the <code>registerWeatherStation</code> property.
   *
   * @see BN4EMWeatherService#getRegisterWeatherStation
   * @see BN4EMWeatherService#setRegisterWeatherStation
   */
  public static final Property registerWeatherStation = newProperty(0, new BWeatherRegistration(), BFacets.make("fieldEditor", "n4EnergyManager:WeatherStationRegisterButton"));

  /**
   *
   * Get the <code>registerWeatherStation</code> property.
   *
   * @see BN4EMWeatherService#registerWeatherStation
   */
  public BWeatherRegistration getRegisterWeatherStation() {
    return (BWeatherRegistration) get(registerWeatherStation);
  }

  /**
   *
   * Set the <code>registerWeatherStation</code> property.
   *
   * @see BN4EMWeatherService#registerWeatherStation
   */
  public void setRegisterWeatherStation(BWeatherRegistration v) {
    set(registerWeatherStation, v, null);
  }

  /**
   * Slot for the <code>licenceMessage</code> property.
   *
   * @see BN4EMWeatherService#getLicenceMessage
   * @see BN4EMWeatherService#setLicenceMessage
   */
  public static final Property licenceMessage = newProperty(Flags.READONLY, "-", BFacets.make(BFacets.make(BFacets.make(BFacets.MULTI_LINE,BBoolean.TRUE),BFacets.make(BFacets.FIELD_WIDTH,120)),BFacets.make("LINES",3)));

  /**
   * Get the <code>licenceMessage</code> property.
   *
   * @see BN4EMWeatherService#licenceMessage
   */
  public String getLicenceMessage() {
    return getString(licenceMessage);
  }

  /**
   * Set the <code>licenceMessage</code> property.
   *
   * @see BN4EMWeatherService#licenceMessage
   */
  public void setLicenceMessage(String v) {
    // notifyLicenceExpiration is the writer here. It stores the message and URL on separate lines,
    // which the three-line multi-line facet displays.
    setString(licenceMessage, v, null);
  }

  /**
   * Slot for the <code>licenceStatus</code> property.
   *
   * @see BN4EMWeatherService#getLicenceStatus
   * @see BN4EMWeatherService#setLicenceStatus
   */
  public static final Property licenceStatus = newProperty(Flags.READONLY, "-", BFacets.make(BFacets.make(BFacets.MULTI_LINE,BBoolean.TRUE),BFacets.make(BFacets.FIELD_WIDTH,120)));

  /**
   * Get the <code>licenceStatus</code> property.
   *
   * @see BN4EMWeatherService#licenceStatus
   */
  public String getLicenceStatus() {
    return getString(licenceStatus);
  }

  /**
   * Set the <code>licenceStatus</code> property.
   *
   * @see BN4EMWeatherService#licenceStatus
   */
  public void setLicenceStatus(String v) {
    // doSyncLicence replaces the whole value with a freshly built plain-text report on each run.
    setString(licenceStatus, v, null);
  }

  /**
   * Slot for the <code>defaultWeatherUnits</code> property.
   *
   * @see BN4EMWeatherService#getDefaultWeatherUnits
   */
  public static final Property defaultWeatherUnits = newProperty(Flags.READONLY, WEATHER_STATION_DEFAULT_UNITS, null);

  /**
   * Get the <code>defaultWeatherUnits</code> property.
   *
   * @see BN4EMWeatherService#defaultWeatherUnits
   */
  public BFacets getDefaultWeatherUnits() {
    return (BFacets) get(defaultWeatherUnits);
  }

  /**
   * Set the <code>defaultWeatherUnits</code> property.
   *
   * @see BN4EMWeatherService#defaultWeatherUnits
   */
  public void setDefaultWeatherUnits(BFacets v) {
    set(defaultWeatherUnits, v, null);
  }

  /**
   * Slot for the <code>weatherSyncTimeout</code> property.
   *
   * @see BN4EMWeatherService#getWeatherSyncTimeout
   * @see BN4EMWeatherService#setWeatherSyncTimeout
   */
  public static final Property weatherSyncTimeout = newProperty(0, BRelTime.makeSeconds(20), BFacets.make(BFacets.make("min",BRelTime.makeSeconds(20)), BFacets.make("max",BRelTime.makeSeconds(300))));

  /**
   * Get the <code>weatherSyncTimeout</code> property.
   *
   * @see BN4EMWeatherService#weatherSyncTimeout
   */
  public BRelTime getWeatherSyncTimeout() {
    // started reads this value, and so does changed once the station is running.
    return (BRelTime) get(weatherSyncTimeout);
  }

  /**
   * Set the <code>weatherSyncTimeout</code> property.
   *
   * @see BN4EMWeatherService#weatherSyncTimeout
   */
  public void setWeatherSyncTimeout(BRelTime v) {
    set(weatherSyncTimeout, v, null);
  }
  //endregion Properties

  public static final BAbsTime WEATHER_HIS_START = BAbsTime.make(2020, BMonth.january, 1);

  // This is the slot name given to the single point that addWeatherStation puts under each new
  // station.
  private static final String weatherStationSlotName = "temperature";

  //region Actions
  /**
   * Slot for the <code>find</code> action.
   *
   * @see BN4EMWeatherService#find
   */
  public static final Action find = newAction(Flags.HIDDEN | Flags.SUMMARY, BString.make("London"), null);

  /**
   * Invoke the <code>find</code> action.
   *
   * @see BN4EMWeatherService#find
   */
  public BString find(BString parameter) {
    // The result is a JSON array string of search results. It is "[]" when the weather feature is
    // unlicensed.
    return (BString) invoke(find, parameter, null);
  }

  /**
   * Slot for the <code>register</code> action.
   *
   * @see BN4EMWeatherService#register
   */
  public static final Action register = newAction(Flags.HIDDEN, BString.make(""), null);

  /**
   * Invoke the <code>register</code> action.
   *
   * @see BN4EMWeatherService#register
   */
  public BBoolean register(BString parameter) {
    // The result is TRUE only when a new station was added.
    return (BBoolean) invoke(register, parameter, null);
  }

  /**
   * Slot for the <code>syncLicence</code> action.
   *
   * @see BN4EMWeatherService#syncLicence
   */
  public static final Action syncLicence = newAction(Flags.ASYNC, null);

  /**
   * Invoke the <code>syncLicence</code> action.
   *
   * @see BN4EMWeatherService#syncLicence
   */
  public void syncLicence() {
    // The flags make this call pass through post, which hands it to the worker pool, so it returns
    // before the sync has run.
    invoke(syncLicence, null, null);
  }
//endregion Actions

  //region Type
  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BN4EMWeatherService.class);
//endregion Type

  private List<BWeatherStation> weatherStations = Collections.emptyList();

  // Any parent other than BN4EnergyManager is rejected, so the BN4EnergyManager.get() lookups
  // below expect that manager to exist.
  @Override
  public boolean isParentLegal(BComponent parent) {
    return parent instanceof BN4EnergyManager;
  }

  // Each call takes a fresh snapshot of the current BWeatherStation children and wraps it
  // read-only, so later adds are not reflected in it.
  private List<BWeatherStation> getWeatherStations() {
    return Collections.unmodifiableList(Arrays.asList(getChildren(BWeatherStation.class)));
  }

  @Override
  public void started() throws Exception {
    // The timeout is set before the first sync so that the initial request already uses the
    // configured value.
    N4EmWeatherApi.setTimeout(getWeatherSyncTimeout());
    // The 12-hour schedule is created only if the feature is licensed when the component starts.
    if(isWeatherLicensed()) {
      syncLicence();
      Clock.schedulePeriodically(this, BRelTime.makeHours(12), syncLicence, null);
    }
  }


  @Override
  public void changed(Property property, Context context) {
    // Property changes made before the station is running, such as those during loading, are
    // ignored; started applies the initial timeout instead.
    if (Objects.isNull(Sys.getStation()) || !Sys.getStation().isRunning()){
      return;
    }
    if(property.equals(weatherSyncTimeout)) {
      N4EmWeatherApi.setTimeout(getWeatherSyncTimeout());
    }
  }


  @Override
  public IFuture post(Action action, BValue argument, Context cx) {
    if(action.equals(syncLicence)) {
      // If no energy manager is present, the invocation is not queued anywhere. In both cases null
      // is returned, so the caller gets no future.
      BN4EnergyManager.get().ifPresent(x -> x.getAggregatorWorkerPool().post(new Invocation(this, action, argument, cx)));
      return null;
    }
    return super.post(action, argument, cx);
  }

  public BString doFind(BString location) {

    // get() on the Optional throws NoSuchElementException when no energy manager exists.
    BN4EnergyManager ev = BN4EnergyManager.get().get();

    if(!ev.getLicenseManager().canUse(BFeatureName.weather)){
      return BString.make(new JSONArray().toString());
    }

    // geocode returns a Result rather than throwing, so failure is checked explicitly.
    Result<List<N4EmWeatherApi.SearchResult>> geocode = N4EmWeatherApi.geocode(location.getString());
    if(geocode.isFailure()){
      EV.WEATHER.log(Level.SEVERE, "Error geocoding location: " + location);
      EV.logException(geocode.asFailure().getErr());
      // The failure is logged together with its cause and then raised, so the action caller sees
      // an error instead of an empty list.
      throw new IllegalStateException("Error geocoding location: " + location);
    }

    JSONArray jsonArray = new JSONArray();

    // Each SearchResult is serialized with toJson and kept in the order the API returned them.
    // That is the same shape register later parses back with fromJson.
    geocode.getValue().forEach(x -> jsonArray.put(x.toJson()));

    EV.WEATHER.fine("Found " + geocode.getValue().size() + " results for " + location);
    EV.WEATHER.finest("Results: " + jsonArray.toString());

    return BString.make(jsonArray.toString());
  }

  // FALSE is returned when the feature is unlicensed, the JSON cannot be parsed, latitude,
  // longitude or name is missing, or the name already names a slot. Otherwise a station is added
  // and TRUE is returned.
  public BBoolean doRegister(BString data)
  {

    BN4EnergyManager ev = BN4EnergyManager.get().get();

    if(!ev.getLicenseManager().canUse(BFeatureName.weather)){
      return BBoolean.FALSE;
    }

    N4EmWeatherApi.SearchResult sr;
    try {
      sr = N4EmWeatherApi.SearchResult.fromJson(data.getString());
      // The exception thrown here is caught by the catch below, so missing fields end up logged
      // and returned as FALSE, the same as a parse error.
      if(Objects.isNull(sr.latitude) || Objects.isNull(sr.longitude) || Objects.isNull(sr.name)) {
        throw new IllegalStateException("Invalid data format : " + data);
      }
    }
    catch (Exception e) {
      EV.WEATHER.log(Level.SEVERE, "Invalid data format : " + data, e);
      return BBoolean.FALSE;
    }

    // The check covers every slot, properties included, so a location whose escaped name equals,
    // say, icon is also refused. It uses the same escaping as add, so two registrations of one
    // name cannot both succeed.
    if(Objects.nonNull(getSlot(SlotPath.escape(sr.name)))) {
      return BBoolean.FALSE;
    }
    addWeatherStation(sr);

    return BBoolean.TRUE;
  }

  private void addWeatherStation(N4EmWeatherApi.SearchResult sr)
  {
    // The new station starts enabled, and its position comes straight from the search result.
    BWeatherStation ws = new BWeatherStation();
    ws.setEnabled(true);
    ws.setLatitude(sr.latitude);
    ws.setLongitude(sr.longitude);
    // This add goes to the component tree with no explicit context, under the escaped name checked
    // in doRegister.
    add(SlotPath.escape(sr.name), ws);

    BWeatherStationPoint tempPt = new BWeatherStationPoint();
    // The point is added after the station is parented, named "temperature", so each registered
    // station starts with exactly one point.
    ws.add(weatherStationSlotName, tempPt);
  }

  private boolean isWeatherLicensed() {
    // The Optional is unwrapped without a check, so this throws if the energy manager is absent.
    BLicenseManager lm = BN4EnergyManager.get().get().getLicenseManager();
    return lm.canUse(BFeatureName.weather);
  }

  // The report is built as plain text: the configured location limit, then the registered
  // locations returned by the API.
  public void doSyncLicence() {
    Result<N4EmWeatherApi.LicenceInfoResp> result = N4EmWeatherApi.fetchLicenceInfo();

    // The limit stays 0 when no energy manager is found, and a limit of 0 also hides the location
    // list below.
    int weatherLocationsLimit = 0;
    Optional<BN4EnergyManager> n4em = BN4EnergyManager.get();
    if(n4em.isPresent()) {
      weatherLocationsLimit = n4em.get().getLicenseManager().getWeatherLocationsLimit();
    }
    PrintBuffer pb = new PrintBuffer();
    try (PrintStream ps = pb.printStream()) {

      ps.println("Licence Info");
      ps.println("============");
      ps.println();
      ps.println("Weather station limit : " + weatherLocationsLimit);
      ps.println();
      ps.println("Registered Locations");
      ps.println("====================");

      if(result.isSuccess()){
        N4EmWeatherApi.LicenceInfoResp info = result.getValue();
        // With a limit of 5 and locations [A, B], the report lists A and B on their own lines.
        // With a limit of 0, or no locations, it prints a single "-".
        if(info.locations.isEmpty() || weatherLocationsLimit == 0) {
          ps.println("-");
        }
        else {
          for(String location : info.locations){
            ps.println(location);
          }
        }
      }
      // On a failed fetch the list shows "-" and the error is logged at SEVERE level, but the
      // limit line is still reported.
      if(result.isFailure()){
        ps.println("-");
        EV.WEATHER.log(Level.SEVERE, "Error fetching licence info", result.asFailure().getErr());
      }

      // The status is set inside the try block, while the stream is still open, and it replaces
      // the previous report completely.
      setLicenceStatus(pb.toString());
    }
  }

  // This is package-private. It logs the failure and stores the message and the URL in
  // licenceMessage, separated by a line break.
  void notifyLicenceExpiration(String msg, String url) {
    EV.WEATHER.severe("Failed to fetch weather data: " + msg + " For more details view " + url);
    setLicenceMessage(msg + " \n " + url);
  }
}
