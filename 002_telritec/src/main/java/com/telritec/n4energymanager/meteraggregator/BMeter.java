package com.telritec.n4energymanager.meteraggregator;

import com.telritec.energyvision.aggregator.DataIntegrityException;
import com.telritec.energyvision.aggregator.Interval;
import com.telritec.energyvision.aggregator.TimeSeries;
import com.telritec.n4energymanager.core.EvDatabase;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.license.MeterMetrics;
import com.telritec.n4energymanager.meteraggregator.alarms.BDataQualitySettings;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;
import com.tridium.bacnet.history.BBacnetNumericTrendRecord;

import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties(
		{
				// Status is transient and reset on clone. It is rewritten on every process run
				// from the threshold warnings.
				@NiagaraProperty( name="status", type="String",defaultValue="", flags= Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, facets= {@Facet("BFacets.make(BFacets.FIELD_WIDTH,120)")}),
				@NiagaraProperty( name="ord", type="BOrd",defaultValue="BOrd.NULL",facets = {}, flags= Flags.SUMMARY),
				@NiagaraProperty( name="exceededMeterLimit", type="boolean",  defaultValue = "false" , flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN),
				@NiagaraProperty( name="scalingFactor", type="double",  defaultValue = "1" , flags = Flags.SUMMARY ,
						facets= {@Facet("BFacets.makeNumeric(null, 10, (1/1000000000), Double.MAX_VALUE)")}),
				@NiagaraProperty( name="meterType", type="BMeterType",defaultValue="BMeterType.accumulative",facets = {}, flags= Flags.SUMMARY),
				@NiagaraProperty( name="units", type="String", defaultValue = "", flags = Flags.READONLY | Flags.SUMMARY),
				@NiagaraProperty( name="meterEffect", type="boolean",defaultValue="true", facets = {@Facet("BFacets.makeBoolean(\"Additive\", \"Subtractive\")")}, flags= Flags.SUMMARY),
				@NiagaraProperty( name="meterRollOverValue", type="double", defaultValue = "0", flags = Flags.SUMMARY ),
				@NiagaraProperty( name="meterHistoryTolerance", type="double", defaultValue = "2000", flags = Flags.SUMMARY ),
				@NiagaraProperty( name="interval", type="BInterval",defaultValue="BInterval.DEFAULT" , flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN),
				@NiagaraProperty( name="cov", type="boolean",defaultValue="true" , flags = Flags.READONLY),
				@NiagaraProperty(name="integrity", type="BStatusNumeric",defaultValue="new BStatusNumeric(0.0, BStatus.nullStatus)" , flags = Flags.READONLY | Flags.SUMMARY),
				@NiagaraProperty( name="offline", type="boolean",defaultValue="false", flags= Flags.READONLY | Flags.SUMMARY),
				@NiagaraProperty( name="offlineThreshold", type="BWritableInterval",defaultValue="OFFLINE_DEFAULT_NULL", flags= Flags.SUMMARY | Flags.DEFAULT_ON_CLONE),
				@NiagaraProperty( name="offlineSince", type="BAbsTime",defaultValue="BAbsTime.make(0)", flags= Flags.READONLY | Flags.HIDDEN),
				@NiagaraProperty( name="inactive", type="boolean",defaultValue="false", flags= Flags.READONLY | Flags.SUMMARY),
				@NiagaraProperty( name="inactiveThreshold", type="BWritableInterval",defaultValue="INACTIVE_DEFAULT_NULL", flags= Flags.SUMMARY | Flags.DEFAULT_ON_CLONE),
				@NiagaraProperty( name="inactiveSince", type="BAbsTime", defaultValue="BAbsTime.make(0)", flags= Flags.READONLY | Flags.HIDDEN),
				@NiagaraProperty( name = "firstTimeStamp", type = "BAbsTime", defaultValue = "BAbsTime.make(0)", flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN),
				@NiagaraProperty( name = "lastTimeStamp", type = "BAbsTime", defaultValue = "BAbsTime.make(0)", flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN)
		}
	)
@NiagaraAction(name="updateUnits", flags= Flags.HIDDEN | Flags.ASYNC)

