/*
 * Builds the station's license pack from Niagara license features and serves feature checks to the
 * rest of the module. started() copies build metadata and calls generateLicensePack(), which reads
 * each vendor's features, picks a tier and status texts, and collects LicenseTier objects. It
 * hands them to installLicensePack(), which sets the shared licensePack field and sizes
 * MeterMetrics. The canUseFeature action, getFeature() and the static RPC helpers all read that
 * field. A 60-minute demo can be started from the core tier; a clock ticket refreshes its status
 * every 15 seconds and rebuilds the pack when the demo ends, and build errors caught by
 * errProcessingLicense leave an empty pack with an error status.
 */
package com.telritec.n4energymanager.license;

import com.telritec.n4energymanager.license.tiers.LicenseTierFactory;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;
import com.telritec.n4energymanager.util.Utils;
import com.tridium.json.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.license.LicenseManager;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Responsible for populating and updating the license string and
 * providing the canUseFeature service.
 */

@NiagaraType
@NiagaraProperty(
        name = "licenseTier",
        type = "BLicenseTierName",
        defaultValue = "BLicenseTierName.core",
        flags = Flags.READONLY
)
@NiagaraProperty(
        name = "licenseStatus",
        type = "String",
        defaultValue = "Not Licensed",
        flags = Flags.READONLY,
        facets = {
                @Facet("BFacets.make(BFacets.MULTI_LINE,BBoolean.FALSE)"),
                @Facet("BFacets.make(BFacets.FIELD_WIDTH,160)")
        }
)
@NiagaraProperty(
        name = "maintenanceStatus",
        type = "String",
        defaultValue = "No Valid Maintenance",
        flags = Flags.READONLY,
        facets = {
                @Facet("BFacets.make(BFacets.MULTI_LINE,BBoolean.FALSE)"),
                @Facet("BFacets.make(BFacets.FIELD_WIDTH,160)")
        }
)
@NiagaraProperty(
        name = "activeFeatures",
        type = "String",
        defaultValue = "",
        flags = Flags.READONLY,
        facets = {
                @Facet("BFacets.make(BFacets.MULTI_LINE,BBoolean.TRUE)"),
                @Facet("BFacets.make(BFacets.FIELD_WIDTH,160)")
        }
)
@NiagaraProperty(
        name = "releaseDate",
        type = "BAbsTime",
        defaultValue = "BAbsTime.DEFAULT",
        flags = Flags.READONLY | Flags.HIDDEN
)
@NiagaraProperty(
        name = "locale",
        type = "String",
        defaultValue = "en_US",
        flags = Flags.READONLY
)
@NiagaraProperty(
        name = "version",
        type = "String",
        defaultValue = "",
        flags = Flags.READONLY
)
@NiagaraProperty(
        name = "commitHash",
        type = "String",
        defaultValue = "",
        flags = Flags.READONLY
)
@NiagaraProperty(
        name = "brandName",
        type = "String",
        defaultValue = "n4EnergyManager",
        flags = Flags.READONLY
)

@NiagaraActions(
        {
                // canUseFeature is hidden and takes a BFeatureName; invoking it runs
                // doCanUseFeature and returns its BBoolean, which is the path canUse() and the
                // static RPC helpers take.
                @NiagaraAction(
                        name = "canUseFeature",
                        parameterType = "BFeatureName",
                        defaultValue = "BFeatureName.DEFAULT",
                        returnType = "BBoolean",
                        flags = Flags.READONLY | Flags.HIDDEN
                ),
                @NiagaraAction(
                        name = "enableTrial",
                        flags = Flags.READONLY
                ),
                @NiagaraAction(
                        name = "updateDemoMessage",
                        flags = Flags.READONLY | Flags.HIDDEN
                )
        }
)
@SuppressWarnings({"unused", "Encav"})
public final class BLicenseManager extends BComponent {
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.telritec.n4energymanager.license.BLicenseManager(2283877367)1.0$ @*/


  //region Property "licenseTier"

