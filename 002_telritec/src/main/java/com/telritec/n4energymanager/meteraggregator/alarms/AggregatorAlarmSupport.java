/*
 * Raises and clears one data-quality alarm for a meter aggregator, using Niagara AlarmSupport
 * bound to the aggregator's dataQualityAlarms source info. transitionAlarms sorts every valid
 * meter with the predicates at the bottom, builds facet text for each problem meter plus totals,
 * and moves the aggregator's status between ok and alarm. ackAlarm clears the unacked bit
 * afterwards. Status lives on the aggregator, so both methods share it. The minimum integrity is
 * copied from the source info at construction and changes after that only through setMinIntegrity.
 */
package com.telritec.n4energymanager.meteraggregator.alarms;

import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;

public class AggregatorAlarmSupport
{

	/**
	 * Threshold compared with each meter's integrity value; the int read from the source info is
	 * widened to double.
	 */
	private double minIntegrity;
	private AlarmSupport         support;
	private BMeterAggregator      agg;

	@SuppressWarnings("unused")
	private AggregatorAlarmSupport() { }

	public AggregatorAlarmSupport(BMeterAggregator agg)
	{
		this.agg = agg;
		support = new AlarmSupport(agg, agg.getDataQualityAlarms());
		this.minIntegrity = agg.getDataQualityAlarms().getMinimumIntegrity();
	}


	public BBoolean ackAlarm(BAlarmRecord ackRequest)
	{
		try
		{
			getAlarmSupport().ackAlarm(ackRequest);
		}
		catch (Exception e)
		{
			// On failure the unacked flag stays set and FALSE goes back to the caller.
			EV.logException(e);
			return BBoolean.FALSE;
		}

		//Clear the unacked alarm flag
		setStatus(BStatus.make(getStatus(), BStatus.UNACKED_ALARM, false));

		return BBoolean.TRUE;
	}

	private AlarmSupport getAlarmSupport()
	{
		return support;
	}

	private boolean canRaiseAlarms()
	{
		Optional<BN4EnergyManager> ev = BN4EnergyManager.get();
		// All three must hold: alarms are enabled on the aggregator, an energy manager instance is
		// present, and its data quality object allows alarms.
		return agg.getDataQualityAlarms().getEnabled() && ev.isPresent() && ev.get().getDataQuality().canRaiseAlarms();
	}

	private double getMinIntegrity()
	{
		return minIntegrity;
	}

	public void setMinIntegrity(double minIntegrity)
	{
		this.minIntegrity = minIntegrity;
	}

	public void transitionAlarms() throws Exception
	{
		if(!canRaiseAlarms())
		{
			EvLog.trace(agg.logPrefix()+ "Skipping data quality alarm generation");
			return;
		}

		List<BMeter> allMeters = Arrays.asList(agg.getValidMeters());
		Map<String, BString> alarmMsg = new HashMap<>();

		//For any given meter, there can be several problems at the same time
		allMeters.stream()
						 .filter(alarmConditionFilter)
						 .forEach((meter) -> {
							 String meterName = meter.getName();
							 StringBuilder meterStatus = new StringBuilder();

							 if(meter.getInactive())
							 {
								 meterStatus.append(String.format("Inactive Since : %s", BAbsTime.make(meter.getInactiveSince().getMillis())));
								 meterStatus.append(" | ");
							 }

							 if(meter.getOffline())
							 {
								 meterStatus.append(String.format("Offline Since : %s", BAbsTime.make(meter.getOfflineSince().getMillis())));
								 meterStatus.append(" | ");
							 }

							 // Integrity counts only for meters that are not COV; with
							 // minIntegrity 80, a value of 75 is reported and a value of 80 is
							 // not.
							 boolean integrityIssues = integrityIssuesFilter.test(meter);
							 if(integrityIssues)
							 {
								 meterStatus.append(String.format("Integrity : %s", meter.getIntegrity().getNumeric()));
							 }

							 //it is already not possible for a meter to have no problems, but just in case
							 if(meterStatus.toString().length() != 0)
							 {
								 // A meter that is inactive and offline with good integrity yields
								 // "Inactive Since : t1 | Offline Since : t2 | ", keeping the
								 // trailing separator. The name is escaped with SlotPath.escape so
								 // it can serve as a facet key.
								 alarmMsg.put(SlotPath.escape(meterName), BString.make(meterStatus.toString()));
							 }
						 });


		//Integer math
		long totalMeterCount = allMeters.size();
		long totalInactiveCount = allMeters.stream().filter(inactiveFilter).count();
		long totalOfflineCount = allMeters.stream().filter(offlineFilter).count();
		long totalIntegrityProblemCount = allMeters.stream().filter(integrityIssuesFilter).count();
		boolean noAlarms = allMeters.stream().noneMatch(alarmConditionFilter);


		// Totals are put in after the per-meter entries, so they overwrite a meter whose escaped
		// name is Inactive, Offline or IntegrityIssues. With 10 meters of which 2 are inactive,
		// this gives "2/10".
		alarmMsg.put("Inactive", BString.make(String.format("%d/%d", totalInactiveCount, totalMeterCount)));
		alarmMsg.put("Offline", BString.make(String.format("%d/%d", totalOfflineCount, totalMeterCount)));
		alarmMsg.put("IntegrityIssues", BString.make(String.format("%d/%d", totalIntegrityProblemCount, totalMeterCount)));

		// Return to normal happens only from an alarm or unacked state, so an ok aggregator with
		// no problems sends no alarm traffic.
		if (noAlarms)
		{
			if (getStatus().isAlarm() || getStatus().isUnackedAlarm()) {
				getAlarmSupport().toNormal(BFacets.DEFAULT, new BasicContext());
				setStatus(BStatus.ok);
			}
		}
		else if(getStatus().isOk())
		{
			// A new offnormal alarm is raised only while the status is ok. Once in alarm, later
			// calls neither raise it again nor refresh its facet text until the status returns to
			// normal.
			getAlarmSupport().newOffnormalAlarm(BFacets.make(alarmMsg));
			// Existing status bits are kept and ALARM is added; because ackRequired returns true,
			// UNACKED_ALARM is added as well.
			int status = getStatus().getBits();
			status |= BStatus.ALARM;
			//check if ack required
			if(ackRequired())
			{
				status |= BStatus.UNACKED_ALARM;
			}
			setStatus(BStatus.make(status));
		}
	}

	private boolean ackRequired()
	{
		return true;
	}

	private BStatus getStatus()
	{
		return agg.getStatus();
	}

	private void setStatus(BStatus status)
	{
		agg.setStatus(status);
	}


	private final Predicate<BMeter> inactiveFilter = (meter) -> meter.getInactive();
	private final Predicate<BMeter> offlineFilter = (meter) -> meter.getOffline();
	/**
	 * COV meters never count as integrity problems. getMinIntegrity is read on every test, so a
	 * setMinIntegrity value applies on the next transition.
	 */
	private final Predicate<BMeter> integrityIssuesFilter = (meter) -> (!meter.getCov() && meter.getIntegrity().getValue() < getMinIntegrity());

	//Alarm condition filter: the meter is inactive, offline or has integrity issues
	private final Predicate<BMeter> alarmConditionFilter = inactiveFilter.or(offlineFilter).or(integrityIssuesFilter);


}