public class BMeter extends BComponent {

//region Properties


public BMeter(){}

/**
 * Constructs a {@code BMeter()} with the given Ord
 **/
public BMeter(BOrd ord){
	setOrd(ord);}

// These defaults carry null status so that getThreshold resolves them through the service rather
// than using their own amount.
static public BWritableInterval OFFLINE_DEFAULT_NULL = BWritableInterval.getIntervalWithNullStatus(BDataQualitySettings.OFFLINE_DEFAULT);
static public BWritableInterval INACTIVE_DEFAULT_NULL = BWritableInterval.getIntervalWithNullStatus(BDataQualitySettings.INACTIVE_DEFAULT);


/**
 * Slot for the {@code status} property.
 * @see #getStatus
 * @see #setStatus
 */
public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, "", BFacets.make(BFacets.FIELD_WIDTH, 120));

/**
 * Get the {@code status} property.
 * @see #status
 */
public String getStatus() {
	return getString(status);
}

/**
 * Set the {@code status} property.
 * @see #status
 */
public void setStatus(String v) {
	setString(status, v, null);
}

/**
 * Slot for the {@code ord} property.
 * @see #getOrd
 * @see #setOrd
 */
public static final Property ord = newProperty(Flags.SUMMARY, BOrd.NULL, null);

/**
 * Get the {@code ord} property.
 * @see #ord
 */
public BOrd getOrd() {
	return (BOrd)get(ord);
}

/**
 * Set the {@code ord} property.
 * @see #ord
 */
public void setOrd(BOrd v) {
	set(ord, v, null);
}

/**
 * Slot for the {@code exceededMeterLimit} property.
 * @see #getExceededMeterLimit
 * @see #setExceededMeterLimit
 */
public static final Property exceededMeterLimit = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, false, null);

/**
 * Get the {@code exceededMeterLimit} property.
 * @see #exceededMeterLimit
 */
public boolean getExceededMeterLimit() {
	return getBoolean(exceededMeterLimit);
}

/**
 * Set the {@code exceededMeterLimit} property.
 * @see #exceededMeterLimit
 */
public void setExceededMeterLimit(boolean v) {
	setBoolean(exceededMeterLimit, v, null);
}

/**
 * Slot for the {@code scalingFactor} property.
 * @see #getScalingFactor
 * @see #setScalingFactor
 */
public static final Property scalingFactor = newProperty(Flags.SUMMARY, 1, BFacets.makeNumeric(null, 10, 0.0, Double.MAX_VALUE));

/**
 * Get the {@code scalingFactor} property.
 * @see #scalingFactor
 */
public double getScalingFactor() {
	return getDouble(scalingFactor);
}

/**
 * Set the {@code scalingFactor} property.
 * @see #scalingFactor
 */
public void setScalingFactor(double v) {
	setDouble(scalingFactor, v, null);
}

/**
 * Slot for the {@code meterType} property.
 * @see #getMeterType
 * @see #setMeterType
 */
public static final Property meterType = newProperty(Flags.SUMMARY, BMeterType.accumulative, null);

/**
 * Get the {@code meterType} property.
 * @see #meterType
 */
public BMeterType getMeterType() {
	return (BMeterType)get(meterType);
}

/**
 * Set the {@code meterType} property.
 * @see #meterType
 */
public void setMeterType(BMeterType v) {
	set(meterType, v, null);
}


/**
 * Slot for read only unit property
 * @see #getUnits
 * @see #setUnits
 */
public static final Property units = newProperty(Flags.READONLY | Flags.SUMMARY, "", null);

/**
 * Get unit property
 * @see #units
 */
public String getUnits() {
	return getString(units);
}

/**
 * Set unit property
 * @see #units
 */
public void setUnits(String v) {
	setString(units, v, null);
}

/**
 * Slot for the {@code meterEffect} property.
 * @see #getMeterEffect
 * @see #setMeterEffect
 */
public static final Property meterEffect = newProperty(Flags.SUMMARY, true, BFacets.makeBoolean("Additive", "Subtractive"));

/**
 * Get the {@code meterEffect} property.
 * @see #meterEffect
 */
public boolean getMeterEffect() {
	return getBoolean(meterEffect);
}

/**
 * Set the {@code meterEffect} property.
 * @see #meterEffect
 */
public void setMeterEffect(boolean v) {
	setBoolean(meterEffect, v, null);
}

/**
 * Slot for the {@code meterRollOverValue} property.
 * @see #getMeterRollOverValue
 * @see #setMeterRollOverValue
 */