  /**
         * Slot for the {@code licenseTier} property.

         * @see #getLicenseTier
         * @see #setLicenseTier
         */
        public static final Property licenseTier = newProperty(Flags.READONLY, BLicenseTierName.core, null);

        /**
         * Get the {@code licenseTier} property.
         * @see #licenseTier
         */
        public BLicenseTierName getLicenseTier() { return (BLicenseTierName)get(licenseTier); }

        /**
         * Set the {@code licenseTier} property.
         * @see #licenseTier
         */
        public void setLicenseTier(BLicenseTierName v) { set(licenseTier, v, null); }


  //region Property "licenseStatus"

  /**
         * Slot for the {@code licenseStatus} property.

         * @see #getLicenseStatus
         * @see #setLicenseStatus
         */
        public static final Property licenseStatus = newProperty(Flags.READONLY, "Not Licensed",
                  BFacets.make(BFacets.make("multiLine", BBoolean.FALSE),BFacets.make("fieldWidth",160)));

        /**
         * Get the {@code licenseStatus} property.
         * @see #licenseStatus
         */
        public String getLicenseStatus() { return getString(licenseStatus); }

        /**
         * Set the {@code licenseStatus} property.
         * @see #licenseStatus
         */
        public void setLicenseStatus(String v) { setString(licenseStatus, v, null); }


  //region Property "maintenanceStatus"

  /**
         * Slot for the {@code maintenanceStatus} property.

         * @see #getMaintenanceStatus
         * @see #setMaintenanceStatus
         */
        public static final Property maintenanceStatus = newProperty(Flags.READONLY, "No Valid Maintenance",
                  BFacets.make(BFacets.make("multiLine", BBoolean.FALSE),BFacets.make("fieldWidth",160)));

        /**
         * Get the {@code maintenanceStatus} property.
         * @see #maintenanceStatus
         */
        public String getMaintenanceStatus() { return getString(maintenanceStatus); }

        /**
         * Set the {@code maintenanceStatus} property.
         * @see #maintenanceStatus
         */
        public void setMaintenanceStatus(String v) { setString(maintenanceStatus, v, null); }


  //region Property "activeFeatures"

  /**
         * Slot for the {@code activeFeatures} property.

         * @see #getActiveFeatures
         * @see #setActiveFeatures
         */
        public static final Property activeFeatures = newProperty(Flags.READONLY, "",
                  BFacets.make(BFacets.make("multiLine", BBoolean.TRUE),BFacets.make("fieldWidth",160)));

        /**
         * Get the {@code activeFeatures} property.
         * @see #activeFeatures
         */
        public String getActiveFeatures() { return getString(activeFeatures); }

        /**
         * Set the {@code activeFeatures} property.
         * @see #activeFeatures
         */
        public void setActiveFeatures(String v) { setString(activeFeatures, v, null); }


  //region Property "releaseDate"

  /**
         * Slot for the {@code releaseDate} property.

         * @see #getReleaseDate
         * @see #setReleaseDate
         */
        public static final Property releaseDate = newProperty(Flags.READONLY | Flags.HIDDEN, BAbsTime.DEFAULT, null);

        /**
         * Get the {@code releaseDate} property.
         * @see #releaseDate
         */
        public BAbsTime getReleaseDate() { return (BAbsTime)get(releaseDate); }

        /**
         * Set the {@code releaseDate} property.
         * @see #releaseDate
         */
        public void setReleaseDate(BAbsTime v) { set(releaseDate, v, null); }


  //region Property "locale"

  /**
         * Slot for the {@code locale} property.

         * @see #getLocale
         * @see #setLocale
         */
        public static final Property locale = newProperty(Flags.READONLY, "en_US", null);

        /**
         * Get the {@code locale} property.
         * @see #locale
         */
        public String getLocale() { return getString(locale); }

        /**
         * Set the {@code locale} property.
         * @see #locale
         */
        public void setLocale(String v) { setString(locale, v, null); }


  //region Property "version"

  /**
         * Slot for the {@code version} property.

         * @see #getVersion
         * @see #setVersion
         */
        public static final Property version = newProperty(Flags.READONLY, "", null);

