package com.telritec.n4energymanager.energycomparator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.BFormat;

/**
 * BEnergyComparator
 * 
 * この Component のプロパティは onchanged を使っております。
 * プロパティに問題がある場合は onchange のせいかも。
 */

@NiagaraType
@NiagaraProperties
(
 {
  // Hidden facet whose "precision" entry sets the decimal places for every value slot.
  // getSlotFacets falls back to 6 when the key is missing, but this default gives 5.
  @NiagaraProperty(name="precisionFacet",type="BFacets", flags = Flags.HIDDEN, defaultValue = "BFacets.makeNumeric(5)"),
  //Annual
  @NiagaraProperty(name="projectedAnnualEnergyInKw",type="double",flags = Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="projectedAnnualCost",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="projectedAnnualEnergyInGj",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="energyConsumptionYearToDateInKw",type="double",flags = Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="energyConsumptionYearToDateCost",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="energyConsumptionYearToDateInGj",type="double", flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  //Monthly
  @NiagaraProperty(name="energyConsumptionMonthToDateInKw",type="double", flags = Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="energyConsumptionMonthToDateCost",type="double", flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="energyConsumptionMonthToDateInGj",type="double", flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="energyConsumptionLastMonthInKw",type="double",flags = Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="energyConsumptionLastMonthCost",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="energyConsumptionLastMonthInGj",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  //Facets
  @NiagaraProperty(name="facets",type="BFacets",flags = Flags.SUMMARY , defaultValue = "BFacets.DEFAULT"),
  //Monthly Percentages
  @NiagaraProperty(name="january",type="double",flags = Flags.SUMMARY, defaultValue = "8.33"),
  @NiagaraProperty(name="february",type="double",flags = Flags.SUMMARY, defaultValue = "8.33"),
  @NiagaraProperty(name="march",type="double",flags = Flags.SUMMARY, defaultValue = "8.33"),
  @NiagaraProperty(name="april",type="double",flags = Flags.SUMMARY, defaultValue = "8.33"),
  @NiagaraProperty(name="may",type="double",flags = Flags.SUMMARY, defaultValue = "8.33"),
  @NiagaraProperty(name="june",type="double",flags = Flags.SUMMARY, defaultValue = "8.33"),
  @NiagaraProperty(name="july",type="double",flags = Flags.SUMMARY, defaultValue = "8.33"),
  @NiagaraProperty(name="august",type="double",flags = Flags.SUMMARY, defaultValue = "8.33"),
  @NiagaraProperty(name="september",type="double",flags = Flags.SUMMARY, defaultValue = "8.33"),
  @NiagaraProperty(name="october",type="double",flags = Flags.SUMMARY, defaultValue = "8.33"),
  @NiagaraProperty(name="november",type="double",flags = Flags.SUMMARY, defaultValue = "8.33"),
  @NiagaraProperty(name="december",type="double",flags = Flags.SUMMARY, defaultValue = "8.33"),
  //Computed Results
  @NiagaraProperty(name="yearToDatePercentOverUse",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="yearToDateOverUseAmount",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="yearToDateOverUseAmountCost",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="yearToDateUsageGreaterThanProjection",type="boolean",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "false"),
  @NiagaraProperty(name="lastMonthOverUse",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="lastMonthOverUsePercent",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="lastMonthOverUseAmountCost",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="lastMonthUsageGreaterThanProjection",type="boolean",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "false"),
  @NiagaraProperty(name="currentMonthToDatePercentOverUse",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="currentMonthToDateOverUseAmount",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="currentMonthToDateOverUseAmountCost",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="currentMonthToDateUsageGreaterThanProjection",type="boolean",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "false"),
  @NiagaraProperty(name="energyAvailabeTillYearEnd",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="energyAvailabeTillYearEndInPercent",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="energyAvailabeTillMonthEnd",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  @NiagaraProperty(name="energyAvailabeTillMonthEndInPercent",type="double",flags = Flags.READONLY | Flags.SUMMARY, defaultValue = "0"),
  
 }
)


@NiagaraAction(name="compute", flags = Flags.ASYNC | Flags.NO_AUDIT)

public class BEnergyComparator extends BComponent  {

//region Property "precisionFacet"

 /**
   * Slot for the precisionFacet property.
   *  
   * @see #getPrecisionFacet                           
   * @see #setPrecisionFacet
   */
  public static final Property precisionFacet = newProperty(Flags.HIDDEN, BFacets.makeNumeric(5) ,null);

  /**
   * Get the precisionFacet property.
   * 
   * @see #precisionFacet
   */
  public BFacets getPrecisionFacet(){ return (BFacets) get(precisionFacet);}  

  /**
   * Set the precisionFacet property.
   *                    
   * @see #precisionFacet
   */
  public void setPrecisionFacet(BFacets v){ set(precisionFacet,v,null);}
//endregion Property "precisionFacet"

  
//region Property "projectedAnnualEnergyInKw"

 /**
   * Slot for the projectedAnnualEnergyInKw property.
   *  
   * @see #getProjectedAnnualEnergyInKw                           
   * @see #setProjectedAnnualEnergyInKw
   */
  public static final Property projectedAnnualEnergyInKw = newProperty(Flags.SUMMARY, 0, null);

  /**
   * Get the projectedAnnualEnergyInKw property.
   * 
   * @see #projectedAnnualEnergyInKw
   */
  public double getProjectedAnnualEnergyInKw() { return getDouble(projectedAnnualEnergyInKw); }

  /**
   * Set the projectedAnnualEnergyInKw property.
   *   
   * @see #projectedAnnualEnergyInKw
   */
  public void setProjectedAnnualEnergyInKw(double v) { setDouble(projectedAnnualEnergyInKw, v, null); }

//endregion Property "projectedAnnualEnergyInKw"  
 
  
//region Property "projectedAnnualCost"

 /**
   * Slot for the projectedAnnualCost property.
   *  
   * @see #getProjectedAnnualCost                           
   * @see #setProjectedAnnualCost
   */
  public static final Property projectedAnnualCost = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the projectedAnnualCost property.
   * 
   * @see #projectedAnnualCost
   */
  public double getProjectedAnnualCost() { return getDouble(projectedAnnualCost); }

  /**
   * Set the projectedAnnualCost property.
   *   
   * @see #projectedAnnualCost
   */
  public void setProjectedAnnualCost(double v) { setDouble(projectedAnnualCost, v, null); }
  
//endregion Property "projectedAnnualCost"  
  
//region Property "projectedAnnualEnergyInGj"

 /**
   * Slot for the projectedAnnualEnergyInGj property.
   *  
   * @see #getProjectedAnnualEnergyInGj                           
   * @see #setProjectedAnnualEnergyInGj
   */
  public static final Property projectedAnnualEnergyInGj = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);

  
  /**
   * Get the projectedAnnualEnergyInGj property.
   * 
   * @see #projectedAnnualEnergyInGj
   */
  public double getProjectedAnnualEnergyInGj() { return getDouble(projectedAnnualEnergyInGj); }

  /**
   * Set the projectedAnnualEnergyInGj property.
   *   
   * @see #projectedAnnualEnergyInGj
   */
  public void setProjectedAnnualEnergyInGj(double v) { setDouble(projectedAnnualEnergyInGj, v, null); }
  
//endregion Property "projectedAnnualEnergyInGj"  
   
    

//region Property "energyConsumptionYearToDateInKw"

 /**
   * Slot for the energyConsumptionYearToDateInKw property.
   *  
   * @see #getEnergyConsumptionYearToDateInKw                           
   * @see #setEnergyConsumptionYearToDateInKw
   */
  public static final Property energyConsumptionYearToDateInKw = newProperty(Flags.SUMMARY, 0, null);
  
  /**
   * Get the energyConsumptionYearToDateInKw property.
   * 
   * @see #energyConsumptionYearToDateInKw
   */
  public double getEnergyConsumptionYearToDateInKw() { return getDouble(energyConsumptionYearToDateInKw); }

  /**
   * Set the energyConsumptionYearToDateInKw property.
   *   
   * @see #energyConsumptionYearToDateInKw
   */
  public void setEnergyConsumptionYearToDateInKw(double v) { setDouble(energyConsumptionYearToDateInKw, v, null); }

//endregion Property "energyConsumptionYearToDateInKw"  


//region Property "energyConsumptionYearToDateCost"

 /**
   * Slot for the energyConsumptionYearToDateCost property.
   *  
   * @see #getEnergyConsumptionYearToDateCost                           
   * @see #setEnergyConsumptionYearToDateCost
   */
  public static final Property energyConsumptionYearToDateCost = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the energyConsumptionYearToDateCost property.
   * 
   * @see #energyConsumptionYearToDateCost
   */
  public double getEnergyConsumptionYearToDateCost() { return getDouble(energyConsumptionYearToDateCost); }

  /**
   * Set the energyConsumptionYearToDateCost property.
   *   
   * @see #energyConsumptionYearToDateCost
   */
  public void setEnergyConsumptionYearToDateCost(double v) { setDouble(energyConsumptionYearToDateCost, v, null); }

//endregion Property "energyConsumptionYearToDateCost"  



//region Property "energyConsumptionYearToDateInGj"

 /**
   * Slot for the energyConsumptionYearToDateInGj property.
   *  
   * @see #getEnergyConsumptionYearToDateInGj                           
   * @see #setEnergyConsumptionYearToDateInGj
   */
  public static final Property energyConsumptionYearToDateInGj = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
   /**
   * Get the energyConsumptionYearToDateInGj property.
   * 
   * @see #energyConsumptionYearToDateInGj
   */
  public double getEnergyConsumptionYearToDateInGj() { return getDouble(energyConsumptionYearToDateInGj); }

  /**
   * Set the energyConsumptionYearToDateInGj property.
   *   
   * @see #energyConsumptionYearToDateInGj
   */
  public void setEnergyConsumptionYearToDateInGj(double v) { setDouble(energyConsumptionYearToDateInGj, v, null); }
  
//endregion Property "energyConsumptionYearToDateInGj"  
  
  
  
//region Property "energyConsumptionMonthToDateInKw"

 /**
   * Slot for the energyConsumptionMonthToDateInKw property.
   *  
   * @see #getEnergyConsumptionMonthToDateInKw                           
   * @see #setEnergyConsumptionMonthToDateInKw
   */
  public static final Property energyConsumptionMonthToDateInKw = newProperty(Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the energyConsumptionMonthToDateInKw property.
   * 
   * @see #energyConsumptionMonthToDateInKw
   */
  public double getEnergyConsumptionMonthToDateInKw() { return getDouble(energyConsumptionMonthToDateInKw); }

  /**
   * Set the energyConsumptionMonthToDateInKw property.
   *   
   * @see #energyConsumptionMonthToDateInKw
   */
  public void setEnergyConsumptionMonthToDateInKw(double v) { setDouble(energyConsumptionMonthToDateInKw, v, null); }

//endregion Property "energyConsumptionMonthToDateInKw"



//region Property "energyConsumptionMonthToDateCost"

 /**
   * Slot for the energyConsumptionMonthToDateCost property.
   *  
   * @see #getEnergyConsumptionMonthToDateCost                           
   * @see #setEnergyConsumptionMonthToDateCost
   */
  public static final Property energyConsumptionMonthToDateCost = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the energyConsumptionMonthToDateCost property.
   * 
   * @see #energyConsumptionMonthToDateCost
   */
  public double getEnergyConsumptionMonthToDateCost() { return getDouble(energyConsumptionMonthToDateCost); }

  /**
   * Set the energyConsumptionMonthToDateCost property.
   *   
   * @see #energyConsumptionMonthToDateCost
   */
  public void setEnergyConsumptionMonthToDateCost(double v) { setDouble(energyConsumptionMonthToDateCost, v, null); }

//endregion Property "energyConsumptionMonthToDateCost"  



//region Property "energyConsumptionMonthToDateInGj"

 /**
   * Slot for the energyConsumptionMonthToDateInGj property.
   *  
   * @see #getEnergyConsumptionMonthToDateInGj                           
   * @see #setEnergyConsumptionMonthToDateInGj
   */
  public static final Property energyConsumptionMonthToDateInGj = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
   /**
   * Get the energyConsumptionMonthToDateInGj property.
   * 
   * @see #energyConsumptionMonthToDateInGj
   */
  public double getEnergyConsumptionMonthToDateInGj() { return getDouble(energyConsumptionMonthToDateInGj); }

  /**
   * Set the energyConsumptionMonthToDateInGj property.
   *   
   * @see #energyConsumptionMonthToDateInGj
   */
  public void setEnergyConsumptionMonthToDateInGj(double v) { setDouble(energyConsumptionMonthToDateInGj, v, null); }
  
//endregion Property "energyConsumptionMonthToDateInGj"  
  
  
 
//region Property "energyConsumptionLastMonthInKw"

 /**
   * Slot for the energyConsumptionLastMonthInKw property.
   *  
   * @see #getEnergyConsumptionLastMonthInKw                           
   * @see #setEnergyConsumptionLastMonthInKw
   */
  public static final Property energyConsumptionLastMonthInKw = newProperty(Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the energyConsumptionLastMonthInKw property.
   * 
   * @see #energyConsumptionLastMonthInKw
   */
  public double getEnergyConsumptionLastMonthInKw() { return getDouble(energyConsumptionLastMonthInKw); }

  /**
   * Set the energyConsumptionLastMonthInKw property.
   *   
   * @see #energyConsumptionLastMonthInKw
   */
  public void setEnergyConsumptionLastMonthInKw(double v) { setDouble(energyConsumptionLastMonthInKw, v, null); }
  
//endregion Property "energyConsumptionLastMonthInKw"  
  
  
//region Property "energyConsumptionLastMonthCost"

 /**
   * Slot for the energyConsumptionLastMonthCost property.
   *  
   * @see #getEnergyConsumptionLastMonthCost                           
   * @see #setEnergyConsumptionLastMonthCost
   */
  public static final Property energyConsumptionLastMonthCost = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the energyConsumptionLastMonthCost property.
   * 
   * @see #energyConsumptionLastMonthCost
   */
  public double getEnergyConsumptionLastMonthCost() { return getDouble(energyConsumptionLastMonthCost); }

  /**
   * Set the energyConsumptionLastMonthCost property.
   *   
   * @see #energyConsumptionLastMonthCost
   */
  public void setEnergyConsumptionLastMonthCost(double v) { setDouble(energyConsumptionLastMonthCost, v, null); }

//endregion Property "energyConsumptionLastMonthCost"  



//region Property "energyConsumptionLastMonthInGj"

 /**
   * Slot for the energyConsumptionLastMonthInGj property.
   *  
   * @see #getEnergyConsumptionLastMonthInGj                           
   * @see #setEnergyConsumptionLastMonthInGj
   */
 public static final Property energyConsumptionLastMonthInGj = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
    /**
   * Get the energyConsumptionLastMonthInGj property.
   * 
   * @see #energyConsumptionLastMonthInGj
   */
  public double getEnergyConsumptionLastMonthInGj() { return getDouble(energyConsumptionLastMonthInGj); }

  /**
   * Set the energyConsumptionLastMonthInGj property.
   *   
   * @see #energyConsumptionLastMonthInGj
   */
  public void setEnergyConsumptionLastMonthInGj(double v) { setDouble(energyConsumptionLastMonthInGj, v, null); }
  
//endregion Property "energyConsumptionLastMonthInGj"  
  
  
  
  
//region Property "facets"

 /**
   * Slot for the facets property.
   *  
   * @see #getFacets                           
   * @see #setFacets
   */
  public static final Property facets = newProperty(Flags.SUMMARY, BFacets.DEFAULT, null);
  
  /**
   * Get the facets property.
   * 
   * @see #facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the facets property.
   * @see #facets
   */
  public void setFacets(BFacets v) { set(facets,v,null); }

//endregion Property "facets"  
  
  
//region "Property January"  

  public static final Property january = newProperty(Flags.SUMMARY,8.33, null);
  // Each month property is that month's share of the projected annual energy, in percent. The
  // default of 8.33 for all twelve sums to 99.96, just under a full year.
  public double getJanuary(){return getDouble(january);}
  public void setJanuary(double v){ setDouble(january,v,null);}
 
//endregion "Property January"

//region "Property February"  

  public static final Property february = newProperty(Flags.SUMMARY,8.33, null);
  public double getFebruary(){return getDouble(february);}  
  public void setFebruary(double v){ setDouble(february,v,null);}
 
//endregion "Property February"


//region "Property March"  

  public static final Property march = newProperty(Flags.SUMMARY,8.33, null);
  public double getMarch(){return getDouble(march);}  
  public void setMarch(double v){ setDouble(march,v,null);}
 
//endregion "Property March"


//region "Property April"  

  public static final Property april = newProperty(Flags.SUMMARY,8.33, null);
  public double getApril(){return getDouble(april);}  
  public void setApril(double v){ setDouble(april,v,null);}
 
//endregion "Property April"

//region "Property May"  

  public static final Property may = newProperty(Flags.SUMMARY,8.33, null);
  public double getMay(){return getDouble(may);}  
  public void setMay(double v){ setDouble(may,v,null);}
 
//endregion "Property May"

//region "Property June"  

  public static final Property june = newProperty(Flags.SUMMARY,8.33, null);
  public double getJune(){return getDouble(june);}  
  public void setJune(double v){ setDouble(june,v,null);}
 
//endregion "Property June"


//region "Property July"  

  public static final Property july = newProperty(Flags.SUMMARY,8.33, null);
  public double getJuly(){return getDouble(july);}  
  public void setJuly(double v){ setDouble(july,v,null);}
 
//endregion "Property July"

//region "Property August"  

  public static final Property august = newProperty(Flags.SUMMARY,8.33, null);
  public double getAugust(){return getDouble(august);}  
  public void setAugust(double v){ setDouble(august,v,null);}
 
//endregion "Property August"

//region "Property September"  

  public static final Property september = newProperty(Flags.SUMMARY,8.33, null);
  public double getSeptember(){return getDouble(september);}  
  public void setSeptember(double v){ setDouble(september,v,null);}
 
//endregion "Property September"

//region "Property October"  

  public static final Property october = newProperty(Flags.SUMMARY,8.33, null);
  public double getOctober(){return getDouble(october);}  
  public void setOctober(double v){ setDouble(october,v,null);}
 
//endregion "Property October"

//region "Property November"  

  public static final Property november = newProperty(Flags.SUMMARY,8.33, null);
  public double getNovember(){return getDouble(november);}  
  public void setNovember(double v){ setDouble(november,v,null);}
 
//endregion "Property November"

//region "Property December"  

  public static final Property december = newProperty(Flags.SUMMARY,8.33, null);
  public double getDecember(){return getDouble(december);}  
  public void setDecember(double v){ setDouble(december,v,null);}
 
//endregion "Property December"




  
//region Property "yearToDatePercentOverUse"

 /**
   * Slot for the yearToDatePercentOverUse property.
   *  
   * @see #getYearToDatePercentOverUse                           
   * @see #setYearToDatePercentOverUse
   */
  public static final Property yearToDatePercentOverUse = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
   
  
  /**
   * Get the yearToDatePercentOverUse property.
   * 
   * @see #yearToDatePercentOverUse
   */
  public double getYearToDatePercentOverUse() { return getDouble(yearToDatePercentOverUse); }

  /**
   * Set the yearToDatePercentOverUse property.
   *   
   * @see #yearToDatePercentOverUse
   */
  public void setYearToDatePercentOverUse(double v) { setDouble(yearToDatePercentOverUse, v, null); }
  
//endregion Property "yearToDatePercentOverUse"  
  
  
//region Property "yearToDateOverUseAmount"

 /**
   * Slot for the yearToDateOverUseAmount property.
   *  
   * @see #getYearToDateOverUseAmount                           
   * @see #setYearToDateOverUseAmount
   */
  public static final Property yearToDateOverUseAmount = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the yearToDateOverUseAmount property.
   * 
   * @see #yearToDateOverUseAmount
   */
  public double getYearToDateOverUseAmount() { return getDouble(yearToDateOverUseAmount); }

  /**
   * Set the yearToDateOverUseAmount property.
   *   
   * @see #yearToDateOverUseAmount
   */
  public void setYearToDateOverUseAmount(double v) { setDouble(yearToDateOverUseAmount, v, null); }
  
//endregion Property "yearToDateOverUseAmount"  
 

//region Property "yearToDateOverUseAmountCost"

 /**
   * Slot for the yearToDateOverUseAmountCost property.
   *  
   * @see #getYearToDateOverUseAmountCost                           
   * @see #setYearToDateOverUseAmountCost
   */
  public static final Property yearToDateOverUseAmountCost = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the yearToDateOverUseAmountCost property.
   * 
   * @see #yearToDateOverUseAmountCost
   */
  public double getYearToDateOverUseAmountCost() { return getDouble(yearToDateOverUseAmountCost); }

  /**
   * Set the yearToDateOverUseAmountCost property.
   *   
   * @see #yearToDateOverUseAmountCost
   */
  public void setYearToDateOverUseAmountCost(double v) { setDouble(yearToDateOverUseAmountCost, v, null); }
  
//endregion Property "yearToDateOverUseAmountCost"  
 

//region Property "yearToDateUsageGreaterThanProjection"

 /**
   * Slot for the yearToDateUsageGreaterThanProjection property.
   *  
   * @see #getYearToDateUsageGreaterThanProjection                           
   * @see #setYearToDateUsageGreaterThanProjection
   */
  public static final Property yearToDateUsageGreaterThanProjection = newProperty(Flags.READONLY | Flags.SUMMARY, false, null);
  
  
  /**
   * Get the yearToDateUsageGreaterThanProjection property.
   * 
   * @see #yearToDateUsageGreaterThanProjection
   */
  public boolean getYearToDateUsageGreaterThanProjection() { return getBoolean(yearToDateUsageGreaterThanProjection); }

  /**
   * Set the yearToDateUsageGreaterThanProjection property.
   *   
   * @see #yearToDateUsageGreaterThanProjection
   */
  public void setYearToDateUsageGreaterThanProjection(boolean v) { setBoolean(yearToDateUsageGreaterThanProjection, v, null); }
  
//endregion Property "yearToDateUsageGreaterThanProjection"  
 

//region Property "lastMonthOverUse"

 /**
   * Slot for the lastMonthOverUse property.
   *  
   * @see #getLastMonthOverUse                           
   * @see #setLastMonthOverUse
   */
  public static final Property lastMonthOverUse = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);

  /**
   * Get the lastMonthOverUse property.
   * 
   * @see #lastMonthOverUse
   */
  public double getLastMonthOverUse() { return getDouble(lastMonthOverUse); }

  /**
   * Set the lastMonthOverUse property.
   *   
   * @see #lastMonthOverUse
   */
  public void setLastMonthOverUse(double v) { setDouble(lastMonthOverUse, v, null); }
  
//endregion Property "lastMonthOverUse"  
  
  
  
//region Property "lastMonthOverUsePercent"

 /**
   * Slot for the lastMonthOverUsePercent property.
   *  
   * @see #getLastMonthOverUsePercent                           
   * @see #setLastMonthOverUsePercent
   */
  public static final Property lastMonthOverUsePercent = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the lastMonthOverUsePercent property.
   * 
   * @see #lastMonthOverUsePercent
   */
  public double getLastMonthOverUsePercent() { return getDouble(lastMonthOverUsePercent); }

  /**
   * Set the lastMonthOverUsePercent property.
   *   
   * @see #lastMonthOverUsePercent
   */
  public void setLastMonthOverUsePercent(double v) { setDouble(lastMonthOverUsePercent, v, null); }
  
//endregion Property "lastMonthOverUsePercent"  
  
  
//region Property "lastMonthOverUseAmountCost"

 /**
   * Slot for the lastMonthOverUseAmountCost property.
   *  
   * @see #getLastMonthOverUseAmountCost                       
   * @see #setLastMonthOverUseAmountCost
   */
  public static final Property lastMonthOverUseAmountCost = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
 
  
  /**
   * Get the lastMonthOverUseAmountCost property.
   * 
   * @see #lastMonthOverUseAmountCost
   */
  public double getLastMonthOverUseAmountCost(){ return getDouble(lastMonthOverUseAmountCost);}

  /**
   * Set the lastMonthOverUseAmountCost property.
   *    
   * @see #lastMonthOverUseAmountCost
   */
  public void setLastMonthOverUseAmountCost(double v){ setDouble(lastMonthOverUseAmountCost,v,null);}
  
 
//endregion Property "lastMonthOverUseAmountCost"  
  
  
  
//region Property "lastMonthUsageGreaterThanProjection"

 /**
   * Slot for the lastMonthUsageGreaterThanProjection property.
   *  
   * @see #getLastMonthUsageGreaterThanProjection                      
   * @see #setLastMonthUsageGreaterThanProjection
   */
  public static final Property lastMonthUsageGreaterThanProjection = newProperty(Flags.READONLY | Flags.SUMMARY, false, null);
  
  
  /**
   * Get the lastMonthUsageGreaterThanProjection property.
   * 
   * @see #lastMonthUsageGreaterThanProjection
   */
  public boolean getLastMonthUsageGreaterThanProjection() { return getBoolean(lastMonthUsageGreaterThanProjection); }

  /**
   * Set the lastMonthUsageGreaterThanProjection property.
   *                    
   * @see #lastMonthUsageGreaterThanProjection
   */
  public void setLastMonthUsageGreaterThanProjection(boolean v) { setBoolean(lastMonthUsageGreaterThanProjection, v, null); }


//endregion Property "lastMonthUsageGreaterThanProjection"  


//region Property "currentMonthToDatePercentOverUse"

 /**
   * Slot for the currentMonthToDatePercentOverUse property.
   *  
   * @see #getCurrentMonthToDatePercentOverUse                           
   * @see #setCurrentMonthToDatePercentOverUse
   */
  public static final Property currentMonthToDatePercentOverUse = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the currentMonthToDatePercentOverUse property.
   * 
   * @see #currentMonthToDatePercentOverUse
   */
  public double getCurrentMonthToDatePercentOverUse() { return getDouble(currentMonthToDatePercentOverUse); }

  /**
   * Set the currentMonthToDatePercentOverUse property.
   *   
   * @see #currentMonthToDatePercentOverUse
   */
  public void setCurrentMonthToDatePercentOverUse(double v) { setDouble(currentMonthToDatePercentOverUse, v, null); }
  
//endregion Property "currentMonthToDatePercentOverUse"  
  
 //region Property "currentMonthToDateOverUseAmount"

 /**
   * Slot for the currentMonthToDateOverUseAmount property.
   *  
   * @see #getCurrentMonthToDateOverUseAmount                           
   * @see #setCurrentMonthToDateOverUseAmount
   */
  public static final Property currentMonthToDateOverUseAmount = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the currentMonthToDateOverUseAmount property.
   * 
   * @see #currentMonthToDateOverUseAmount
   */
  public double getCurrentMonthToDateOverUseAmount() { return getDouble(currentMonthToDateOverUseAmount); }

  /**
   * Set the currentMonthToDateOverUseAmount property.
   *   
   * @see #currentMonthToDateOverUseAmount
   */
  public void setCurrentMonthToDateOverUseAmount(double v) { setDouble(currentMonthToDateOverUseAmount, v, null); }
  
//endregion Property "currentMonthToDateOverUseAmount"  
  
 
//region Property "currentMonthToDateOverUseAmountCost"

 /**
   * Slot for the currentMonthToDateOverUseAmountCost property.
   *  
   * @see #getCurrentMonthToDateOverUseAmountCost                           
   * @see #setCurrentMonthToDateOverUseAmountCost
   */
  public static final Property currentMonthToDateOverUseAmountCost = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the currentMonthToDateOverUseAmountCost property.
   * 
   * @see #currentMonthToDateOverUseAmountCost
   */
  public double getCurrentMonthToDateOverUseAmountCost() { return getDouble(currentMonthToDateOverUseAmountCost); }

  /**
   * Set the currentMonthToDateOverUseAmountCost property.
   *   
   * @see #currentMonthToDateOverUseAmountCost
   */
  public void setCurrentMonthToDateOverUseAmountCost(double v) { setDouble(currentMonthToDateOverUseAmountCost, v, null); }
  
//endregion Property "currentMonthToDateOverUseAmountCost"  

  
//region Property "currentMonthToDateUsageGreaterThanProjection"

 /**
   * Slot for the currentMonthToDateUsageGreaterThanProjection property.
   *  
   * @see #getCurrentMonthToDateUsageGreaterThanProjection                          
   * @see #setCurrentMonthToDateUsageGreaterThanProjection
   */
  public static final Property currentMonthToDateUsageGreaterThanProjection = newProperty(Flags.READONLY | Flags.SUMMARY, false, null);
  
  
  /**
   * Get the currentMonthToDateUsageGreaterThanProjection property.
   * 
   * @see #currentMonthToDateUsageGreaterThanProjection
   */
  public boolean getCurrentMonthToDateUsageGreaterThanProjection() { return getBoolean(currentMonthToDateUsageGreaterThanProjection); }

  /**
   * Set the currentMonthToDateUsageGreaterThanProjection property.
   *   
   * @see #currentMonthToDateUsageGreaterThanProjection
   */
  public void setCurrentMonthToDateUsageGreaterThanProjection(boolean v) { setBoolean(currentMonthToDateUsageGreaterThanProjection, v, null); }
  
//endregion Property "currentMonthToDateUsageGreaterThanProjection"  
  
  //region Property "energyAvailabeTillYearEnd"
 
  /**
   * Slot for the energyAvailabeTillYearEnd property.
   *  
   * @see #getEnergyAvailabeTillYearEnd                           
   * @see #setEnergyAvailabeTillYearEnd
   */
  public static final Property energyAvailabeTillYearEnd = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the energyAvailabeTillYearEnd in kWh property.
   * 
   * @see #energyAvailabeTillYearEnd
   */
  public double getEnergyAvailabeTillYearEnd() { return getDouble(energyAvailabeTillYearEnd); }

  /**
   * Set the energyAvailabeTillYearEnd property.
   *   
   * @see #energyAvailabeTillYearEnd
   */
  public void setEnergyAvailabeTillYearEnd(double v) { setDouble(energyAvailabeTillYearEnd, v, null); }
  
//endregion Property "energyAvailabeTillYearEnd"  
   
  
 //region Property "energyAvailabeTillYearEndInPercent"
 
  /**
   * Slot for the energyAvailabeTillYearEndInPercent property.
   *  
   * @see #getEnergyAvailabeTillYearEndInPercent                           
   * @see #setEnergyAvailabeTillYearEndInPercent
   */
  public static final Property energyAvailabeTillYearEndInPercent = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the energyAvailabeTillYearEnd in Percent property.
   * 
   * @see #energyAvailabeTillYearEndInPercent
   */
  public double getEnergyAvailabeTillYearEndInPercent() { return getDouble(energyAvailabeTillYearEndInPercent); }

  /**
   * Set the energyAvailabeTillYearEndInPercent property.
   *   
   * @see #energyAvailabeTillYearEndInPercent
   */
  public void setEnergyAvailabeTillYearEndInPercent(double v) { setDouble(energyAvailabeTillYearEndInPercent, v, null); }
  
//endregion Property "energyAvailabeTillYearEndInPercent"  
  
  
  
  //region Property "energyAvailabeTillMonthEnd"
 
 /**
   * Slot for the energyAvailabeTillMonthEnd property.
   *  
   * @see #getEnergyAvailabeTillMonthEnd                           
   * @see #setEnergyAvailabeTillMonthEnd
   */
  public static final Property energyAvailabeTillMonthEnd = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the energyAvailabeTillMonthEnd in kWh property.
   * 
   * @see #energyAvailabeTillMonthEnd
   */
  public double getEnergyAvailabeTillMonthEnd() { return getDouble(energyAvailabeTillMonthEnd); }

  /**
   * Set the energyAvailabeTillMonthEnd property.
   *   
   * @see #energyAvailabeTillMonthEnd
   */
  public void setEnergyAvailabeTillMonthEnd(double v) { setDouble(energyAvailabeTillMonthEnd, v, null); }
  
//endregion Property "energyAvailabeTillMonthEnd" 
   
  
 //region Property "energyAvailabeTillMonthEndInPercent"
 
  /**
   * Slot for the energyAvailabeTillMonthEndInPercent property.
   *  
   * @see #getEnergyAvailabeTillMonthEndInPercent                           
   * @see #setEnergyAvailabeTillMonthEndInPercent
   */
  public static final Property energyAvailabeTillMonthEndInPercent = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  
  
  /**
   * Get the energyAvailabeTillMonthEnd in Percent property.
   * 
   * @see #energyAvailabeTillMonthEndInPercent
   */
  public double getEnergyAvailabeTillMonthEndInPercent() { return getDouble(energyAvailabeTillMonthEndInPercent); }

  /**
   * Set the energyAvailabeTillMonthEndInPercent property.
   *   
   * @see #energyAvailabeTillMonthEndInPercent
   */
  public void setEnergyAvailabeTillMonthEndInPercent(double v) { setDouble(energyAvailabeTillMonthEndInPercent, v, null); }
  
//endregion Property "energyAvailabeTillMonthEndInPercent"    
  
//region Action "compute"

 /**
   * Slot for the compute action.
   * @see #compute()
   */
  public static final Action compute = newAction(Flags.ASYNC | Flags.NO_AUDIT,null);
  
  /**
   * Invoke the compute action.
   * @see #compute
   */
  public void compute() { invoke(compute,null,null); }
  
//endregion Action "compute"

//region Type

  @Override
  public Type getType() { return TYPE; }
  // Registers this class with the Niagara type system; getType must return this same instance.
  public static final Type TYPE = Sys.loadType(BEnergyComparator.class);

//endregion Type

//region Fields
  
   public static final  String PRECISION = "precision";
   // Key in the "facets" property holding the price of one kWh; defaultFacets adds it with value 1
   // when absent.
   private static final String COST_PER_UNIT = "costPerUnit";
   // Key in the "facets" property holding the BUnit used to display every cost slot.
   private static final String CURRENCY = "currency"; 
   
   //region Unit Facets
   
   private static final double ONE_KW_IN_GIGA_JOULE = 0.0036;

   
   // Facets for the four kWh input slots. The 0 minimum keeps editors from accepting negative
   // energy; the maximum is just the largest double.
   private BFacets getKwhFactes(){
     
       // Built fresh on every call, so a change to precisionFacet shows up the next time facets
       // are requested.
       Map facets = new HashMap();      
       facets.put("min", BDouble.make(0.0));
       facets.put("max", BDouble.make(Double.MAX_VALUE));
       facets.put("units",UnitDatabase.getUnit("kilowatt hour"));
       // Uses the same precision lookup as the other facet builders, so all value slots show the
       // same number of decimals.
       facets.put("precision",BInteger.make(getPrecisionFacet().geti(PRECISION, 6)));         
       return BFacets.make(facets);
   
   }
   
   // Facets for the read-only GJ mirrors. They have no min or max because they are only written
   // from the kWh inputs.
   private BFacets getGjFactes(){       
       Map facets = new HashMap();      
       facets.put("units",UnitDatabase.getUnit("gigajoule") );      
       facets.put("precision",BInteger.make(getPrecisionFacet().geti(PRECISION, 6)));         
      return BFacets.make(facets);
       
   }

   // Facets for the twelve monthly share inputs. The 0 to 100 bounds apply to each month on its
   // own; the annual total is only checked by validatePercents.
   private BFacets getPercentFactes(){
      Map facets = new HashMap();      
      facets.put("min", BDouble.make(0.0));
      facets.put("max", BDouble.make(100.0));
      facets.put("units",UnitDatabase.getUnit("percent"));
      facets.put("precision",BInteger.make(getPrecisionFacet().geti(PRECISION, 6)));          
      return BFacets.make(facets);
   
   }
   

   // Returns 1 when the key is absent, so costs equal the kWh figures until a price is set.
   private Double getCostPerUnitEnergy(){
     
     return getFacets().getd(COST_PER_UNIT, 1);
     
   }
   
   // Returns null until defaultFacets has added a currency; BFacets.get gives null for a missing
   // key, which defaultFacets itself relies on.
   private BUnit getCurrency(){
      
      return (BUnit)getFacets().get(CURRENCY) ;
            
    }
    
    // Cached copy of the twelve month properties, used by every percent and allocation
    // calculation. It is filled at construction from the property defaults, so it is stale until
    // loadMonthlyData runs. Both changed and doCompute reload it before computing.
    private Map<BMonth,Double> monthlyPercents = getMonthlyData();

    // Takes a snapshot of the month properties keyed by BMonth. All twelve months are always
    // present, so lookups in energyAllocatedForMonth and percentUpToMonth never miss.
    private Map<BMonth,Double> getMonthlyData(){
     
     // Sized for exactly the twelve entries put below.
     HashMap<BMonth,Double> localMonths = new HashMap<BMonth, Double>(12);   
     
     localMonths.put(BMonth.january, getDouble(getJanuary()));
     localMonths.put(BMonth.february, getDouble(getFebruary()));
     localMonths.put(BMonth.march, getDouble(getMarch()));
     localMonths.put(BMonth.april, getDouble(getApril()));
     localMonths.put(BMonth.may, getDouble(getMay()));
     localMonths.put(BMonth.june, getDouble(getJune()));
     localMonths.put(BMonth.july, getDouble(getJuly()));
     localMonths.put(BMonth.august, getDouble(getAugust()));
     localMonths.put(BMonth.september, getDouble(getSeptember()));
     localMonths.put(BMonth.october, getDouble(getOctober()));
     localMonths.put(BMonth.november, getDouble(getNovember()));
     localMonths.put(BMonth.december, getDouble(getDecember()));     
      
      return localMonths;
    }      
    
    // Only boxes the primitive so it can be stored in the Double map.
    private static Double getDouble(double data){
     
      return data;
      
    }
    
    // Must run before computeYearlyValues and computeMonthlyValues; otherwise edits to the month
    // properties are ignored by the computation.
    private void loadMonthlyData(){
    
      monthlyPercents = getMonthlyData();
    
    }
   
   // Lookup set that lets getSlotFacets test the twelve month slots with a single contains call.
   private Set<Property> months = getMonths();
   
    // Static because it reads only the static Property constants, which are already set when
    // instance fields initialise.
    private static Set<Property> getMonths(){
    
     Set<Property> set = new HashSet<Property>();
     set.add(january);
     set.add(february);
     set.add(march);
     set.add(april);
     set.add(may);
     set.add(june);
     set.add(july);
     set.add(august);
     set.add(september);
     set.add(october);
     set.add(november);
     set.add(december);
     
     return set;
    }
   
   // The framework calls this for each slot to get units, range and precision for display and
   // editing. Slots not matched below keep the inherited facets.
   @Override
   public BFacets getSlotFacets(Slot slot) { 
     
      // Month slots are checked first; they are the only inputs given percent facets with a 0 to
      // 100 range.
      if(months.contains(slot)){ 
      
       // here we are means the slot is one of the month
       //so return facts percent
       return getPercentFactes();
      
      }else 
        
        if(slot.equals(projectedAnnualEnergyInKw) || slot.equals(energyConsumptionMonthToDateInKw) ||
          slot.equals(energyConsumptionYearToDateInKw) || slot.equals(energyConsumptionLastMonthInKw)){
             
           // These are the four kWh inputs, which are the only user-writable energy slots.
           return getKwhFactes();            
         
       }else if(slot.equals(projectedAnnualEnergyInGj) || slot.equals(energyConsumptionMonthToDateInGj)||
          slot.equals(energyConsumptionYearToDateInGj) || slot.equals(energyConsumptionLastMonthInGj)){
          
           // GJ slots are the read-only mirrors written in changed from the matching kWh inputs.
           return getGjFactes();
           
       }else if(slot.equals(yearToDateOverUseAmount) || slot.equals(currentMonthToDateOverUseAmount)||
               slot.equals(energyAvailabeTillMonthEnd) || slot.equals(energyAvailabeTillYearEnd)||
               slot.equals(lastMonthOverUse)){           
          // Computed kWh results get units and precision but no min or max, because over-use and
          // available amounts go negative whenever usage is under or over the projection.
          return BFacets.makeNumeric(UnitDatabase.getUnit("kilowatt hour"),getPrecisionFacet().geti(PRECISION, 6));
      
       }else if(slot.equals(yearToDatePercentOverUse) || slot.equals(currentMonthToDatePercentOverUse) ||
               slot.equals(energyAvailabeTillMonthEndInPercent) || slot.equals(energyAvailabeTillYearEndInPercent)||
               slot.equals(lastMonthOverUsePercent)){
              // Computed percentages also carry no 0 to 100 range. For example, 40000 kWh used
              // against 34986 kWh projected gives +14.33%, and under-use gives negative values.
              return BFacets.makeNumeric(UnitDatabase.getUnit("percent"),getPrecisionFacet().geti(PRECISION, 6)); 
        
       }else if(slot.equals(projectedAnnualCost) || slot.equals(energyConsumptionYearToDateCost) || 
                slot.equals(energyConsumptionLastMonthCost) || slot.equals(energyConsumptionMonthToDateCost)||
                slot.equals(yearToDateOverUseAmountCost) ||slot.equals(currentMonthToDateOverUseAmountCost)||
                slot.equals(lastMonthOverUseAmountCost)){   
             // Every cost slot is shown in the currency taken from the facets property, with the
             // same precision as the energy slots.
             return BFacets.makeNumeric(getCurrency(),getPrecisionFacet().geti(PRECISION, 6));
        }
        
     // Anything not listed above, including precisionFacet and facets themselves, uses the default
     // slot facets.
     return super.getSlotFacets(slot);
    }
    
    
    // Makes sure the facets property always carries a currency and a cost per unit, adding
    // defaults only for the keys that are missing. Entries the user has already set are kept.
    public void defaultFacets(){

      // BFacets is immutable, so each addition below builds a new instance that merges the old
      // entries with the new key.
      BFacets defaultFacets = getFacets();
      
      // A missing currency defaults to the "pounds" unit from the unit database.
      if(defaultFacets.get(CURRENCY) == null ){
        defaultFacets = BFacets.make(defaultFacets, BFacets.make(CURRENCY, UnitDatabase.getUnit("pounds")));        
      }
      
      // A missing price defaults to 1 per kWh, the same value getCostPerUnitEnergy falls back to.
      if(defaultFacets.get(COST_PER_UNIT) == null){
         defaultFacets = BFacets.make(defaultFacets, BFacets.make(COST_PER_UNIT, BDouble.make(1)));
      }
      
      // Written back even when nothing was added. This also fires changed for facets, which calls
      // this method again; by then both keys are present.
      setFacets(defaultFacets);
    
   }
    
   
   
   //endregion

   
   
//region Component override

  @Override
  public void started() throws Exception {
    
    // Runs first so the cost slots have a currency before any facets are requested.
    defaultFacets();
   
    // Gives these four slots readable display labels. Only the label changes; the slot names that
    // links refer to stay as they are.
    setDisplayName(energyAvailabeTillMonthEnd, BFormat.make("Energy Available Till Month End"), new BasicContext());
    setDisplayName(energyAvailabeTillYearEnd, BFormat.make("Energy Available Till Year End"),  new BasicContext());
    setDisplayName(energyAvailabeTillMonthEndInPercent, BFormat.make("Energy Available Till Month End In Percent"), new BasicContext());
    setDisplayName(energyAvailabeTillYearEndInPercent, BFormat.make("Energy Available Till Year End In Percent"), new BasicContext());
     
  }

   // Keeps derived slots in step with their inputs. It runs for every property change on this
   // component, including the computed outputs it sets itself.
   @Override
  public void changed(Property property, Context context)
  {
   
    // Each kWh input has a GJ mirror that is only ever written here, so the mirrors update only
    // through this callback.
    if(property.equals(projectedAnnualEnergyInKw)){
      setProjectedAnnualEnergyInGj(kwhToGigaJoule(getProjectedAnnualEnergyInKw()));
    }
    // For example, 120000 kWh year to date gives 432 GJ.
    if(property.equals(energyConsumptionYearToDateInKw)){
      setEnergyConsumptionYearToDateInGj(kwhToGigaJoule(getEnergyConsumptionYearToDateInKw()));
    }
    if(property.equals(energyConsumptionMonthToDateInKw)){
      setEnergyConsumptionMonthToDateInGj(kwhToGigaJoule(getEnergyConsumptionMonthToDateInKw()));
    }
    if(property.equals(energyConsumptionLastMonthInKw)){
      setEnergyConsumptionLastMonthInGj(kwhToGigaJoule(getEnergyConsumptionLastMonthInKw()));
    }
   
    // Re-adds any currency or price entry that was removed when the user edited the facets
    // property.
    if(property.equals(facets)){
      defaultFacets();        
    }
    
    // Costs are recomputed on every change, even before steady state, because they depend only on
    // the kWh inputs and the price.
    computeRealTimeEnergyUsageCosts();
    
    //compute if this is not load phase
    if (Sys.atSteadyState() ){
       
       // The time is refreshed and the monthly shares reloaded before both computations, since
       // both read the time field and monthlyPercents. Monthly runs before yearly here and after
       // it in doCompute; the two write separate slots, so either order gives the same results.
       time = BAbsTime.now();
         loadMonthlyData();
         computeMonthlyValues();
       
       computeYearlyValues();
        
         
    }
    
  }
  
  //endregion
  
private void computeRealTimeEnergyUsageCosts(){
  
  // Each cost is the kWh figure times the price per unit. For example, 120000 kWh at 0.15 gives a
  // projected annual cost of 18000.
  setProjectedAnnualCost(getProjectedAnnualEnergyInKw() * getCostPerUnitEnergy() );
  setEnergyConsumptionYearToDateCost(getEnergyConsumptionYearToDateInKw() * getCostPerUnitEnergy());
  setEnergyConsumptionMonthToDateCost(getEnergyConsumptionMonthToDateInKw() * getCostPerUnitEnergy());
  setEnergyConsumptionLastMonthCost(getEnergyConsumptionLastMonthInKw() * getCostPerUnitEnergy());
  
}

//region Computation
  
  private void computeYearlyValues(){
    
      // Share of the annual projection due by today. For example, on 15 April with the default
      // shares: 8.33*3 + 8.33/30*15 = 29.155%, so 120000 kWh gives 34986 kWh.
      double projectedEnergyToDay = getProjectedAnnualEnergyInKw() * percentTillToday() / 100;
      // Positive means more was used than projected so far; negative means less.
      double diff = getEnergyConsumptionYearToDateInKw() - projectedEnergyToDay;
      
      // Usage exactly equal to the projection does not count as over.
      if(diff <= 0){         
         setYearToDateUsageGreaterThanProjection(false);
      }else{     
         setYearToDateUsageGreaterThanProjection(true);
      }
      
      // The ratio minus one, in percent. For example, 40000 / 34986 gives +14.33%. A zero
      // projection gives 0 instead of an infinite or NaN value.
      setYearToDatePercentOverUse(projectedEnergyToDay == 0 ? 0 : (getEnergyConsumptionYearToDateInKw() / projectedEnergyToDay -1) * 100 );
      // Stored as a signed value; a negative amount means under-use.
      setYearToDateOverUseAmount(diff);
      // Signed like the amount, so under-use gives a negative cost.
      setYearToDateOverUseAmountCost(diff * getCostPerUnitEnergy());     
      
      // year to date energy usage available
      double energyAvailTillYearEnd = getProjectedAnnualEnergyInKw() - getEnergyConsumptionYearToDateInKw() ;
      // Remaining annual budget. It goes negative once year-to-date usage passes the projection.
      setEnergyAvailabeTillYearEnd(energyAvailTillYearEnd);
      // For example, 120000 projected and 40000 used gives 80000 kWh, which is 66.67%. A zero
      // projection yields 0.
      setEnergyAvailabeTillYearEndInPercent(getProjectedAnnualEnergyInKw() == 0 ? 0 : (energyAvailTillYearEnd / getProjectedAnnualEnergyInKw()) * 100);
  
  }
  
  // Month-level comparisons against the current month's share and the previous month's share. The
  // time and monthlyPercents fields must be refreshed first.
  private void computeMonthlyValues(){
     
    //month to date over use data
    double projectednergyMonthToDay = getProjectedAnnualEnergyInKw() * percentCurrentMonthToDate() / 100;
    // Positive means the month so far is over its pro-rata share.
    double diff = getEnergyConsumptionMonthToDateInKw() - projectednergyMonthToDay;
    
    // Equal usage counts as not over, the same rule as the yearly check.
    if(diff <= 0 ){      
       setCurrentMonthToDateUsageGreaterThanProjection(false);
    }else{    
       setCurrentMonthToDateUsageGreaterThanProjection(true);
    }
    
    
    // For example, a projection of 4165.2 kWh by 15 April with 5000 kWh used gives +20.04%. A zero
    // projection gives 0.
    setCurrentMonthToDatePercentOverUse(projectednergyMonthToDay == 0 ? 0 : (getEnergyConsumptionMonthToDateInKw() / projectednergyMonthToDay -1) *100);
    // Signed; a negative value means under-use for the month so far.
    setCurrentMonthToDateOverUseAmount(diff);
    // Signed, so it follows the sign of the amount above.
    setCurrentMonthToDateOverUseAmountCost(diff * getCostPerUnitEnergy());
    
    //month to date energy available data
    double energyAvailTillMonthEnd = energyAllocatedForMonth(time.getMonth()) - getEnergyConsumptionMonthToDateInKw();
    // The full month's allocation minus usage so far, not the pro-rata amount. For example, 9996 -
    // 5000 gives 4996 kWh.
    setEnergyAvailabeTillMonthEnd(energyAvailTillMonthEnd);
    // A zero allocation, from a zero projection or a 0% month share, yields 0 instead of dividing
    // by zero.
    setEnergyAvailabeTillMonthEndInPercent(energyAllocatedForMonth(time.getMonth()) == 0 ? 0 : (energyAvailTillMonthEnd / energyAllocatedForMonth(time.getMonth())) *100);
    
    //last month over use data

    double lastMonthDiff = getEnergyConsumptionLastMonthInKw() - energyAllocatedForMonth(time.getMonth().previous());           
    // Compares last month's actual usage with that month's whole allocation.
    setLastMonthOverUse(lastMonthDiff);  
    // Signed, following the sign of lastMonthDiff.
    setLastMonthOverUseAmountCost(lastMonthDiff * getCostPerUnitEnergy());
    // For example, a March allocation of 120000 * 8.33 / 100 = 9996 kWh with 11000 kWh used gives
    // +10.04%. A zero allocation gives 0.
    setLastMonthOverUsePercent(energyAllocatedForMonth(time.getMonth().previous()) == 0 ? 0 : (getEnergyConsumptionLastMonthInKw() / energyAllocatedForMonth(time.getMonth().previous())-1)*100);
    
    // Equal usage counts as not over, as in the other checks.
    if(lastMonthDiff <= 0 ){     
      setLastMonthUsageGreaterThanProjection(false);
    }else{      
      setLastMonthUsageGreaterThanProjection(true);
    }    
   
    
  }

  // Energy budget for one whole month. For example, 120000 kWh at 8.33% gives 9996 kWh.
  private double energyAllocatedForMonth(BMonth month){
    
    // Reads the cached shares, not the month properties, so loadMonthlyData must have run after
    // any share edits.
    return getProjectedAnnualEnergyInKw() * monthlyPercents.get(month) / 100;  
    
  }
 
 //endregion Computation
 
//region Time 
  
  private BAbsTime time = BAbsTime.now();

  
  /* Energy through out the year is grouped into months each has percent value 
   * this help us to calculate the total allocated energy for any given month at 
   * any given time. Since this month to the end of year the energy is available. 
   * Lets say we are at the middle of April, percentTillToday method will give us
   * value of (percent_allocatedTo_january + percent_allocatedTo_February + percent_allocatedTo_March + percent_allocatedTo_month_to_date)which can be examined by the computation 
   * model for month to date statistics.
  */
  
  public double percentTillToday(){
    
    // Cumulative share of the year due by the current time: all earlier months plus the elapsed
    // part of this month. For example, on 15 April with the default shares this is 24.99 + 4.165 =
    // 29.155.
    return percentCurrentMonthToDate() + percentUpToLastMonth();
    
  }
  
  // Sum of the shares for all months before the current one.
  private double percentUpToLastMonth(){
    
    // January has no earlier month in the same year
    if (time.getMonth().getMonthOfYear() == 1){
      // previous() of January is not an earlier month of the same year, so nothing is summed.
      return 0;
    }else{
      // percentUpToMonth includes the month it is given, so passing the previous month gives every
      // month before the current one.
      return percentUpToMonth(time.getMonth().previous());
    }      
    
  }
  
  // Sums the shares from January up to and including the given month. BMonth ordinals start at 0
  // for January, while getMonthOfYear starts at 1. For March, i runs over 0, 1, 2, which is
  // January to March, giving 24.99 with the defaults.
  public double percentUpToMonth(BMonth month){
    double percentUpToMonth=0;
    for(int i=0;i<month.getMonthOfYear();i++){      
      percentUpToMonth += monthlyPercents.get(BMonth.make(i));
    }
    return percentUpToMonth;
  }
  
  // Uses the time field, so the caller must set it first.
  private double percentCurrentMonthToDate(){
    
    return percentMonthToDate(time);
    
  } 
  
  // The month's share spread evenly over its days and multiplied by the day of the month. For
  // example, April at 8.33% on day 15 of 30 gives 4.165. The parameter shadows the time field.
  public double percentMonthToDate(BAbsTime time){    //Return percent day through a month
     
    // Uses the actual length of that month in that year, so February in a leap year is divided by
    // 29.
    return monthlyPercents.get(time.getMonth()) / BAbsTime.getDaysInMonth(time.getYear(), time.getMonth()) * time.getDay();

  }
  
  
//endregion Time  
  
  
  
  
//region Validator
 
  public void validatePercents(){
    
    // Accepts a total of exactly 100 or less and throws for anything above it. The defaults total
    // 99.96 and pass.
    double total =  getJanuary() + getFebruary() + getMarch() + getApril() + getMay() + getJune()  + getJuly() + getAugust() + getSeptember() + getOctober() + getNovember() + getDecember();
                   
     // The message includes the actual total so the user can see how far it is over.
     if(total > 100)
       throw new BajaRuntimeException("Percent greater than 100 --> "+total+">100");    
       
  }
  
//endregion Validator

//region Conversion utilities
  
  private static double kwhToGigaJoule(double dataInKwh){  //Kwh/yr --> Gj/yr

    // 1 kWh = 3.6 MJ = 0.0036 GJ. For example, 120000 kWh gives 432 GJ.
    return dataInKwh * ONE_KW_IN_GIGA_JOULE;  //Gj/yr
  }

//endregion Conversion utilities
  
 //region Action implementation
  
   public void doCompute()
  {
    // Unlike changed, this always computes, even before steady state. It takes a fresh time so
    // month-to-date figures match the moment of the call.
    time = BAbsTime.now();
    
    // Costs come first because they do not depend on the time or on the monthly shares.
    computeRealTimeEnergyUsageCosts();
    // Must come before both computations so they use the current month properties and not an older
    // snapshot.
    loadMonthlyData();
    computeYearlyValues();    
    computeMonthlyValues();    
    
    
  }
  
  //endregion Action implementation
   
   
}