public static final Property meterRollOverValue = newProperty(Flags.SUMMARY, 0, null);

/**
 * Get the {@code meterRollOverValue} property.
 * @see #meterRollOverValue
 */
public double getMeterRollOverValue() {
	return getDouble(meterRollOverValue);
}

/**
 * Set the {@code meterRollOverValue} property.
 * @see #meterRollOverValue
 */
public void setMeterRollOverValue(double v) {
	setDouble(meterRollOverValue, v, null);
}

/**
 * Slot for the {@code meterHistoryTolerance} property.
 * @see #getMeterHistoryTolerance
 * @see #setMeterHistoryTolerance
 */
public static final Property meterHistoryTolerance = newProperty(Flags.SUMMARY, 2000, null);

/**
 * Get the {@code meterHistoryTolerance} property.
 * @see #meterHistoryTolerance
 */
public double getMeterHistoryTolerance() {
	return getDouble(meterHistoryTolerance);
}

/**
 * Set the {@code meterHistoryTolerance} property.
 * @see #meterHistoryTolerance
 */
public void setMeterHistoryTolerance(double v) {
	setDouble(meterHistoryTolerance, v, null);
}

/**
 * Slot for the {@code interval} property.
 * @see #getInterval
 * @see #setInterval
 */
public static final Property interval = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, BInterval.DEFAULT, null);

/**
 * Get the {@code interval} property.
 * @see #interval
 */
public BInterval getInterval() {
	return (BInterval)get(interval);
}

/**
 * Set the {@code interval} property.
 * @see #interval
 */
public void setInterval(BInterval v) {
	set(interval, v, null);
}

/**
 * Slot for the {@code cov} property.
 * @see #getCov
 * @see #setCov
 */
public static final Property cov = newProperty(Flags.READONLY, true, null);

/**
 * Get the {@code cov} property.
 * @see #cov
 */
public boolean getCov() {
	return getBoolean(cov);
}

/**
 * Set the {@code cov} property.
 * @see #cov
 */
public void setCov(boolean v) {
	setBoolean(cov, v, null);
}

//region Integrity
/**
 * Slot for the {@code integrity} property.
 * @see #getIntegrity
 * @see #setIntegrity
 */
public static final Property integrity = newProperty(Flags.READONLY | Flags.SUMMARY, new BStatusNumeric(0.0, BStatus.nullStatus), null);

/**
 * Get the {@code integrity} property.
 * @see #integrity
 */
public BStatusNumeric getIntegrity(){
	return (BStatusNumeric)get(integrity);
}

/**
 * Set the {@code integrity} property.
 * @see #integrity
 */
public void setIntegrity(BStatusNumeric v){
	set(integrity, v, null);
}
//endregion Integrity

//region Offline
/**
 * Slot for the {@code offline} property.
 * @see #getOffline
 * @see #setOffline
 */
public static final Property offline = newProperty(Flags.READONLY | Flags.SUMMARY, false, null);

/**
 * Get the {@code offline} property.
 * @see #offline
 */
public boolean getOffline(){
	return getBoolean(offline);
}

/**
 * Set the {@code offline} property.
 * @see #offline
 */
public void setOffline(boolean v){
	setBoolean(offline, v, null);
}
//endregion Offline

/**
 * Slot for the {@code offlineThreshold} property.
 * @see #getOfflineThreshold
 * @see #setOfflineThreshold
 */
public static final Property offlineThreshold  = newProperty(Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, BMeter.OFFLINE_DEFAULT_NULL, null);

/**
 * Get the {@code offlineThreshold} property.
 * @see #offlineThreshold
 */
public BWritableInterval getOfflineThreshold() {return (BWritableInterval)get(offlineThreshold);}

/**
 * Set the {@code offlineThreshold} property.
 * @see #offlineThreshold
 */
public void setOfflineThreshold(BWritableInterval v){set(offlineThreshold, v, null);}

/**
 * Slot for the {@code offlineSince} property.
 * @see #getOfflineSince
 * @see #setOfflineSince
 */
public static final Property offlineSince = newProperty(Flags.READONLY | Flags.HIDDEN, BAbsTime.make(0), null);

/**
 * Get the {@code offlineSince} property.
 * @see #offlineSince
 */
public BAbsTime getOfflineSince() {return (BAbsTime)get(offlineSince);}