        /**
         * Get the {@code version} property.
         * @see #version
         */
        public String getVersion() { return getString(version); }

        /**
         * Set the {@code version} property.
         * @see #version
         */
        public void setVersion(String v) { setString(version, v, null); }


  //region Property "commitHash"

  /**
         * Slot for the {@code commitHash} property.

         * @see #getCommitHash
         * @see #setCommitHash
         */
        public static final Property commitHash = newProperty(Flags.READONLY, "", null);

        /**
         * Get the {@code commitHash} property.
         * @see #commitHash
         */
        public String getCommitHash() { return getString(commitHash); }

        /**
         * Set the {@code commitHash} property.
         * @see #commitHash
         */
        public void setCommitHash(String v) { setString(commitHash, v, null); }


  //region Property "brandName"

  /**
         * Slot for the {@code brandName} property.

         * @see #getBrandName
         * @see #setBrandName
         */
        public static final Property brandName = newProperty(Flags.READONLY, "n4EnergyManager", null);

        /**
         * Get the {@code brandName} property.
         * @see #brandName
         */
        public String getBrandName() { return getString(brandName); }

        /**
         * Set the {@code brandName} property.
         * @see #brandName
         */
        public void setBrandName(String v) { setString(brandName, v, null); }


  //region Action "canUseFeature"

  /**
         * Slot for the {@code canUseFeature} action.
           <p>
         * Method which determines whether a feature is licensed.
         * <p>

         * @see #canUseFeature(BFeatureName parameter)
         */
        public static final Action canUseFeature = newAction(Flags.READONLY | Flags.HIDDEN, BFeatureName.DEFAULT, null);

        /**
         * Invoke the canUseFeature action.
         * <p>
         * Method which determines whether a feature is licensed.
         * <p>
         * @see #canUseFeature
         */
        public BBoolean canUseFeature(BFeatureName parameter) { return (BBoolean)invoke(canUseFeature, parameter, null); }


  //region Action "enableTrial"

  /**
         * Slot for the {@code enableTrial} action.

         * @see #enableTrial()
         */
        public static final Action enableTrial = newAction(Flags.READONLY, null);

        /**
         * Invoke the enableTrial action.

         * @see #enableTrial
         */
        public void enableTrial() { invoke(enableTrial, null, null); }


  //region Action "updateDemoMessage"

  /**
         * Slot for the {@code updateDemoMessage} action.

         * @see #updateDemoMessage()
         */
        public static final Action updateDemoMessage = newAction(Flags.READONLY | Flags.HIDDEN, null);

        /**
         * Invoke the updateDemoMessage action.

         * @see #updateDemoMessage
         */
        public void updateDemoMessage() { invoke(updateDemoMessage, null, null); }

  //endregion Action "updateDemoMessage"


  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseManager.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/



    @Override
    public void started()
    {
        // Build metadata is copied onto the read-only properties before the license is evaluated,
        // so these stay filled even when license generation fails.
        setVersion(Utils.getEmVersion());
        setReleaseDate(EmLicenseUtil.getEvReleaseDate());
        setCommitHash(EV.getCommitHash());

        // generateLicensePack() only catches its own errors after it has read the navigation menu
        // and product name; this catch covers failures in those first steps and still installs an
        // empty pack through errProcessingLicense.
        try {
            generateLicensePack();
        } catch (Exception e) {
            errProcessingLicense(e);
        }
    }

    // True when the pack grants the aggregators feature; it goes through the canUseFeature action,
    // so it fails outside a running station just as doCanUseFeature does.
    public final boolean getLicenseActive() {
        return canUse(BFeatureName.aggregators);
    }

