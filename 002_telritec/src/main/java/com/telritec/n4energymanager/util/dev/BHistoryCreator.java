package com.telritec.n4energymanager.util.dev;

import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;

/**
 * Creates {@link BHistoryConfig} and fills it with simulated data
 * <p>
 * <table border>
 *     <th>Property</th><th>description</th><th>Type</th> <th>Editable</th>
 *     <tr>
 *       <td>history</td><td>history ord</td><td>BOrd</td> <td>Yes</td>
 *     </tr>
 *     <tr>
 *       <td>timeZone</td><td>time zone</td><td>BTimeZone</td> <td>Yes</td>
 *     </tr>
 *      <tr>
 *       <td>historyInterval></td><td>history interval time</td><td>BRelTime</td> <td>Yes</td>
 *     </tr>
 *      <tr>
 *       <td>historyStartTime></td><td>history start time</td><td>BAbsTime</td> <td>Yes</td>
 *     </tr>
 *      <tr>
 *       <td>historyEndTime></td><td>history end time</td><td>BAbsTime</td> <td>Yes</td>
 *     </tr>
 *   </table>
 * </p>
 */
@NiagaraType
@NiagaraProperties
({
  @NiagaraProperty(
      name = "status",
      type = "BStatusString",
      defaultValue = "new BStatusString(\"OK\", BStatus.DEFAULT)",
      flags = Flags.READONLY | Flags.SUMMARY
  ),
  @NiagaraProperty(
      name = "history",
      type = "BOrd",
      defaultValue = "BOrd.NULL"
  ),
  @NiagaraProperty(
      name = "minimumDataIntegrity",
      type = "int",
      defaultValue = "50"
  ),
  @NiagaraProperty(
      name = "maximumDataIntegrity",
      type = "int",
      facets = @Facet("BFacets.makeInt(0, 100)"),
      defaultValue = "100"
  ),
  @NiagaraProperty(
      name = "numberOfHistories",
      type = "int",
      facets = @Facet("BFacets.makeInt(1, 100)"),
      defaultValue = "1"
  ),
  @NiagaraProperty(
      name = "valueFacets",
      type = "BFacets",
      defaultValue = "BFacets.DEFAULT"
  ),
  @NiagaraProperty(
      name = "capacity",
      type = "BCapacity",
      defaultValue = "BCapacity.makeUnlimited()"
  ),
  @NiagaraProperty(
      name = "fullPolicy",
      type = "BFullPolicy",
      defaultValue = "BFullPolicy.roll"
  ),
  @NiagaraProperty(
      name = "rewritePolicy",
      type = "BRewritePolicy",
      defaultValue = "BRewritePolicy.DEFAULT"
  ),
  @NiagaraProperty(
      name = "timeZone",
      type = "BTimeZone",
      defaultValue = "BTimeZone.getLocal()"
  ),
  @NiagaraProperty(
      name = "historyInterval",
      type = "BRelTime",
      flags = Flags.SUMMARY,
      defaultValue = "BRelTime.makeMinutes(15)"
  ),
  @NiagaraProperty(
      name = "historyStartTime",
      type = "BAbsTime",
      flags = Flags.SUMMARY,
      defaultValue = "BAbsTime.now().prevYear()"
  ),
  @NiagaraProperty(
      name = "historyEndTime",
      type = "BAbsTime",
      flags = Flags.SUMMARY,
      defaultValue = "BAbsTime.now().nextYear()"
  ),
  @NiagaraProperty(
      name = "historyType",
      type = "BHistoryCreatorOptionsEnum",
      flags = Flags.SUMMARY,
      defaultValue = "BHistoryCreatorOptionsEnum.DEFAULT"
  )
})
@NiagaraAction
(
    name = "createHistories",
    flags = Flags.SUMMARY | Flags.ASYNC
)
public class BHistoryCreator
    extends BComponent
{

  public BHistoryCreator()
  {
  }

  public BHistoryCreator(BOrd                  history)
  {
    setHistory(history);
  }

  private boolean validateIntegrity()
  {
    boolean invalid = getMinimumDataIntegrity() > getMaximumDataIntegrity();
    if (invalid)
    {
      setStatus(new BStatusString("Error: minimum integrity > maximum integrity", BStatus.fault));
    }
    return invalid;
  }

  @Override
  public void changed(Property property, Context context)
  {
    if (property.equals(minimumDataIntegrity))
    {
      validateIntegrity();
    }
    else if (property.equals(maximumDataIntegrity))
    {
      validateIntegrity();
    }
    else if (property.equals(history) && validateHistory())
    {
      setStatusOk();;
    }
  }

  private boolean validateHistory()
  {
    BOrd ord = getHistory();

    Matcher m = getMatcher(ord);

    return checkMatcher(m, ord);
  }

  private Matcher getMatcher(BOrd ord)
  {
    OrdQuery[] ordQuery = ord.parse();
    OrdQuery query = ordQuery[ordQuery.length - 1];

    return historyPattern.matcher(query.toString());
  }

  private boolean checkMatcher(Matcher m, BOrd ord)
  {
    boolean valid = m.matches();
    if (!valid)
    {
      final String errorMessage = String.format("Error: invalid ord: %s.\nShould be of the form `history:/*device*/*history*`"
          , ord.encodeToString());

      setStatus(new BStatusString(errorMessage, BStatus.fault));
    }
    return valid;
  }

  public void doCreateHistories()
  {
    try (HistoryDatabaseConnection dbConnection = (HistoryDatabaseConnection) EV.getDbConnection())
    {
      BOrd ord = getHistory();

      try
      {
        BObject obj = ord.get();

        if (obj instanceof BHistoryDevice)
        {
          BHistoryDevice device = (BHistoryDevice) obj;
          for (BINavNode node : device.getNavChildren())
          {
            if (node instanceof BIHistory)
            {
              BIHistory history = (BIHistory) node;
              if( history.getRecordType().equals(NUMERIC_TREND_TYPE_SPEC)) {
                // Numeric Type
                fillHistory(history, dbConnection);
              }
            }
          }
        }
        else if (obj instanceof BIHistory)
        {
          fillHistory((BIHistory)obj, dbConnection);
        }
        else
        {
          throw new RuntimeException("Invalid Ord: " + ord.encodeToString());
        }
      }
      catch (UnresolvedException | UnknownSchemeException e)
      {
        Matcher m = getMatcher(ord);
        if (checkMatcher(m, ord))
        {
          String historyName = m.group(HISTORY_NAME_GROUP_INDEX);
          if (historyName == null)
          {
            throw new RuntimeException("Invalid Ord: Specify a history name under new device");
          }
          else
          {
            String deviceName = m.group(DEVICE_NAME_GROUP_INDEX);
            BHistoryId historyId = BHistoryId.make(deviceName, historyName);
            createHistory(historyId, dbConnection);
            final int numberOfHistories = getNumberOfHistories();
            for (int i=1; i<numberOfHistories; ++i)
            {
              historyId = BHistoryId.make(deviceName, historyName + i);
              createHistory(historyId, dbConnection);
            }
          }
        }
        else
        {
          return;
        }
      }

      setStatusOk();
    }
    catch (Exception e)
    {
      setStatus(new BStatusString("Error creating histories: " + e.getMessage(), BStatus.fault));
      EvLog.error( "Error creating histories", e);
    }
  }

  private void setStatusOk()
  {
    setStatus(new BStatusString("OK", BStatus.ok));
  }

  private void createHistory(BHistoryId historyId, HistoryDatabaseConnection dbConnection)
  {
    setStatus( new BStatusString("Creating new History: " + historyId.encodeToString(), BStatus.down));
    BHistoryConfig historyConfig = getHistoryConfig(historyId);
    dbConnection.createHistory(historyConfig);
    fillHistory(dbConnection.getHistory(historyId), dbConnection);
  }

  private void fillHistory(BIHistory history, HistoryDatabaseConnection dbConnection)
  {
    BHistoryId historyId = history.getId();

    EvLog.message( "Filling history: " + historyId.encodeToString());

    String infoMessage = String.format("Filling History: %s ...", historyId.encodeToString());
    setStatus(new BStatusString(infoMessage, BStatus.down));

    BRelTime interval = getHistoryInterval();
    int maxIntegrity = getMaximumDataIntegrity();
    int minIntegrity = getMinimumDataIntegrity();
    double integrity = (RANDOM.nextDouble() * (maxIntegrity - minIntegrity)) + minIntegrity;

    BRewritePolicy rewritePolicy = getRewritePolicy();
    BAbsTime time = getHistoryStartTime();
    if (rewritePolicy.equals(BRewritePolicy.append))
    {
      BAbsTime lastTime = dbConnection.getLastTimestamp(history);
      BAbsTime nextTime = lastTime.add(interval);
      if (nextTime.isAfter(time))
      {
        time = nextTime;
      }
    }
    else
    {
      dbConnection.clearAllRecords(historyId);
      dbConnection.reconfigureHistory(getHistoryConfig(historyId));
    }

    time = BAbsTime.make(time.getYear(), time.getMonth(), time.getDay(), time.getHour(), time.getMinute(), time.getSecond(),
        RANDOM.nextInt(30) + 1, time.getTimeZone());

    BAbsTime historyEndTime = getHistoryEndTime();
    double accumulativeValue = 0;

    while (time.isBefore(historyEndTime))
    {
      BNumericTrendRecord record = new BNumericTrendRecord();

      if (getHistoryType().equals(BHistoryCreatorOptionsEnum.instantaneous)){
        record.set(time, 1.0, BStatus.ok);
        dbConnection.append(history, record);

      }else if (getHistoryType().equals(BHistoryCreatorOptionsEnum.accumulative)){

        record.set(time, accumulativeValue++, BStatus.ok);
        dbConnection.append(history, record);
      }
      else {
        if ((RANDOM.nextDouble() * 100.0) <= integrity){

          int hour = time.getHour();
          double val;
          if( hour > 8 && hour < 18) {

            val = (1 + RANDOM.nextDouble()) * 50; // 50-100
          }
          else
          {
            val = RANDOM.nextDouble() * 10;  // 0-10
          }

          record.set(time, val, BStatus.ok);
          dbConnection.append(history, record);
        }
      }

      time = time.add(interval);
      time = BAbsTime.make(time.getYear(), time.getMonth(), time.getDay(), time.getHour(), time.getMinute(), time.getSecond(),
          RANDOM.nextInt(30) + 1, time.getTimeZone());

    }
  }

  public BHistoryConfig getHistoryConfig(BHistoryId historyId)
  {
    BHistoryConfig historyConfig = new BHistoryConfig(historyId, NUMERIC_TREND_TYPE_SPEC, getCapacity());
    historyConfig.setTimeZone( getTimeZone());
    historyConfig.setFullPolicy(getFullPolicy());

    historyConfig.setSourceHandle(this.getHandleOrd());
    historyConfig.add("valueFacets", getValueFacets());

    return historyConfig;
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final BTypeSpec NUMERIC_TREND_TYPE_SPEC = BTypeSpec.make(BNumericTrendRecord.TYPE);
  private static final Pattern historyPattern = Pattern.compile("^history\\:\\/([^\\/\\n\\r]+)(\\/([^\\/\\n\\r]+)?)?$");

  private static final int HISTORY_NAME_GROUP_INDEX = 3;
  private static final int DEVICE_NAME_GROUP_INDEX = 1;
  /*+ ------------ BEGIN NIAGARA METADATA - DO NOT EDIT ------------ +*/
  public static final Property status = newProperty(Flags.READONLY | Flags.SUMMARY, new BStatusString("OK", BStatus.DEFAULT), null);

  public BStatusString getStatus() { return (BStatusString) get(status); }

  public void setStatus(BStatusString v) { set(status, v, null); }

  public static final Property history = newProperty(0, BOrd.NULL, null);

  public BOrd getHistory() { return (BOrd) get(history); }

  public void setHistory(BOrd v) { set(history, v, null); }

  public static final Property minimumDataIntegrity = newProperty(0, 50, null);

  public int getMinimumDataIntegrity() { return getInt(minimumDataIntegrity); }

  public void setMinimumDataIntegrity(int v) { setInt(minimumDataIntegrity, v, null); }

  public static final Property maximumDataIntegrity = newProperty(0, 100, BFacets.makeInt(0, 100));

  public int getMaximumDataIntegrity() { return getInt(maximumDataIntegrity); }

  public void setMaximumDataIntegrity(int v) { setInt(maximumDataIntegrity, v, null); }

  public static final Property numberOfHistories = newProperty(0, 1, BFacets.makeInt(1, 100));

  public int getNumberOfHistories() { return getInt(numberOfHistories); }

  public void setNumberOfHistories(int v) { setInt(numberOfHistories, v, null); }

  public static final Property valueFacets = newProperty(0, BFacets.DEFAULT, null);

  public BFacets getValueFacets() { return (BFacets) get(valueFacets); }

  public void setValueFacets(BFacets v) { set(valueFacets, v, null); }

  public static final Property capacity = newProperty(0, BCapacity.makeUnlimited(), null);

  public BCapacity getCapacity() { return (BCapacity) get(capacity); }

  public void setCapacity(BCapacity v) { set(capacity, v, null); }

  public static final Property fullPolicy = newProperty(0, BFullPolicy.roll, null);

  public BFullPolicy getFullPolicy() { return (BFullPolicy) get(fullPolicy); }

  public void setFullPolicy(BFullPolicy v) { set(fullPolicy, v, null); }

  public static final Property rewritePolicy = newProperty(0, BRewritePolicy.DEFAULT, null);

  public BRewritePolicy getRewritePolicy() { return (BRewritePolicy) get(rewritePolicy); }

  public void setRewritePolicy(BRewritePolicy v) { set(rewritePolicy, v, null); }

  public static final Property timeZone = newProperty(0, BTimeZone.getLocal(), null);

  public BTimeZone getTimeZone() { return (BTimeZone) get(timeZone); }

  public void setTimeZone(BTimeZone v) { set(timeZone, v, null); }

  public static final Property historyInterval = newProperty(Flags.SUMMARY, BRelTime.makeMinutes(15), null);

  public BRelTime getHistoryInterval() { return (BRelTime) get(historyInterval); }

  public void setHistoryInterval(BRelTime v) { set(historyInterval, v, null); }

  public static final Property historyStartTime = newProperty(Flags.SUMMARY, BAbsTime.now().prevYear(), null);

  public BAbsTime getHistoryStartTime() { return (BAbsTime) get(historyStartTime); }

  public void setHistoryStartTime(BAbsTime v) { set(historyStartTime, v, null); }

  public static final Property historyEndTime = newProperty(Flags.SUMMARY, BAbsTime.now().nextYear(), null);

  public BAbsTime getHistoryEndTime() { return (BAbsTime) get(historyEndTime); }

  public void setHistoryEndTime(BAbsTime v) { set(historyEndTime, v, null); }

  public static final Property historyType = newProperty(Flags.SUMMARY, BHistoryCreatorOptionsEnum.DEFAULT, null);

  public BHistoryCreatorOptionsEnum getHistoryType() { return (BHistoryCreatorOptionsEnum) get(historyType); }

  public void setHistoryType(BHistoryCreatorOptionsEnum v) { set(historyType, v, null); }

  public static final Action createHistories = newAction(Flags.SUMMARY | Flags.ASYNC, null);

  public void createHistories() { invoke(createHistories, null, null); }

  public void createHistory(BOrd history) {
    setHistory(history);
    createHistories();
  }

  public void createHistories( BOrd... histories )
  {
    for( BOrd ord : histories)
    {
      createHistory(ord);
    }
  }
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHistoryCreator.class);

  /*- ------------ END NIAGARA METADATA - DO NOT EDIT ------------ -*/
}