/**
 * Set the {@code offlineSince} property.
 * @see #offlineSince
 */
public void setOfflineSince(BAbsTime v){set(offlineSince, v, null);}

//region Inactive
/**
 * Slot for the {@code inactive} property.
 * @see #getInactive
 * @see #setInactive
 */
public static final Property inactive = newProperty(Flags.READONLY | Flags.SUMMARY, false, null);

/**
 * Get the {@code inactive} property.
 * @see #inactive
 */
public boolean getInactive(){
	return getBoolean(inactive);
}

/**
 * Set the {@code inactive} property.
 * @see #inactive
 */
public void setInactive(boolean v){
	setBoolean(inactive, v, null);
}
//endregion Inactive


/**
 * Slot for the {@code inactiveThreshold} property.
 * @see #getInactiveThreshold
 * @see #setInactiveThreshold
 */
public static final Property inactiveThreshold  = newProperty(Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, BMeter.INACTIVE_DEFAULT_NULL, null);

/**
 * Get the {@code inactiveThreshold} property.
 * @see #inactiveThreshold
 */
public BWritableInterval getInactiveThreshold(){
	return (BWritableInterval)get(inactiveThreshold);}

/**
 * Set the {@code inactiveThreshold} property.
 * @see #inactiveThreshold
 */
public void setInactiveThreshold(BWritableInterval v){set(inactiveThreshold, v, null);}

/**
 * Slot for the {@code inactiveSince} property.
 * @see #getInactiveSince
 * @see #setInactiveSince
 */
public static final Property inactiveSince = newProperty(Flags.READONLY | Flags.HIDDEN, BAbsTime.make(0), null);

/**
 * Get the {@code inactiveSince} property.
 * @see #inactiveSince
 */
public BAbsTime getInactiveSince(){
	return (BAbsTime)get(inactiveSince);}

/**
 * Set the {@code inactiveSince} property.
 * @see #inactiveSince
 */
public void setInactiveSince(BAbsTime v){set(inactiveSince, v, null);}

/**
 * Slot for the {@code firstTimeStamp} property.
 * @see #getFirstTimeStamp()
 * @see #setFirstTimeStamp(BAbsTime v)
 */
public static final Property firstTimeStamp = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, BAbsTime.make(0), null);

/**
 * Get the {@code firstTimeStamp} property.
 * @see #firstTimeStamp
 */
public BAbsTime getFirstTimeStamp() {return (BAbsTime) get(firstTimeStamp);}

/**
 * Set the {@code firstTimeStamp} property.
 * @see #firstTimeStamp
 */
public void setFirstTimeStamp(BAbsTime v) { set(firstTimeStamp, v, null); }


/**
 * Slot for the {@code lastTimeStamp} property.
 * @see #getLastTimeStamp()
 * @see #setLastTimeStamp(BAbsTime v)
 */
public static final Property lastTimeStamp = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, BAbsTime.make(0), null);

/**
 * Get the {@code lastTimeStamp} property.
 * @see #lastTimeStamp
 */
public BAbsTime getLastTimeStamp() {return (BAbsTime) get(lastTimeStamp);}

/**
 * Set the {@code lastTimeStamp} property.
 * @see #lastTimeStamp
 */
public void setLastTimeStamp(BAbsTime v) { set(lastTimeStamp, v, null); }

//endregion Properties

//region Actions
/**
 * Slot for the {@code updateUnits} action.
 * @see #updateUnits()
 */
public static final Action updateUnits = newAction(Flags.HIDDEN | Flags.ASYNC, null);

/**
 * Invoke the {@code updateUnits} action.
 * @see #updateUnits
 */
public void updateUnits() {
	invoke(updateUnits, null, null);
}

//endregion

@Override
public Type getType() {
	return TYPE;
}

public static final Type TYPE = Sys.loadType(BMeter.class);
private BMeterAggregator ownerComp;
private static Logger LOGGER = Logger.getLogger("n4em");



//region BMeterAggregator Access
private BMeterAggregator getAggregator(){  // cache the parent aggregator
	if(ownerComp == null){
		ownerComp = (BMeterAggregator) getParent();
	}
	return ownerComp;
}
//endregion

/**
 * Determine which threshold to use and pass it to be resolved (Offline/Inactive)
 * @param isOffline flag to determine which threshold override to use -- Offline or Inactive
 */