    // Replaces the shared pack and derives dependent state from it; the field is assigned first,
    // so a failure afterwards still goes through errProcessingLicense, which swaps in an empty
    // pack.
    private final  void installLicensePack(LicensePack newLicensePack)
    {
        try {
            licensePack = newLicensePack;
            setActiveFeatures(licensePack.toString());
            // MeterMetrics is sized from the aggregator feature's "limit" value, or 0 when that
            // key is absent.
            int meterLimit = licensePack.get(BFeatureName.aggregators).geti("limit", 0);
            MeterMetrics.initialize(meterLimit);
            EvLog.LOG.info(licensePack.toString());
        } catch (Exception e) {
            errProcessingLicense(e);
        }
    }

    // Reads "limit" from the weather feature of the current pack, defaulting to 0; getFeature
    // enforces the station-only guard.
    public int getWeatherLocationsLimit(){
        int weatherLocationsLimit = getFeature(BFeatureName.weather).geti("limit", 0);

        return weatherLocationsLimit;
    }

    // Logs the cause, marks the status, and installs an empty LicensePack so later reads of
    // licensePack find an empty pack; licenseTier and maintenanceStatus keep their previous
    // values.
    private final void errProcessingLicense(Exception e) {
        EvLog.error("error installing license pack", e);
        setLicenseStatus("Error initialising license ");
        licensePack = new LicensePack();
        setActiveFeatures(licensePack.toString());
    }


