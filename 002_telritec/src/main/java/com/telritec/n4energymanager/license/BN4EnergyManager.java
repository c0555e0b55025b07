package com.telritec.n4energymanager.license;

import com.telritec.energyvision.aggregator.TimeSeries;
import com.telritec.n4energymanager.core.EvDatabase;
import com.telritec.n4energymanager.core.chartjob.BPxWidgetIdMigrationJob;
import com.telritec.n4energymanager.meterTree.BSiteHierarchy;
import com.telritec.n4energymanager.meteraggregator.AggregatorCalculateInterval;
import com.telritec.n4energymanager.meteraggregator.AggregatorStartTime;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregatorThreadPool;
import com.telritec.n4energymanager.meteraggregator.alarms.BDataQualitySettings;
import com.telritec.n4energymanager.report.BReportManager;
import com.telritec.n4energymanager.rest.BRestApi;
import com.telritec.n4energymanager.time.BChartInterval;
import com.telritec.n4energymanager.util.BuildInfo;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;
import com.telritec.n4energymanager.util.HostEnvironment;
import com.telritec.n4energymanager.util.metrics.BCloudErrLogger;
import com.telritec.n4energymanager.util.metrics.BPrivacyConsent;
import com.telritec.n4energymanager.util.metrics.BUsageAnalytics;
import com.telritec.n4energymanager.weather.BN4EMWeatherService;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.platform.BPlatformServiceContainer;
import com.tridium.platform.BSystemPlatformService;

import java.io.IOException;
import java.io.InputStream;
import java.time.DayOfWeek;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.file.BIFile;
import javax.baja.license.Feature;
import javax.baja.license.LicenseManager;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.BServiceContainer;
import javax.baja.web.BWebService;

/**
 * Wrapper for the n4energymanager service
 * This holds references to the major services in the app, and provides some commonly-used
 * helper methods
 */
@NiagaraType
@NiagaraProperties({
    // Flags: 1 marks read-only, 4 hidden, and 5 both.
    @NiagaraProperty(name = "licenseManager", type = "BLicenseManager", defaultValue = "new BLicenseManager()", flags = 1),
    @NiagaraProperty(name = "aggregatorWorkerPool", type = "BMeterAggregatorThreadPool", defaultValue = "new BMeterAggregatorThreadPool()"),
    @NiagaraProperty(name = "webApi", type = "BRestApi", defaultValue = "new BRestApi()", flags = 1),
    @NiagaraProperty(name = "SiteHierarchy", type = "BSiteHierarchy", defaultValue = "new BSiteHierarchy()", flags = 1),
    @NiagaraProperty(name = "reportManager", type = "BReportManager", defaultValue = "new BReportManager()", flags = 1),
    @NiagaraProperty(
        name = "currency",
        type = "BUnit",
        defaultValue = "BUnit.getUnit(\"dollar\")"
    ),
    @NiagaraProperty(
        name = "preferredChartInterval",
        type = "BChartInterval",
        defaultValue = "BChartInterval.DEFAULT"
    ),
    @NiagaraProperty(
        name = "hideMeterTree", type = "boolean", flags = 4,
        defaultValue = "false"
    ),
    @NiagaraProperty(
        name = "weekStart", type = "BWeekday",
        defaultValue = "BWeekday.DEFAULT"
    ),
    @NiagaraProperty(
        name = "tarrifStart", type = "BInteger",
        defaultValue = "BInteger.make(2018)", flags = 5
    ),
    @NiagaraProperty(
        name = "calculateInterval",
        type = "BEnum",
        defaultValue = "BDynamicEnum.make(0, CALCULATE_INTERVAL_RANGE)"
    ),
    @NiagaraProperty(
        name = "aggregatorCalculateTimePeriod",
        type = "BEnum",
        defaultValue = "BDynamicEnum.make(0, COMPUTE_TIME_WINDOW_RANGE)",
        flags = 4
    ),
    @NiagaraProperty(
        name = "dataQuality",
        type = "BDataQualitySettings ",
        defaultValue = "new BDataQualitySettings()",
        flags = 1
    ),
    @NiagaraProperty(
        name = "weatherService",
        type = "BN4EMWeatherService ",
        defaultValue = "new BN4EMWeatherService()",
        flags = 1
    ),
    @NiagaraProperty(
        name = "scalingFactorCsvFile",
        type = "BOrd",
        defaultValue = "BOrd.NULL",
        flags = 4
    ),
    @NiagaraProperty(
        name = "scalingFactorImport",
        type = "String",
        defaultValue = "",
        flags = 5
    ),
    @NiagaraProperty(
        name = "errLogging",
        type = "BCloudErrLogger",
        defaultValue = "new BCloudErrLogger()",
        flags = 5
    ),
    @NiagaraProperty(
        name = "usageAnalytics",
        type = "BUsageAnalytics",
        defaultValue = "new BUsageAnalytics()",
        flags = 5
    ),
    @NiagaraProperty(
        name = "updateCsp",
        type = "BBoolean",
        defaultValue = "BBoolean.TRUE",
        flags = 4
    )
})
@NiagaraActions( {
    @NiagaraAction(
        name = "migratePxFiles"
    ),
    @NiagaraAction(
        name = "importScalingFactors",
        flags = 4
    )
})
public final class BN4EnergyManager extends BComponent implements BIService{