public Interval getThreshold(boolean isOffline){
	// A threshold whose amount has null status means "not set on this meter". It defers to the
	// service setting, so the null-status defaults below make new meters follow the service.
	BWritableInterval thisThreshold = isOffline ? getOfflineThreshold() : getInactiveThreshold();

	// If threshold status is null -> grab the threshold from the service
	if(thisThreshold.getAmount().getStatus().equals(BStatus.nullStatus) ){
		return getThresholdFromService(isOffline);
	}
	// Quantity had an actual value
	else{
		return thisThreshold.toInterval();
	}
}

/**
 * Grab the offline or inactive threshold from the service settings, falling back to the defaults when no service is present
 */
public Interval getThresholdFromService(boolean isOffline){

	// With no BN4EnergyManager service present, the fixed BDataQualitySettings defaults are used
	// instead.
	Optional<BN4EnergyManager> serviceOptional = BN4EnergyManager.get();
	if (serviceOptional.isPresent()){
		BDataQualitySettings dataQualitySettings = serviceOptional.get().getDataQuality();
		BWritableInterval serviceThreshold;
		if(isOffline) {

			serviceThreshold = dataQualitySettings.getOfflineThreshold();
		}
		else {
			serviceThreshold = dataQualitySettings.getInactiveThreshold();
		}
		return serviceThreshold.toInterval();
	}
	// Couldn't grab the service settings -> use the defaults
	else{
		return isOffline ? BDataQualitySettings.OFFLINE_DEFAULT.toInterval() : BDataQualitySettings.INACTIVE_DEFAULT.toInterval();
	}
}

//region Lifecycle
@Override
public void changed(Property property, Context context)
{
	// The registration key is the ord. previousOrd must be updated after the unregister/register
	// pair below, or the next ord change would unregister the wrong history.
	if(property.equals(ord))
	{
		// Before the station is started or while not running, only previousOrd, the limit flag and
		// units are refreshed. Registration is left to started().
		if(Sys.isStationStarted() && isRunning())
		{
			// The component exists already and has been registered before
			if(!getOrd().equals(previousOrd)){
				// Meter history has changed -> unregister the previous one and register the new one
				MeterMetrics.unRegister(previousOrd,getAggregator());
			}
			// This runs on every ord change, including a repeat of the same ord.
			MeterMetrics.register(getOrd(),getAggregator()); // Update the mappings if needed
		}
		// This is updated even when not running, so started() and a later change see the current
		// ord.
		previousOrd = getOrd();
		// This runs after the register/unregister calls above.
		updateExceededStatus(); // Are we exceeding the limit ?
		// An ord that does not resolve gives empty units rather than an exception.
		String historyUnits = getHistoryUnits();
		setUnits(historyUnits);
	}
}


@Override
public void started() throws Exception{
	// previousOrd must match the ord that was registered, so the first changed() after start can
	// unregister it.
	previousOrd = getOrd();
	MeterMetrics.register(getOrd(), getAggregator()); // New component -> register itself with the service
	updateExceededStatus();
}

@Override
public void stopped() throws Exception
{
	// This unregisters the current ord. It pairs with the register in started() or the latest
	// changed().
	MeterMetrics.unRegister(getOrd() , getAggregator()); // Remove myself from the service
}

final void updateExceededStatus(){ setExceededMeterLimit(MeterMetrics.checkExceededMeterLimit(getOrd()));}


// The ord is resolved against the parent only to check it names a history. A failure is shown
// inline and logged instead of being thrown.
@Override public String toString(Context context)
{
	StringBuilder buff = new StringBuilder();
	// The limit prefix is shown even when the ord is null or invalid.
	if (getExceededMeterLimit()) {buff.append("**METER LIMIT EXCEEDED** ");}
	if(!getOrd().isNull())
	{
		try
		{
			BObject o = getOrd().get(getParent());
			if(!(o instanceof BIHistory)) { throw new Exception("Invalid History Ord!");	}
			buff.append("Name : ");
			buff.append(getName());
			buff.append(" | ORD : ");
			buff.append(getOrd());
		}
		catch (Exception e)
		{
			buff.append("Exception in Ord: "); buff.append(e.getMessage());
			EV.logException(e);
		}


	}
	else{
		buff.append("Choose a valid history ORD.");
	}

	return buff.toString();
}
//endregion