    // Handles three cases: no pro feature from any vendor gives core or unlicensed; pro features
    // that have all expired give no tiers at all; at least one active pro feature gives pro, with
    // limits summed across features. Demo tiers are added last while a demo runs. The demo actions
    // call this again, and each call rebuilds the whole pack from scratch.
    private final void generateLicensePack() {
        // These two calls sit outside the try, so their exceptions reach the caller; started()
        // catches them, the demo actions do not.
        NavigationMenu.ensureDefaultMenuFileExists();
        String productName = ProductName.get();

        LicenseManager lm = Sys.getLicenseManager();
        try {
            // Without a running station nothing is installed and licensePack keeps its previous
            // value, which is null before the first successful install.
            if (Objects.isNull(Sys.getStation())) {
                return;
            }
            // Tiers accumulate in order and the whole list becomes the new pack at the end.
            List<LicenseTier> tiers = new ArrayList<>();

            List<Feature> features = new ArrayList<>();
            // Every listed vendor is asked for the pro feature; a vendor without it, or a license
            // database error, is skipped without logging, so features holds between zero and one
            // entry per vendor.
            for (String vendor : DistributionChannels.VENDORS) {
                try {
                    features.add(lm.getFeature(vendor, "frEnergyVision"));
                } catch (FeatureNotLicensedException | LicenseDatabaseException e) {
                }
            }

            // The free tier is the base of every outcome except the all-expired case below, which
            // clears the list.
            tiers.add(LicenseTierFactory.freeTier());

            // No pro feature at all: fall back to a core feature, or to a brand exempt from
            // needing one.
            if (features.size() == 0) {
                List<Feature> coreFeatures = new ArrayList<>();
                for (String vendor : DistributionChannels.VENDORS) {
                    try {
                        coreFeatures.add(lm.getFeature(vendor, "frN4EnergyManagerCore"));
                    } catch (FeatureNotLicensedException | LicenseDatabaseException e) {
                    }
                }

                boolean brandExempt = false;

                try {
                    // The brand feature's brandId decides exemption; if the brand feature is
                    // missing, brandExempt stays false.
                    Feature f = lm.getFeature("Tridium", "brand");

                    if (DistributionChannels.isBrandExemptFromCoreRequirement(f.get("brandId"))) {
                        brandExempt = true;
                    }
                } catch (FeatureNotLicensedException | LicenseDatabaseException e) {
                }

                // A core feature from any vendor, or an exempt brand, is enough for the core tier;
                // otherwise the tier becomes unlicensed and only the first free tier goes into the
                // pack.
                if (coreFeatures.size() > 0 || brandExempt) {
                    EV.LOG.info(String.format("%s core license applied", productName));
                    EV.LOG.info(String.format("Enabling %s core (FREE)", productName));
                    setLicenseTier(BLicenseTierName.core);
                    tiers.add(LicenseTierFactory.freeTier());
                    setLicenseStatus(String.format("%s Core (FREE)", productName));
                    setMaintenanceStatus("No Maintenance");
                } else {
                    EV.LOG.info(String.format("no %s license found", productName));

                    setLicenseTier(BLicenseTierName.unlicensed);
                    setLicenseStatus(String.format("%s Not Licensed", productName));
                    setMaintenanceStatus("No Maintenance");
                }
            } else {
                EV.LOG.info(String.format("retrieved %s license count : %d ", productName, features.size()));

                // Expiry is checked per feature, and only unexpired features contribute to limits
                // and dates; each feature is logged with its expiration.
                List<Feature> activeFeatures = new ArrayList<>();
                for (Feature f : features) {
                    if (f.isExpired()) {
                        EV.LOG.info(String.format("[expired] feature %s from vendor %s expired on %s ",
                                f.getFeatureName(), f.getVendorName(), BAbsTime.make(f.getExpiration())));
                    } else {
                        EV.LOG.info(String.format("[active] feature %s from vendor %s is active until %s ",
                                f.getFeatureName(), f.getVendorName(), BAbsTime.make(f.getExpiration())));
                        activeFeatures.add(f);
                    }
                }
                // With every feature expired, the tier list is emptied, so the pack holds no
                // tiers, and licenseTier keeps whatever value it had before this call.
                if (activeFeatures.size() == 0) {
                    EV.LOG.info(String.format("All %s license expired", productName));

                    tiers.clear();
                    setLicenseStatus(String.format("%s License Expired", productName));
                    setMaintenanceStatus("No Valid Maintenance");

                } else {
                    // Accumulators for merging several active features into one pro tier.
                    int meterLimit = 0;
                    int weatherLocationsLimit = 0;
                    boolean advancedCharts = false;
                    long expiration = 0L;
                    int maintenanceExpiration = 0;
                    boolean exemptFromMaintenance = true;

                    for (Feature activeFeature : activeFeatures) {
                        exemptFromMaintenance = exemptFromMaintenance || DistributionChannels.isVendorExemptFromMaintenance(activeFeature.getVendorName());
                        // Keeps the latest expiration, so the pack lasts until the longest-lived
                        // feature ends.
                        expiration = activeFeature.getExpiration() > expiration ? activeFeature.getExpiration() : expiration;
                        advancedCharts |= activeFeature.getb(ADVANCED_CHART, advancedCharts);
                        maintenanceExpiration  = !exemptFromMaintenance ? Math.max(activeFeature.geti(MAINTENANCE_END, maintenanceExpiration), maintenanceExpiration) : maintenanceExpiration;

                        // Check for an overflow. If there is an overflow, and given the license limit, it will allow a large number of meters.
                        try {
                            // Limits are summed across features, and a feature without meter.limit
                            // counts as Integer.MAX_VALUE. For example, one such feature plus one
                            // with 100 makes addExact overflow, and the catch pins the total at
                            // Integer.MAX_VALUE. Later positive additions overflow again and keep
                            // it there.
                            meterLimit = Math.addExact(meterLimit, parseMeterLimit(activeFeature));
                        } catch (ArithmeticException e) {
                            meterLimit = Integer.MAX_VALUE;
                        }
                        try{
                            // Weather limits are summed the same way, but an absent mlWeather adds
                            // 0, so the total stays 0 unless some feature sets it.
                            weatherLocationsLimit = Math.addExact(weatherLocationsLimit, parseWeatherLocationsLimit(activeFeature));
                        } catch (ArithmeticException e){
                            weatherLocationsLimit = Integer.MAX_VALUE;
                        }

                    }

                    EV.LOG.info(String.format("License [ meter.limit : %d  | advancedCharts : %s | expiration : %S",
                            meterLimit, advancedCharts, BAbsTime.make(expiration)));

                    // The merged maintenance end value becomes an absolute time that feeds both
                    // the maintenance-restricted tier and the status text.
                    BAbsTime maintenanceExpirationDate = EmLicenseUtil.getMaintenanceExpirationTime(maintenanceExpiration);
                    // A non-zero weather total selects the proTier overload that also carries the
                    // weather limit; with 0 the two-argument form is used.
                    if(weatherLocationsLimit != 0){
                        tiers.add(LicenseTierFactory.proTier(meterLimit, exemptFromMaintenance, weatherLocationsLimit));
                    } else {
                        tiers.add(LicenseTierFactory.proTier(meterLimit, exemptFromMaintenance));
                    }

                    // The maintenance restriction is only added when not exempt.
                    if (!exemptFromMaintenance) {
                        tiers.add(LicenseTierFactory.proMaintenanceRestrictedTier(Instant.ofEpochMilli(maintenanceExpirationDate.getMillis())));
                    }
                    // Because expiration is the maximum over active features, one feature whose
                    // expiration equals Long.MAX_VALUE removes the time-restricted tier from the
                    // whole pack.
                    if (expiration != Long.MAX_VALUE) {
                        tiers.add(LicenseTierFactory.proTimeRestrictedTier(Instant.ofEpochMilli(expiration)));
                    }

                    setLicenseStatus(String.format("%s PRO", productName));
                    setMaintenanceStatus(EmLicenseUtil.getMaintenanceStatusString(maintenanceExpirationDate));
                    setLicenseTier(BLicenseTierName.pro);

                    // When exempt, the maintenance status property is marked hidden.
                    if (exemptFromMaintenance) {
                        setFlags(maintenanceStatus, Flags.HIDDEN);
                    }
                }
            }

            // Demo tiers are appended after the real ones: an unlimited meter count, an end time
            // at the demo expiry and randomised aggregator data. licenseTier is forced to pro
            // while the demo lasts.
            if (randomisedTrial) {
                tiers.add(LicenseTierFactory.proTier(Integer.MAX_VALUE, true));
                tiers.add(LicenseTierFactory.proTimeRestrictedTier(Instant.ofEpochMilli(randomisedTrialExpirationTime.getMillis())));
                tiers.add(LicenseTierFactory.randomiseAggregatorData());
                setLicenseTier(BLicenseTierName.pro);
            }

            // Installing happens once per rebuild with the full list; a failure during install is
            // handled inside installLicensePack.
            installLicensePack(new LicensePack(tiers));
        } catch (Exception e) {
            errProcessingLicense(e);
        }
    }


