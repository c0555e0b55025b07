package com.telritec.n4energymanager.weather;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Weather location with its coordinates and BWeatherStationPoint children. licensed is read-only
 * to users and selects the icon. syncInterval defaults to 60 minutes and may not go below 30.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "icon",
    type = "BIcon",
    defaultValue = "NOT_LICENSED_ICON",
    flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "false",
    flags = Flags.SUMMARY
  ),
  @NiagaraProperty(
    name = "status",
    type = "String",
    defaultValue = "-",
    flags = Flags.READONLY | Flags.SUMMARY
  ),
  @NiagaraProperty(
    name = "licensed",
    type = "boolean",
    defaultValue = "false",
    flags = Flags.READONLY | Flags.SUMMARY
  ),
  @NiagaraProperty(
    name = "latitude",
    type = "double",
    defaultValue = "0.0",
    flags = Flags.SUMMARY
  ),
  @NiagaraProperty(
    name = "longitude",
    type = "double",
    defaultValue = "0.0",
    flags = Flags.SUMMARY
  ),
  @NiagaraProperty(
    name = "syncInterval",
    type = "BRelTime",
    defaultValue = "BRelTime.makeMinutes(60)",
    flags = Flags.SUMMARY,
    facets = @Facet(name = "BFacets.MIN", value = "BRelTime.makeMinutes(30)")
  ),
  @NiagaraProperty(
          name = "isLocalWeatherStation",
          type = "boolean",
          defaultValue = "true",
          flags = Flags.READONLY
  )
})
public class BWeatherStation extends BComponent {
//@formatter:off

  public static final BIcon LICENSED_ICON = BIcon.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/weatherStation.png");
  public static final BIcon NOT_LICENSED_ICON = BIcon.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/weatherStationStar.png");

  /**
   * Slot for the <code>icon</code> property.
   *
   * @see BWeatherStation#getIcon
   * @see BWeatherStation#setIcon
   */
  public static final Property icon = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, BWeatherStation.NOT_LICENSED_ICON, null);

  /**
   * Get the <code>icon</code> property.
   *
   * @see BWeatherStation#icon
   */
  public BIcon getIcon() {
    return (BIcon) get(icon);
  }

  /**
   * Set the <code>icon</code> property.
   *
   * @see BWeatherStation#icon
   */
  public void setIcon(BIcon v) {
    set(icon, v, null);
  }

  /**
   * Slot for the <code>enabled</code> property.
   *
   * @see BWeatherStation#getEnabled
   * @see BWeatherStation#setEnabled
   */
  public static final Property enabled = newProperty(Flags.SUMMARY, false, null);

  /**
   * Get the <code>enabled</code> property.
   *
   * @see BWeatherStation#enabled
   */
  public boolean getEnabled() {
    return getBoolean(enabled);
  }

  /**
   * Set the <code>enabled</code> property.
   *
   * @see BWeatherStation#enabled
   */
  public void setEnabled(boolean v) {
    setBoolean(enabled, v, null);
  }

  /**
   * Slot for the <code>status</code> property.
   *
   * @see BWeatherStation#getStatus
   * @see BWeatherStation#setStatus
   */
  public static final Property status = newProperty(Flags.READONLY | Flags.SUMMARY, "-", null);

  /**
   * Get the <code>status</code> property.
   *
   * @see BWeatherStation#status
   */
  public String getStatus() {
    return getString(status);
  }

  /**
   * Set the <code>status</code> property.
   *
   * @see BWeatherStation#status
   */
  public void setStatus(String v) {
    setString(status, v, null);
  }

  /**
   * Slot for the <code>licensed</code> property.
   *
   * @see BWeatherStation#getLicensed
   * @see BWeatherStation#setLicensed
   */
  public static final Property licensed = newProperty(Flags.READONLY | Flags.SUMMARY, false, null);

  /**
   * Get the <code>licensed</code> property.
   *
   * @see BWeatherStation#licensed
   */
  public boolean getLicensed() {
    return getBoolean(licensed);
  }

  /**
   * Set the <code>licensed</code> property.
   *
   * @see BWeatherStation#licensed
   */
  public void setLicensed(boolean v) {
    setBoolean(licensed, v, null);
  }

  /**
   * Slot for the <code>latitude</code> property.
   *
   * @see BWeatherStation#getLatitude
   * @see BWeatherStation#setLatitude
   */
  public static final Property latitude = newProperty(Flags.SUMMARY, 0.0, null);

  /**
   * Get the <code>latitude</code> property.
   *
   * @see BWeatherStation#latitude
   */
  public double getLatitude() {
    return getDouble(latitude);
  }

  /**
   * Set the <code>latitude</code> property.
   *
   * @see BWeatherStation#latitude
   */
  public void setLatitude(double v) {
    setDouble(latitude, v, null);
  }

  /**
   * Slot for the <code>longitude</code> property.
   *
   * @see BWeatherStation#getLongitude
   * @see BWeatherStation#setLongitude
   */
  public static final Property longitude = newProperty(Flags.SUMMARY, 0.0, null);

  /**
   * Get the <code>longitude</code> property.
   *
   * @see BWeatherStation#longitude
   */
  public double getLongitude() {
    return getDouble(longitude);
  }

  /**
   * Set the <code>longitude</code> property.
   *
   * @see BWeatherStation#longitude
   */
  public void setLongitude(double v) {
    setDouble(longitude, v, null);
  }

  /**
   * Slot for the <code>syncInterval</code> property.
   *
   * @see BWeatherStation#getSyncInterval
   * @see BWeatherStation#setSyncInterval
   */
  public static final Property syncInterval = newProperty(Flags.SUMMARY, BRelTime.makeMinutes(60), BFacets.make(BFacets.MIN,BRelTime.makeMinutes(30)));

  /**
   * Get the <code>syncInterval</code> property.
   *
   * @see BWeatherStation#syncInterval
   */
  public BRelTime getSyncInterval() {
    return (BRelTime) get(syncInterval);
  }

  /**
   * Set the <code>syncInterval</code> property.
   *
   * @see BWeatherStation#syncInterval
   */
  public void setSyncInterval(BRelTime v) {
    set(syncInterval, v, null);
  }

  /**
   * Slot for the <code>isLocalWeatherStation</code> property.
   *
   * @see BWeatherStation#getIsLocalWeatherStation
   * @see BWeatherStation#setIsLocalWeatherStation
   */
  public static final Property isLocalWeatherStation = newProperty(Flags.READONLY, true, null);

  /**
   * Get the <code>isLocalWeatherStation</code> property.
   *
   * @see BWeatherStation#isLocalWeatherStation
   */
  public boolean getIsLocalWeatherStation() {
    return getBoolean(isLocalWeatherStation);
  }

  /**
   * Set the <code>isLocalWeatherStation</code> property.
   *
   * @see BWeatherStation#isLocalWeatherStation
   */
  public void setIsLocalWeatherStation(boolean v) {
    setBoolean(isLocalWeatherStation, v, null);
  }