//region Work

/**
 * Reads the meter's history from the given time until now, builds a time series from it, saves that to the
 * EV database and updates the interval, offline, inactive and status properties of this meter.
 *
 * @param startTime the time from which the history is queried
 */
public TimeSeries process(final BAbsTime startTime){

	//region Initialize earlier
	BIHistory history = getHistory();
	HistorySpaceConnection dbConnection = EV.getDbConnection();

	EvLog.trace(getHandle() + " | Processing meter " +history.getId().encodeToString());
	//endregion initialize

	//region History Query
	BITable<BHistoryRecord> table = dbConnection.timeQuery(history, startTime, BAbsTime.now());

	//region DB Set extreme times
	setFirstTimeStamp(dbConnection.getFirstTimestamp(history));
	setLastTimeStamp(dbConnection.getLastTimestamp(history));
	//endregion
	Cursor<BHistoryRecord> dbCursor = table.cursor();
	//endregion


	//region Set up time series with interval bounds
	// this "min integrity" is a percentage; it is converted to a fraction, so a good record will have an integrity of 1.0 (100%)
	double integrityThreshold = getAggregator().getDataQualityAlarms().getMinimumIntegrity() / 100.0;
	int tolerance = getAggregator().getDataQualityAlarms().getIntervalTolerance();
	// The series takes the interval tolerance and the integrity fraction. For example, a minimum
	// integrity of 95 gives 0.95.
	TimeSeries dbResult = new  TimeSeries(tolerance, integrityThreshold);
	//endregion

	//region Process historical data into the time series
	buildTimeSeries(dbCursor, dbResult);
	// The cursor is closed once all records have been consumed, before the series itself is
	// closed.
	dbCursor.close();
	//endregion
	
	dbResult.close();
	//region Save Data
	try
	{
		// Save to EV database
		EvDatabase.save(history,dbResult);
	}
	catch (Exception e)
	{
		// A failed save is only logged. Data quality is still determined and the series is still
		// returned.
		EvLog.error("Failed to meter to EV database", e);
	}

	//endregion

	//region Data Quality determinations
	Interval inputInterval = BInterval.DEFAULT.toInterval();

	// Thresholds are resolved on every call, so a change to the service settings applies on the
	// next process run.
	Interval offlineThreshold = getThreshold(true);
	Interval inactiveThreshold = getThreshold(false);

	// When getInputInterval throws DataIntegrityException, the meter is treated as COV. Offline is
	// forced false, interval and integrity are hidden, and inputInterval keeps the
	// BInterval.DEFAULT value, which the threshold warnings below then compare against.
	try
	{
		// Attempt to infer the trend's interval
		inputInterval = dbResult.getInputInterval();
		LOGGER.finest("Interval meter detected at save: " + inputInterval);
		setInterval(new BInterval(inputInterval));
		setCov(false);
		setFlags(interval, Flags.SUMMARY);
		// setFlags replaces the whole flag set, so the next line ORs READONLY back onto integrity.
		setFlags(integrity, Flags.SUMMARY);
		setFlags(integrity, getFlags(integrity) | Flags.READONLY);
		// Offline is only evaluated for interval meters. offlineSince is written only when offline
		// is true and otherwise keeps its previous value.
		boolean offline = dbResult.isOffline(offlineThreshold);
		setOffline(offline);
		if (offline)
		{
			long lastTime = dbResult.getLastTime();
			setOfflineSince(BAbsTime.make(lastTime));
		}
	}
	catch (DataIntegrityException e)
	{
		LOGGER.finest("COV meter detected at save: " + e.getMessage());
		setOffline(false);
		setCov(true);
		setFlags(interval, Flags.HIDDEN);
		setFlags(integrity, Flags.HIDDEN);
	}

	// Thresholds and the input interval are compared in whole seconds. A threshold shorter than
	// the detected interval can flag a meter before a single record is due.
	boolean isOfflineThresholdWarning = (offlineThreshold.toSeconds() < inputInterval.toSeconds());
	boolean isInactiveThresholdWarning = (inactiveThreshold.toSeconds() < inputInterval.toSeconds());

	// When both warnings apply they are merged into one status. Otherwise the offline warning wins
	// over the inactive one, and no warning clears the status to an empty string.
	if (isOfflineThresholdWarning && isInactiveThresholdWarning) {setStatus("Warning: Offline/Inactive threshold is smaller than history interval");}
	else
	{
		if (isOfflineThresholdWarning) {setStatus("Warning: Offline threshold is smaller than history interval");}
		else
		{
			if (isInactiveThresholdWarning) { setStatus("Warning: Inactive threshold is smaller than history interval"); }
			else { setStatus("");}
		}
	}

	// Inactive defaults to false. It becomes true only when getInactiveStart returns without
	// throwing, and inactiveSince is written only in that case.
	boolean inactive = false;
	try
	{
		long inactiveSince = dbResult.getInactiveStart(inactiveThreshold);
		inactive = true;
		setInactiveSince(BAbsTime.make(inactiveSince));
	}
	catch (DataIntegrityException e)
	{
		EvLog.trace("inactivity calculation response: " + e.getMessage());
	}
	setInactive(inactive);
	//endregion


	return dbResult;
}