    // Returns one feature's meter allowance. A missing key gives Integer.MAX_VALUE through the
    // default string, and "none" after trimming also gives Integer.MAX_VALUE. A number is parsed,
    // and anything unparseable is logged and counts as 0; for example "500" gives 500 and "abc"
    // gives 0.
    private int parseMeterLimit(Feature feature) {
        String meterLimitParm = feature.get("meter.limit", Integer.toString(Integer.MAX_VALUE));

        int meterLimit;
        if ("none".equals(meterLimitParm.trim())) {
            meterLimit = Integer.MAX_VALUE;
        } else {
            try {
                meterLimit = Integer.parseInt(meterLimitParm);
            } catch (Exception e) {
                meterLimit = 0;
                EvLog.error("Error parsing meter.limit ", e);
            }
        }
        return meterLimit;
    }

    // Returns one feature's weather-location allowance from mlWeather: 0 when the key is absent,
    // the parsed value when it is numeric, and 0 with an error logged when it is not.
    private int parseWeatherLocationsLimit(Feature feature) {
        int weatherLocationsLimit = 0;

        String weatherLocationsLimitParam = feature.get("mlWeather");

        if(weatherLocationsLimitParam == null){
            return weatherLocationsLimit;
        }

        try {
            weatherLocationsLimit = Integer.parseInt(weatherLocationsLimitParam);
        } catch (Exception e) {
            EvLog.error("Error parsing weather ", e);
        }

        return weatherLocationsLimit;
    }