  /* Shares the range of AggregatorCalculateInterval with the calculateInterval enum */
  public static final BEnumRange CALCULATE_INTERVAL_RANGE = BEnumRange.make(
          AggregatorCalculateInterval.getEnumRange(true)
  );

  /* Shares the range of AggregatorStartTime with the aggregatorCalculateTimePeriod enum */
  public static final BEnumRange COMPUTE_TIME_WINDOW_RANGE = BEnumRange.make(
          AggregatorStartTime.getEnumRange(true)
  );

  /**
   * Slot for the {@code licenseManager} property.
   * @see #getLicenseManager
   * @see #setLicenseManager
   */
  public static final Property licenseManager = newProperty(1, new BLicenseManager(), null);

  /**
   * Get the {@code licenseManager} property.
   * @see #licenseManager
   */
  public BLicenseManager getLicenseManager() { return (BLicenseManager)get(licenseManager); }

  /**
   * Set the {@code licenseManager} property.
   * @see #licenseManager
   */
  public void setLicenseManager(BLicenseManager v) { set(licenseManager, v, null); }

  /**
   * Slot for the {@code aggregatorWorkerPool} property.
   * @see #getAggregatorWorkerPool
   * @see #setAggregatorWorkerPool
   */
  public static final Property aggregatorWorkerPool = newProperty(0, new BMeterAggregatorThreadPool(), null);

  /**
   * Get the {@code aggregatorWorkerPool} property.
   * @see #aggregatorWorkerPool
   */
  public BMeterAggregatorThreadPool getAggregatorWorkerPool() { return (BMeterAggregatorThreadPool)get(aggregatorWorkerPool); }

  /**
   * Set the {@code aggregatorWorkerPool} property.
   * @see #aggregatorWorkerPool
   */
  public void setAggregatorWorkerPool(BMeterAggregatorThreadPool v) { set(aggregatorWorkerPool, v, null); }

  /**
   * Slot for the {@code webApi} property.
   * @see #getWebApi
   * @see #setWebApi
   */
  public static final Property webApi = newProperty(1, new BRestApi(), null);

  /**
   * Get the {@code webApi} property.
   * @see #webApi
   */
  public BRestApi getWebApi() { return (BRestApi)get(webApi); }

  /**
   * Set the {@code webApi} property.
   * @see #webApi
   */
  public void setWebApi(BRestApi v) { set(webApi, v, null); }

  /**
   * Slot for the {@code SiteHierarchy} property.
   * @see #getSiteHierarchy
   * @see #setSiteHierarchy
   */
  public static final Property SiteHierarchy = newProperty(1, new BSiteHierarchy(), null);

  /**
   * Get the {@code SiteHierarchy} property.
   * @see #SiteHierarchy
   */
  public BSiteHierarchy getSiteHierarchy() { return (BSiteHierarchy)get(SiteHierarchy); }

  /**
   * Set the {@code SiteHierarchy} property.
   * @see #SiteHierarchy
   */
  public void setSiteHierarchy(BSiteHierarchy v) { set(SiteHierarchy, v, null); }

  /**
   * Slot for the {@code reportManager} property.
   * @see #getReportManager
   * @see #setReportManager
   */
  public static final Property reportManager = newProperty(1, new BReportManager(), null);

  /**
   * Get the {@code reportManager} property.
   * @see #reportManager
   */
  public BReportManager getReportManager() { return (BReportManager)get(reportManager); }

  /**
   * Set the {@code reportManager} property.
   * @see #reportManager
   */
  public void setReportManager(BReportManager v) { set(reportManager, v, null); }

  /**
   * Slot for the {@code currency} property.
   * @see #getCurrency
   * @see #setCurrency
   */
  public static final Property currency = newProperty(0, BUnit.getUnit("dollar"), null);