// Records are read in cursor order. Only numeric trend records with a valid status and a finite
// value are added. The first record of any other type ends the loop, so no later records reach the
// series. A null cursor leaves the series empty.
private void buildTimeSeries(Cursor<BHistoryRecord> cursor, TimeSeries series)
{
	if (cursor == null) { return; }
	while (cursor.next())
	{
		BHistoryRecord rec = cursor.get();
		if (rec instanceof BNumericTrendRecord)
		{
			BNumericTrendRecord record = (BNumericTrendRecord) rec;
			BStatus currentStatus = record.getStatus();
			double value = record.getValue();
			// Skip records with an invalid status or a non-finite value
			if (currentStatus.isValid() && !BDouble.make(value).equals(BDouble.NaN) && !BDouble.make(value).equals(BDouble.NEGATIVE_INFINITY) && !BDouble.make(value).equals(BDouble.POSITIVE_INFINITY))
			{
				long timestamp = record.getTimestamp().getMillis();
				series.add(timestamp, value);
			}
		}
		else if (rec instanceof BBacnetNumericTrendRecord)
		{
			BBacnetNumericTrendRecord record = (BBacnetNumericTrendRecord) rec;
			BStatus currentStatus = record.getStatus();
			double value = record.getValue();
			// Skip records whose trend flag bit 4 is set
			if (!record.getTrendFlags().getBit(4))
			{
				// Skip records with an invalid status or a non-finite value
				if (currentStatus.isValid() && !BDouble.make(value).equals(BDouble.NaN) && !BDouble.make(value).equals(BDouble.NEGATIVE_INFINITY) && !BDouble.make(value).equals(BDouble.POSITIVE_INFINITY))
				{
					long timestamp = record.getTimestamp().getMillis();
					series.add(timestamp, value);
				}
			}
		}
		else
		{
			// This break stops the whole read, not just this record.
			EV.LOG.fine("History type not supported for meter: " + rec.getType());
			break;
		}
	}
}

// This restores the same value as the integrity default: 0.0 with null status.
void setNullIntegrity()
{
	setIntegrity(new BStatusNumeric(0.0, BStatus.nullStatus));
}

// The ord is resolved relative to the parent. A target that is not a BIHistory throws
// ClassCastException.
public BIHistory getHistory(){return (BIHistory) getOrd().get(getParent());}

// Units come from the first dynamic BFacets property on the history config. With no such facets,
// no "units" key, or any exception while resolving, the result is an empty string.
private String getHistoryUnits()
{
	try
	{
		BIHistory history = getHistory();
		 Property[] dynamicPropertiesArray = history.getConfig().getDynamicPropertiesArray();
		 for(Property dynamicProperty : dynamicPropertiesArray){
			if( dynamicProperty.getType().equals(BFacets.TYPE )){
				BFacets historyFacets = (BFacets) history.getConfig().get(dynamicProperty);
				return historyFacets.gets("units",""); }
		}
	  return ""; // no facets were set
	}
	catch (Exception e)
	{ return "";	}

}
//endregion

/**
 * Updates the units of the Meter from the history's facets
 */
public void doUpdateUnits()
{
	// This is the handler for the async updateUnits action and re-reads the units from the history
	// facets.
	String  historyUnits = getHistoryUnits();
	setUnits(historyUnits);
}

//region Instance Fields
private BOrd previousOrd = BOrd.NULL;
//endregion
}