    // Set by doEnableTrial and cleared by doUpdateDemoMessage once the demo time passes;
    // generateLicensePack reads it to decide whether to add the demo tiers.
    private boolean randomisedTrial = false;
    // Demo end time; nothing in this class clears it once set, which is why doEnableTrial refuses
    // a second demo until the station restarts.
    private BAbsTime randomisedTrialExpirationTime;
    // Periodic clock ticket that invokes updateDemoMessage every 15 seconds; it is cancelled when
    // the demo ends.
    private Clock.Ticket randomisedTrialUpdate ;

    // The pack that every feature query reads; null until the first install, and replaced as a
    // whole on each rebuild or failure.
    private LicensePack licensePack;

    // Per-feature keys read while merging active pro features.
    private static final String ADVANCED_CHART = "advancedChart";
    private static final String MAINTENANCE_END =  "maintenance.end";

    /**
     * Enables a pro demo license for 60 mins. When the demo license expires a station restart is required.
     */
    public final void doEnableTrial(Context cx)
    {

        // Any earlier demo blocks a new one: after expiry a restart hint is logged, and during a
        // running demo the call just returns.
        if (Objects.nonNull(randomisedTrialExpirationTime)) {
            if (randomisedTrialExpirationTime.isBefore(BAbsTime.now())) {
                EvLog.message("restart station to activate pro demo again.");
            }
            return;
        }

        // Only the core tier qualifies. The flag and end time must be set before
        // generateLicensePack() so the rebuild includes the demo tiers. The status is refreshed
        // immediately rather than waiting 15 seconds for the first tick.
        if (getLicenseTier() .equals(BLicenseTierName.core)) {
            randomisedTrial = true;
            randomisedTrialExpirationTime = BAbsTime.now().add(BRelTime.makeMinutes(60));

            generateLicensePack();
            doUpdateDemoMessage(cx);

            // Each tick invokes the updateDemoMessage action on this component, which refreshes
            // the remaining minutes and ends the demo when time is up.
            randomisedTrialUpdate = Clock.schedulePeriodically(this, BRelTime.makeSeconds(15), updateDemoMessage, null);

        } else if (getLicenseTier()
                .equals(BLicenseTierName.pro)) {
            EvLog.message("Trial not available. Get The system is already on the pro tier.");
        } else {
            EvLog.message("Trial not available. Install N4 Energy Manager core license to access trial.");
        }
    }

    /**
     * Refreshes the remaining demo time in the license status and ends the demo once it has expired.
     */
    public final void doUpdateDemoMessage(Context cx)
    {
        // Does nothing unless a demo is running, so ticks arriving after the flag is cleared have
        // no effect.
        if (randomisedTrial) {
            if (randomisedTrialExpirationTime.isAfter(BAbsTime.now())) {
                // Remaining time is the absolute difference between the end time and now, shown in
                // minutes.
                int remainingMinutes = randomisedTrialExpirationTime.delta(BAbsTime.now()).abs().getMinutes();
                String updatedMsg = String.format("Time Limited Demo - %d minutes remaining", remainingMinutes);
                setLicenseStatus(updatedMsg);
            } else {
                // The flag is cleared before the rebuild so generateLicensePack() leaves out the
                // demo tiers and resets tier and status from the real license; the ticket is
                // cancelled so no further ticks arrive.
                randomisedTrial = false;
                if (Objects.nonNull(randomisedTrialUpdate)) {
                    randomisedTrialUpdate.cancel();
                }
                generateLicensePack();
            }
        }
    }


    @Override
    public void added(Property property, Context context){
        // Dynamic slots are removed as soon as they are added, so the component keeps only its
        // frozen properties and actions.
        if(property.isDynamic()){
            remove(property);
        }
    }


    @Override
    public String toString(Context context){
        // The component's display text is its current license status.
        return getLicenseStatus();
    }

    // Unwraps the BBoolean returned by the canUseFeature action.
    public boolean canUse(BFeatureName parameter) {
        return canUseFeature(parameter).getBoolean();
    }