  /**
   * Get the {@code currency} property.
   * @see #currency
   */
  public BUnit getCurrency() { return (BUnit)get(currency); }

  /**
   * Set the {@code currency} property.
   * @see #currency
   */
  public void setCurrency(BUnit v) { set(currency, v, null); }

  /**
   * Slot for the {@code preferredChartInterval} property.
   * @see #getPreferredChartInterval
   * @see #setPreferredChartInterval
   */
  public static final Property preferredChartInterval = newProperty(0, BChartInterval.DEFAULT, null);

  /**
   * Get the {@code preferredChartInterval} property.
   * @see #preferredChartInterval
   */
  public BChartInterval getPreferredChartInterval() { return (BChartInterval)get(preferredChartInterval); }

  /**
   * Set the {@code preferredChartInterval} property.
   * @see #preferredChartInterval
   */
  public void setPreferredChartInterval(BChartInterval v) { set(preferredChartInterval, v, null); }

  /**
   * Slot for the {@code hideMeterTree} property.
   * @see #getHideMeterTree
   * @see #setHideMeterTree
   */
  public static final Property hideMeterTree = newProperty(4, false, null);

  /**
   * Get the {@code hideMeterTree} property.
   * @see #hideMeterTree
   */
  public boolean getHideMeterTree() { return getBoolean(hideMeterTree); }

  /**
   * Set the {@code hideMeterTree} property.
   * @see #hideMeterTree
   */
  public void setHideMeterTree(boolean v) { setBoolean(hideMeterTree, v, null); }

  /**
   * Slot for the {@code weekStart} property.
   * @see #getWeekStart
   * @see #setWeekStart
   */
  public static final Property weekStart = newProperty(0, BWeekday.DEFAULT, null);

  /**
   * Get the {@code weekStart} property.
   * @see #weekStart
   */
  public BWeekday getWeekStart() { return (BWeekday)get(weekStart); }

  /**
   * Set the {@code weekStart} property.
   * @see #weekStart
   */
  public void setWeekStart(BWeekday v) { set(weekStart, v, null); }

  /**
   * Slot for the {@code tarrifStart} property.
   * @see #getTarrifStart
   * @see #setTarrifStart
   */
  public static final Property tarrifStart = newProperty(5, BInteger.make(2018).getInt(), null);

  /**
   * Get the {@code tarrifStart} property.
   * @see #tarrifStart
   */
  public int getTarrifStart() { return getInt(tarrifStart); }

  /**
   * Set the {@code tarrifStart} property.
   * @see #tarrifStart
   */
  public void setTarrifStart(int v) { setInt(tarrifStart, v, null); }

  /**
   * Slot for the {@code calculateInterval} property.
   * @see #getCalculateInterval
   * @see #setCalculateInterval
   */
  public static final Property calculateInterval = newProperty(0, BDynamicEnum.make(0, BN4EnergyManager.CALCULATE_INTERVAL_RANGE), null);

  /**
   * Get the {@code calculateInterval} property.
   * @see #calculateInterval
   */
  public BEnum getCalculateInterval() { return (BEnum)get(calculateInterval); }

  /**
   * Set the {@code calculateInterval} property.
   * @see #calculateInterval
   */
  public void setCalculateInterval(BEnum v) { set(calculateInterval, v, null); }

  /**
   * Slot for the {@code aggregatorCalculateTimePeriod} property.
   * @see #getAggregatorCalculateTimePeriod
   * @see #setAggregatorCalculateTimePeriod
   */
  public static final Property aggregatorCalculateTimePeriod = newProperty(4, BDynamicEnum.make(0, BN4EnergyManager.COMPUTE_TIME_WINDOW_RANGE), null);

  /**
   * Get the {@code aggregatorCalculateTimePeriod} property.
   * @see #aggregatorCalculateTimePeriod
   */
  public BEnum getAggregatorCalculateTimePeriod() { return (BEnum)get(aggregatorCalculateTimePeriod); }

  /**
   * Set the {@code aggregatorCalculateTimePeriod} property.
   * @see #aggregatorCalculateTimePeriod
   */
  public void setAggregatorCalculateTimePeriod(BEnum v) { set(aggregatorCalculateTimePeriod, v, null); }

  /**
   * Slot for the {@code dataQuality} property.
   * @see #getDataQuality
   * @see #setDataQuality
   */
  public static final Property dataQuality = newProperty(1,
                                              new BDataQualitySettings(), null);