//@formatter:on

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  //@formatter:off
  @Override
  public Type getType() { return TYPE; }
  /**
   * Type of BWeatherStation.
   */
  public static final Type TYPE = Sys.loadType(BWeatherStation.class);
  //@formatter:on

  @Override
  public void changed(Property property, Context context) {
    // Changes made while the station is not running are ignored. started() sets the icon from
    // licensed, so a value loaded with the station is still shown.
    if (Objects.isNull(Sys.getStation()) || !Sys.getStation().isRunning()){
      return;
    }

    // A new interval makes every weather point set up its poll again.
    if(property.equals(syncInterval)) {
      getWeatherPoints().forEach(BWeatherStationPoint::setupPoll);
    }

    if(property.equals(licensed)) {
      if(getLicensed()) {
        setIcon(LICENSED_ICON);
      }
      else {
        setIcon(NOT_LICENSED_ICON);
      }
    }
    // A moved station notifies only its temperature point, if it has one.
    if(property.equals(latitude) || property.equals(longitude)) {
      getWeatherPoint(BWeatherPointType.temperature).ifPresent(weatherPoint -> weatherPoint.notifyWeatherLocationChange(true));
    }
    // Runs after every property change, not only the ones handled above.
    updateLicenceStatus();
  }

  // A fresh list of point children on every call.
  private List<BWeatherStationPoint> getWeatherPoints() {
    return Arrays.asList(getChildren(BWeatherStationPoint.class));
  }

  @Override
  public void started() throws Exception {
    if(getLicensed()) {
      setIcon(LICENSED_ICON);
    }
    else {
      setIcon(BWeatherStation.NOT_LICENSED_ICON);
    }
  }

  // Adding any child slot re-evaluates isLocalWeatherStation.
  @Override
  public void added(Property property, Context context) {
    updateLicenceStatus();
  }

  // Removing any child slot re-evaluates isLocalWeatherStation.
  @Override
  public void removed(Property property, BValue oldValue, Context context) {
    updateLicenceStatus();
  }

  // isLocalWeatherStation is true only when no child point has exactly the BWeatherStationPoint
  // type; points of a subtype do not count. The value is derived, so a manual setting is
  // overwritten on the next property change, add or remove.
  private void updateLicenceStatus() {
    setIsLocalWeatherStation(getWeatherPoints().stream().noneMatch(s -> s.getType().equals(BWeatherStationPoint.TYPE)));

  }

  // Returns the first point whose pointType matches, or empty if none does.
  public Optional<BWeatherStationPoint> getWeatherPoint(BWeatherPointType pointType) {
    return getWeatherPoints().stream().filter(s -> s.getPointType().equals(pointType)).findFirst();
  }

  // Expects the parent to be a BN4EMWeatherService; any other parent type throws
  // ClassCastException.
  public BN4EMWeatherService getWeatherService() {
    return (BN4EMWeatherService) getParent();
  }

  // Shows the status text only when the station is neither licensed nor local; otherwise the
  // default component text is used.
  @Override
  public String toString(Context context) {
    if(!getLicensed() && !getIsLocalWeatherStation()) {
      return getStatus();
    }

    return super.toString(context);
  }

}