    /**
         * Method which determines whether a feature is licensed.
         * @param feature The feature name to check.
         */
        @NiagaraRpc(transports = @Transport(type = TransportType.box), permissions = "unrestricted")
        public final BBoolean doCanUseFeature(BFeatureName feature, Context cx)
        {
            // Feature checks only work inside a running station; elsewhere this throws instead of
            // reading licensePack.
            if (Objects.isNull(Sys.getStation())) {
                EvLog.LOG.severe("Invalid function call.");
                throw new RuntimeException("Invalid function call. Invoke method as an action.");
            }
            // The answer comes entirely from the installed pack's canAccess.
            return BBoolean.make(licensePack.canAccess(feature));
        }


    // Returns the pack's entry for a feature, with the same station-only guard as doCanUseFeature.
    public final EnergyMangerFeature getFeature(BFeatureName feature) {
        if (Objects.isNull(Sys.getStation())) {
            EvLog.LOG.severe("Invalid function call.");
            throw new RuntimeException("function needs to be invoked function from station vm");
        }
        return licensePack.get(feature);
    }

    // RPC helper that finds the module's energy manager, takes its license manager, and reports
    // two feature checks as JSON booleans under the keys dq and etAnalysis.
    @NiagaraRpc(transports = @Transport(type = TransportType.box), permissions = "unrestricted")
    public static JSONObject checkLicense(Context cx) throws Exception {
        BN4EnergyManager ev = (BN4EnergyManager) BN4EnergyManager.get().get();
        BLicenseManager licenseManager = ev.getLicenseManager();

        JSONObject enabledFeatures = new JSONObject();
        enabledFeatures.put("dq", licenseManager.canUseFeature(BFeatureName.dataQuality).getBoolean());
        enabledFeatures.put("etAnalysis", licenseManager.canUseFeature(BFeatureName.etAnalysis).getBoolean());

        return enabledFeatures;
    }

    @NiagaraRpc(transports = @Transport(type = TransportType.box), permissions = "unrestricted")
    public static JSONObject checkLicense(String featureNameTag, Context cx) throws Exception {
        BN4EnergyManager em = (BN4EnergyManager) BN4EnergyManager.get().get();
        BLicenseManager licenseManager = em.getLicenseManager();
        return licenseManager.licensePack.get(BFeatureName.make(featureNameTag)).json();
    }

    // RPC form that returns the tier's string form to remote callers.
    @NiagaraRpc(transports = @Transport(type = TransportType.box), permissions = "unrestricted")
    public static String getLicenceTier(Context cx) throws Exception {
        return getLicenceTier().toString();
    }

    // Reads licenseTier from the energy manager's license manager; isPro compares this value with
    // the pro tier.
    public static BLicenseTierName getLicenceTier() throws Exception {
        BN4EnergyManager em = (BN4EnergyManager) BN4EnergyManager.get().get();
        return em.getLicenseManager().getLicenseTier();
    }

    @NiagaraRpc(transports = @Transport(type = TransportType.box), permissions = "unrestricted")
    public static boolean isPro(Context cx) throws Exception {
        return getLicenceTier().equals(BLicenseTierName.pro);
    }

    // RPC that returns the whole installed pack as JSON.
    @NiagaraRpc(transports = @Transport(type = TransportType.box), permissions = "unrestricted")
    public static JSONObject features(Context cx) throws Exception {
        BN4EnergyManager em = (BN4EnergyManager) BN4EnergyManager.get().get();
        BLicenseManager licenseManager = em.getLicenseManager();
        return licenseManager.licensePack.json();
    }



    // Adds version and release date rows to the spy page; the release date is read from
    // EmLicenseUtil again, not from the releaseDate property.
    @Override
    public void spy(SpyWriter out) throws Exception
    {
        super.spy(out);
        out.startTable(false);
        out.tr("version", getVersion());
        out.tr("releaseDate", EmLicenseUtil.getEvReleaseDate().getDate());
        out.endTable();
        out.nl();
    }

    // Icon shown for this component, loaded once from the module's resources.
    public BIcon getIcon()
    {
        return icon;
    }

    private static final BIcon icon = BIcon.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/EnergyVisionLicense-Icon.png");

}