  /**
   * Get the {@code dataQuality} property.
   * @see #dataQuality
   */
  public BDataQualitySettings getDataQuality() { return (BDataQualitySettings)get(dataQuality); }

  /**
   * Set the {@code dataQuality} property.
   * @see #dataQuality
   */
  public void setDataQuality(BDataQualitySettings v) { set(dataQuality, v, null); }

  /**
   * Slot for the {@code weatherService} property.
   * @see #getWeatherService
   * @see #setWeatherService
   */
  public static final Property weatherService = newProperty(1,
                                              new BN4EMWeatherService(), null);

  /**
   * Get the {@code weatherService} property.
   * @see #weatherService
   */
  public BN4EMWeatherService getWeatherService() { return (BN4EMWeatherService)get(weatherService); }

  /**
   * Set the {@code weatherService} property.
   * @see #weatherService
   */
  public void setWeatherService(BN4EMWeatherService v) { set(weatherService, v, null); }

  /**
   * Slot for the {@code scalingFactorCsvFile} property.
   * @see #getScalingFactorCsvFile
   * @see #setScalingFactorCsvFile
   */
  public static final Property scalingFactorCsvFile = newProperty(4, BOrd.NULL, null);

  /**
   * Get the {@code scalingFactorCsvFile} property.
   * @see #scalingFactorCsvFile
   */
  public BOrd getScalingFactorCsvFile() { return (BOrd)get(scalingFactorCsvFile); }

  /**
   * Set the {@code scalingFactorCsvFile} property.
   * @see #scalingFactorCsvFile
   */
  public void setScalingFactorCsvFile(BOrd v) { set(scalingFactorCsvFile, v, null); }

  /**
   * Slot for the {@code scalingFactorImport} property.
   * @see #getScalingFactorImport
   * @see #setScalingFactorImport
   */
  public static final Property scalingFactorImport = newProperty(5, "", null);

  /**
   * Get the {@code scalingFactorImport} property.
   * @see #scalingFactorImport
   */
  public String getScalingFactorImport() { return getString(scalingFactorImport); }

  /**
   * Set the {@code scalingFactorImport} property.
   * @see #scalingFactorImport
   */
  public void setScalingFactorImport(String v) { setString(scalingFactorImport, v, null); }

  /**
   * Slot for the {@code errLogging} property.
   * @see #getErrLogging
   * @see #setErrLogging
   */
  public static final Property errLogging = newProperty(5, new BCloudErrLogger(), null);

  /**
   * Get the {@code errLogging} property.
   * @see #errLogging
   */
  public BCloudErrLogger getErrLogging() { return (BCloudErrLogger)get(errLogging); }

  /**
   * Set the {@code errLogging} property.
   * @see #errLogging
   */
  public void setErrLogging(BCloudErrLogger v) { set(errLogging, v, null); }

  /**
   * Slot for the {@code usageAnalytics} property.
   * @see #getUsageAnalytics
   * @see #setUsageAnalytics
   */
  public static final Property usageAnalytics = newProperty(5, new BUsageAnalytics(), null);

  /**
   * Get the {@code usageAnalytics} property.
   * @see #usageAnalytics
   */
  public BUsageAnalytics getUsageAnalytics() { return (BUsageAnalytics)get(usageAnalytics); }

  /**
   * Set the {@code usageAnalytics} property.
   * @see #usageAnalytics
   */
  public void setUsageAnalytics(BUsageAnalytics v) { set(usageAnalytics, v, null); }

  /**
   * Slot for the {@code updateCsp} property.
   * @see #getUpdateCsp
   * @see #setUpdateCsp
   */
  public static final Property updateCsp = newProperty(4, BBoolean.TRUE.getBoolean(), null);

  /**
   * Get the {@code updateCsp} property.
   * @see #updateCsp
   */
  public boolean getUpdateCsp() { return getBoolean(updateCsp); }

  /**
   * Set the {@code updateCsp} property.
   * @see #updateCsp
   */
  public void setUpdateCsp(boolean v) { setBoolean(updateCsp, v, null); }

  /**
   * Slot for the {@code migratePxFiles} action.
   * @see #migratePxFiles
   */
  public static final Action migratePxFiles = newAction(0, null);

  /**
   * Invoke the {@code migratePxFiles} action.
   * @see #migratePxFiles
   */
  public void migratePxFiles() { invoke(migratePxFiles, null, null); }

  /**
   * Slot for the {@code importScalingFactors} action.
   * @see #importScalingFactors
   */
  public static final Action importScalingFactors = newAction(4, null);

  /**
   * Invoke the {@code importScalingFactors} action.
   * @see #importScalingFactors
   */
  public void importScalingFactors() { invoke(importScalingFactors, null, null); }

  //region Type
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BN4EnergyManager.class);
  //endregion Type

  /**
   * Only one instance of the service may exist; construction fails if one is already registered.
   */
  public BN4EnergyManager() {
    // Quiet lookup, so a missing service (the normal case for the first instance) logs no stack
    // trace. If the service is already registered, a second instance throws here.
    boolean silenceLog = true;
    if(get(silenceLog).isPresent()) {
      throw new RuntimeException("Cannot create more than one " + ProductName.get() + " Service");
    }
  }

  public void serviceStarted() throws Exception {
    // Brand information is set before anything below logs ProductName.
    checkAndSetBrandName(Sys.getLicenseManager());
    EvLog.message(String.format("%s Started", ProductName.get()));
    
    getComponentSpace().enableMixIn(BPrivacyConsent.TYPE);
    
    // Runs on each service start; the updateCsp flag is checked inside.
    updateCspPolicy();

    subscribeLocale();
    // Tariff history is written for every NumericSchedule at each service start, which can take a
    // while on large stations.
    writeTariffIntoDB();
    setVersionInfo();
  }

  @Override
  public void started() throws Exception {
    // Applies the persisted enum tags as the aggregator defaults. changed() keeps them in step
    // after startup.
    BMeterAggregator.setDefaultComputeWindow(getAggregatorCalculateTimePeriod().toString());
    BMeterAggregator.setDefaultCalculateInterval(getCalculateInterval().toString());
  }

  @Override
  public void changed(Property property, Context context)
  {
    // Property changes during station load are ignored; started() pushes the loaded values to
    // BMeterAggregator once instead.
    if (Objects.isNull(Sys.getStation()) || !Sys.getStation().isRunning())
    {
      return;
    }
    if (property.equals(aggregatorCalculateTimePeriod)){
      BMeterAggregator.setDefaultComputeWindow(getAggregatorCalculateTimePeriod().toString());
    }
    if (property.equals(calculateInterval)){
      BMeterAggregator.setDefaultCalculateInterval(getCalculateInterval().toString());
    }
  }

  public void setVersionInfo()
  {
    // Falls back to "N/A" and 0 when the build metadata has no commit or timestamp.
    EV.setCommitHash( BuildInfo.getBuildCommit().isPresent() ? BuildInfo.getBuildCommit().get() : "N/A");
    EV.setBuildTime( BuildInfo.getBuildTimestamp().isPresent()? BuildInfo.getBuildTimestamp().get() : 0L);
  }

  public void serviceStopped() throws Exception {    
    // Releases the locale subscription if no locale has arrived yet. If it already unsubscribed
    // itself, this unsubscribes a second time.
    unsubscribeLocale();
    EvLog.message(String.format("%s Stopped", ProductName.get()));
  }

  public boolean isParentLegal(BComponent parent)
  {
    // The service may only be placed inside a service container.
    return parent instanceof BServiceContainer;
  }
  
  /** 
   * Update CSP - Append the required sources to font-src and connect-src of the web service's
   * content security policy.
   * Only runs when updateCsp is set and on Niagara 4.10 or later.
   */
  private void updateCspPolicy() {
    // updateCsp lets an installation opt out; the version test compares the minor number only.
    if (!getUpdateCsp() || Sys.getBajaVersion().minor() < 10){
      EvLog.LOG.fine("Skipping CSP update");
      return;
    }

    BWebService service;
    try{ 
      service = (BWebService)Sys.getService(BWebService.TYPE);
    } catch (ServiceNotFoundException e) {
      EV.logException(e);
      EvLog.LOG.fine("Could not update CSP. Web Service not found.");
      return;
    }
    
    try{
      final String fontSrc = "fontSrc";
      final String connectSrc = "connectSrc";
  
      BComponent httpHeaderProviders = (BComponent)service.get("httpHeaderProviders");
      if (Objects.isNull(httpHeaderProviders)){
        return;
      }
  
      // A missing contentSecurityPolicy or source slot throws here and is caught below, leaving
      // the policy unchanged.
      BComponent contentSecurityPolicy = (BComponent)httpHeaderProviders.get("contentSecurityPolicy");
  
      String cspFontOriginal = Optional.ofNullable( ((BString)contentSecurityPolicy.get(fontSrc)).getString() ).orElse("");
      String cspFontUpdate = cspFontOriginal;
      // On an empty policy the result starts with a space, because updateValue always prefixes
      // one.
      cspFontUpdate = updateValue(cspFontUpdate, "'self' workbench data: https://at.alicdn.com/");
      // Written back only when something was appended, so an already-updated policy is not touched
      // or logged on every start.
      if (!cspFontOriginal.equals(cspFontUpdate)){
        contentSecurityPolicy.set(fontSrc, BString.make(cspFontUpdate));
        EvLog.LOG.info("Updated font-src CSP from "+ cspFontOriginal+" to " + cspFontUpdate );
      }
  
      String cspConnectSrcOriginal = Optional.ofNullable( ((BString)contentSecurityPolicy.get(connectSrc)).getString() ).orElse("");
      String cspConnectSrcUpdate = cspConnectSrcOriginal;
      cspConnectSrcUpdate = updateValue(cspConnectSrcUpdate, "https://api.amplitude.com");
      if (!cspConnectSrcUpdate.equals(cspConnectSrcOriginal)){
        contentSecurityPolicy.set(connectSrc, BString.make(cspConnectSrcUpdate));
        EvLog.LOG.info("Updated connect-src CSP from "+ cspConnectSrcOriginal + " to " + cspConnectSrcUpdate);
      }
    } catch (Exception e){
        EV.logException(e);
        EvLog.LOG.fine("Could not update Workbench Content Security Policies.");
    }
  }

  private void checkAndSetBrandName(LicenseManager feature)
  {
    Feature f = feature.getFeature( "Tridium", "brand");
    BrandService.setBrandInformation( f.get("brandId"));
    getLicenseManager().setBrandName( ProductName.get() );
    EvLog.message( String.format("Product name : %s", ProductName.get()));
  }

  // Substring test on the whole value. For example, updateValue("a", "b") gives "a b" and
  // updateValue("a b", "b") gives "a b" unchanged. Repeated starts therefore do not append twice.
  private static String updateValue(String original, String value){
    if (!original.contains(value))
      return original.concat(String.format(" %s", value));
    return original;
  }

  public void subscribeLocale(){
    BPlatformServiceContainer platServ = (BPlatformServiceContainer)Sys.getService(BPlatformServiceContainer.TYPE);
    BSystemPlatformService sysPlatServ = (BSystemPlatformService)platServ.get("SystemService");
    lSub.subscribe(sysPlatServ);
  }
  public void unsubscribeLocale(){
    BPlatformServiceContainer platServ = (BPlatformServiceContainer)Sys.getService(BPlatformServiceContainer.TYPE);
    BSystemPlatformService sysPlatServ = (BSystemPlatformService)platServ.get("SystemService");
    lSub.unsubscribe(sysPlatServ);
  }

  public void doMigratePxFiles(Context cx)
  {
    // Only one migration job runs at a time; a second request is logged and dropped.
    if (!BPxWidgetIdMigrationJob.isJobActive()) {
      BPxWidgetIdMigrationJob chartJob = new BPxWidgetIdMigrationJob();
      chartJob.submit(cx);
    } else {
      EvLog.message( "Px chartId migration job is already running." );
    }
  }

  public class LocaleSubscriber extends Subscriber {
    public void event(BComponentEvent event) {
      BComponent comp = event.getSourceComponent();
      if (comp instanceof BSystemPlatformService) {
        BSystemPlatformService sysServ = (BSystemPlatformService) comp;
        // An empty locale leaves the subscription in place, so a later non-empty value is still
        // picked up.
        if (!"".equalsIgnoreCase(sysServ.getLocale())){
          getLicenseManager().setLocale(sysServ.getLocale());
          EvLog.LOG.finest("Locale String Updated to - " + getLicenseManager().getLocale());
          // One-shot: once a non-empty locale has been copied to the license manager, no further
          // locale changes are followed.
          unsubscribeLocale();
        }
      }
    }
  }

  public static boolean canUse(BFeatureName f) {
    // Single-element array because the lambda cannot assign a local. Stays false when the service
    // is absent, and the quiet lookup keeps that case out of the log.
    boolean allow[] = {false};
    get(true).ifPresent(em -> allow[0] = em.getLicenseManager().canUseFeature(f).getBoolean
        ());
    return allow[0];
  }


  public static Optional<BN4EnergyManager> get() {
    return get(false);
  }

  // With quiet set, a missing service returns empty without logging the exception; callers probing
  // for an optional service use this.
  public static Optional<BN4EnergyManager> get(boolean quiet) {
    try {
      BN4EnergyManager ev = (BN4EnergyManager) Sys.getService(TYPE);
      return Optional.of(ev);
    }catch (ServiceNotFoundException e) {
      //in some situations, we'd like to query the service, but won't require it to exist
      //allow for a "quiet" mode to not include a stack trace in the logs
      if(!quiet) EV.logException(e);
      return Optional.empty();
    }
  }


  @Override
  public void spy(SpyWriter out) throws Exception {
    MeterMetrics.spy(out);

   // Environment 
    out.startProps();
    out.prop("n4EnergyManager.env", HostEnvironment.get().toString());
    out.endProps();
  }

  @Override
  public Type[] getServiceTypes() {
    return services;
  }

  // Registered under its own TYPE only, which is what get() looks the service up by.
  private static Type[] services = new Type[]{ BN4EnergyManager.TYPE };

  private LocaleSubscriber lSub = new LocaleSubscriber();

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/EnergyVision-Icon.png");

  public static DayOfWeek getUserDefinedStartOfWeek() {

    Optional<BN4EnergyManager> serviceOptional = get();
    int ordinal = 0;

    if (serviceOptional.isPresent()) {
      ordinal = serviceOptional.get().getWeekStart().getOrdinal();
    } else {
      // Unlike canUse, this throws when the service is not registered.
      throw new RuntimeException("Can not find ev service");
    }
    // BWeekday ordinals run 0 = Sunday to 6 = Saturday, while DayOfWeek.of takes 1 = Monday to 7 =
    // Sunday. Ordinals 1..6 therefore map straight across (3 gives WEDNESDAY), and 0 must be
    // mapped by hand because DayOfWeek.of(0) throws.
    return ordinal==0 ? DayOfWeek.SUNDAY : DayOfWeek.of(ordinal);
  }

  @NiagaraRpc( transports = { @Transport( type = TransportType.box ) }, permissions = "unrestricted" )
  public static JSONObject getProductInformation(Context cx)
  {
    return ProductName.getProductInformation();
  }

  @NiagaraRpc( transports = { @Transport( type = TransportType.box ) }, permissions = "unrestricted" )
  public static JSONObject getPreferredChartIntervalMs(Context cx) throws Exception
  {
    // Throws ServiceNotFoundException when the service is absent, unlike get().
    BN4EnergyManager bn4EnergyManager = (BN4EnergyManager)Sys.getService(TYPE);
    JSONObject jsonResult = new JSONObject();
    jsonResult.put("ms", bn4EnergyManager.getPreferredChartInterval().toMs());
    return jsonResult;
  }

  public void doImportScalingFactors() {
    // The ord must resolve to a file; BOrd.NULL or a missing file fails here before any type
    // check.
    BIFile file = (BIFile) getScalingFactorCsvFile().resolve().get();
    String fileType = file.getExtension();
    // The comparison is case-sensitive, so a ".CSV" file is rejected.
    if ("csv".equals(fileType)) {
      try {
        readCsvFile(file);
      }
      catch (IOException e) {
        EV.logException(e);
      }
    } else {
      EV.LOG.log(Level.SEVERE, "Could not import scaling factors, wrong file type. Please make sure it is .csv");
    }
  }

  public void readCsvFile(BIFile file) throws IOException {
    JSONArray resultArray = new JSONArray();
    InputStream in = file.getInputStream();
    ByteBuffer bb = new ByteBuffer();
    bb.readToEnd(in);
    // The whole file is read into memory and the stream closed before decoding.
    in.close();
    in = null;
    byte[] fileHeader = new byte[2];
    int off = 0;
    bb.read(fileHeader, off, 2);
    // 0xFF,0xFE as the first two bytes gives 256 * 255 + 254 = 65534, the UTF-16 little-endian
    // byte order mark. Java's "UTF-16" charset reads the mark to pick the byte order, and any
    // other start is decoded as UTF-8.
    int encoding = 256 * (0xff & fileHeader[0]) + (0xff & fileHeader[1]);

    // 0xFFFE is the UTF-16 little-endian byte order mark
    String fileContent;
    // Only the little-endian mark is checked here; a big-endian mark (0xFE,0xFF = 65279) falls
    // through to UTF-8 decoding.
    if (encoding == 65534) {
      fileContent = new String(bb.toByteArray(), "UTF-16");
    } else {
      fileContent = new String(bb.toByteArray(), "UTF-8");
    }

    // the first line is the header row
    String[] returnDelim = fileContent.split("\r\n|\r|\n");
    String[] scalingFactorStringArray;
    // Starts at 1 to skip the header row. Each remaining row needs at least three comma-separated
    // fields, and anything past the third is ignored.
    for (int x = 1; x < returnDelim.length; x++) {
      String aggregatorUnit;
      String meterUnit;
      double scalingFactor;

      String scalingFactorRow = returnDelim[x];
      // Trimming removes surrounding whitespace and stray line-end characters before the split.
      scalingFactorRow = scalingFactorRow.trim();
      scalingFactorStringArray = scalingFactorRow.split(",");
      // Shorter rows, blank lines included, are skipped silently. String.split drops trailing
      // empty strings, so "kWh,Wh," yields two fields and is skipped too.
      if (scalingFactorStringArray.length > 2) {
        aggregatorUnit = scalingFactorStringArray[0];
        meterUnit = scalingFactorStringArray[1];
        // The third field must parse as a double; NumberFormatException is unchecked and is not
        // caught by the IOException handler in doImportScalingFactors.
        scalingFactor = Double.parseDouble(scalingFactorStringArray[2]);

        JSONObject obj = new JSONObject();
        obj.put("aggregatorUnit", aggregatorUnit);
        obj.put("meterUnit", meterUnit);
        obj.put("scalingFactor", scalingFactor);
        // For example, the row "kWh,Wh,0.001" becomes
        // {"aggregatorUnit":"kWh","meterUnit":"Wh","scalingFactor":0.001}.
        resultArray.put(obj);
      }
    }
    // Replaces the whole previous import rather than merging, pretty-printed with an indent of 3.
    setScalingFactorImport(resultArray.toString(3));
  }

  public void writeTariffIntoDB(){
    BStation station = null;
    try {
      station = Sys.getStation();
    } catch (Exception ex) {
      System.out.print("Failed to get the station");
    }
    try {
      // The query returns one row per NumericSchedule in the station, and column 0 holds its slot
      // path, which saveToDB resolves back to the schedule.
      BOrd ord = BOrd.make("station:|slot:|bql:select slotPath from schedule:NumericSchedule");
      BITable myTable = (BITable) ord.get(station, null);
      ColumnList columns = myTable.getColumns();
      Column ordColumn = columns.get(0);
      try (TableCursor c = myTable.cursor()) {
        while (c.next()) {
          String scheduleOrd = c.cell(ordColumn).toString(null);
          try {
            // Every schedule is saved from January 1 of the tarrifStart year. A failure on one
            // schedule is logged and the loop moves on to the next.
            saveToDB(scheduleOrd, BAbsTime.make(getTarrifStart(), BMonth.january, 1));
          } catch (Exception ex) {
            EvLog.error("Failed to save the tariff schedule " + scheduleOrd, ex);
          }
        }
      } catch (Exception ex) {
        System.out.println("Failed to read the results from BQL Query");
      }
    } catch (Exception e) {
      System.out.println("Failed to get the Schedules");
    }
  }

  public void saveToDB(String scheduleOrd, BAbsTime startTime) throws Exception {
    BStation station = null;
    try {
      station = Sys.getStation();
    } catch (Exception ex) {
      System.out.print("Failed to get the station");
    }
    // scheduleOrd is a slot path taken from the BQL result; it must resolve to a BNumericSchedule,
    // or the cast throws.
    BNumericSchedule schedule = (BNumericSchedule) BOrd.make(scheduleOrd).get(station, null);

    // write out data from startTime up to 10 days from now
    long endTime = System.currentTimeMillis() + (86400000L * 10L);
    // The series runs from startTime to 10 days past now, 86400000 * 10 = 864,000,000 ms. Each
    // sample is the schedule output at that instant.
    long absTime = startTime.getMillis();
    TimeSeries timeSeries = new TimeSeries();

    // Steps are 15 * 60 * 1000 = 900,000 ms, so 96 samples per day. From January 1 of tarrifStart
    // to now, that is about 35,000 samples per year, all rebuilt on every call.
    while (absTime <= endTime) {
      timeSeries.add(absTime, (((BDouble) schedule.getOutput(BAbsTime.make(absTime)).getNvalue()).getDouble()));
        /* add 15 min to absTime*/
      absTime += 15 * 60L * 1000L;
    }
    EvDatabase.save(scheduleOrd, timeSeries);

    // set lastWritten time to BAbsTime.now()
    if (schedule.getSlot("lastWritten") == null) {
      schedule.add("lastWritten", BAbsTime.now());
    } else {
      schedule.set("lastWritten", BAbsTime.now());
    }

    // set startTime to startTime
    if (schedule.getSlot("startTime") == null) {
      schedule.add("startTime", startTime);
    } else {
      schedule.set("startTime", startTime);
    }
  }
}
