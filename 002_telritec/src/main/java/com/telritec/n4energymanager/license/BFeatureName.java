/*
 * Defines a fixed Niagara enumeration of licensable feature names, with one frozen instance for
 * each ordinal from 0 to 18 and aggregators as the default. Callers get an instance from an int
 * ordinal or a string tag through the type's enum range. values() returns every instance as an
 * unmodifiable list that is built once when the class loads.
 */
package com.telritec.n4energymanager.license;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range("lineChart")
    , @Range("barChart")
    , @Range("pieChart")
    , @Range("rankingChart")
    , @Range("stackedBarChart")
    , @Range("heatmap")
    , @Range("dials")
    , @Range("regressionAnalysis")
    , @Range("etAnalysis")
    , @Range("kioskMode")
    , @Range("aggregators")
    , @Range("navigationMenu ")
    , @Range("dataQuality")
    , @Range("batchReporting")
    , @Range("excelReporting")
    , @Range("weather")
    , @Range("anomalyModel")
    , @Range("estateView")
    , @Range("leaderBoardChart")
  },
  defaultValue = "aggregators"
)
public final class BFeatureName extends BFrozenEnum {

  /**
   * Generate static constants and static factory methods.
   */
  public static final int LINE_CHART = 0;
  // The int constants follow the order of the Range entries in the annotation, so inserting a tag
  // anywhere but the end shifts every later ordinal; for example WEATHER is 15 because weather is
  // the sixteenth entry.
  public static final int BAR_CHART = 1;
  public static final int PIE_CHART = 2;
  public static final int RANKING_CHART = 3;
  public static final int STACKED_BAR_CHART = 4;
  public static final int HEATMAP = 5;
  public static final int DIALS = 6;
  public static final int REGRESSION_ANALYSIS = 7;
  public static final int ET_ANALYSIS = 8;
  public static final int KIOSK_MODE = 9;
  public static final int AGGREGATORS = 10;
  public static final int NAVIGATION_MENU = 11;
  public static final int DATA_QUALITY = 12;
  public static final int BATCH_REPORTING = 13;
  public static final int EXCEL_REPORTING = 14;
  public static final int WEATHER = 15;
  public static final int ANOMALY_MODEL = 16;
  public static final int ESTATE_VIEW = 17;
  public static final int LeaderBoard_Chart = 18;

  // Each frozen instance is created with the same ordinal as its matching int constant, so
  // make(15) and weather resolve to the same object.
  public static final BFeatureName lineChart = new BFeatureName(0);
  public static final BFeatureName barChart = new BFeatureName(1);
  public static final BFeatureName pieChart = new BFeatureName(2);
  public static final BFeatureName rankingChart = new BFeatureName(3);
  public static final BFeatureName stackedBarChart = new BFeatureName(4);
  public static final BFeatureName heatmap = new BFeatureName(5);
  public static final BFeatureName dials = new BFeatureName(6);
  public static final BFeatureName regressionAnalysis = new BFeatureName(7);
  public static final BFeatureName etAnalysis = new BFeatureName(8);
  public static final BFeatureName kioskMode = new BFeatureName(9);
  public static final BFeatureName aggregators = new BFeatureName(10);
  public static final BFeatureName navigationMenu = new BFeatureName(11);
  public static final BFeatureName dataQuality = new BFeatureName(12);
  public static final BFeatureName batchReporting = new BFeatureName(13);
  public static final BFeatureName excelReporting = new BFeatureName(14);
  public static final BFeatureName weather = new BFeatureName(15);
  public static final BFeatureName anomalyModel = new BFeatureName(16);
  public static final BFeatureName estateView = new BFeatureName(17);
  public static final BFeatureName leaderBoardChart = new BFeatureName(18);

  public static BFeatureName make(int ordinal) {
    // Any instance returns the range shared by the whole type, so lineChart only serves as a
    // handle for the lookup.
    return (BFeatureName)lineChart.getRange().get(ordinal, false);
  }

  public static BFeatureName make(String tag) {
    // Looks up by the tag text as written in the Range list, so the string must match it exactly;
    // for example "heatmap" yields the instance with ordinal 5.
    return (BFeatureName)lineChart.getRange().get(tag);
  }

 /**
  * Generate the private constructor.
  */
  private BFeatureName(int ordinal) {
    super(ordinal);
  }

 /**
  * Generate extra class constants.
  */
  public static final BFeatureName DEFAULT = aggregators;

  /**
   * Get the instance Type.
   */
  @Override
  public Type getType() {
    return TYPE;
  }

  // TYPE is declared before the static block, and static initialisers run in source order, so the
  // block can read TYPE and the instances when it builds VALUES.
  public static final Type TYPE = Sys.loadType(BFeatureName.class);

/////////////////////////////////////////////////////////////////
// Custom Code
/////////////////////////////////////////////////////////////////

  ///////////////////////////////////////////////////////////////////////////
  // Values
  ///////////////////////////////////////////////////////////////////////////

  public static List<BFeatureName> values()
  {
    // Returns the same shared list on every call, and callers cannot modify it.
    return VALUES;
  }

  private static final List<BFeatureName> VALUES;
  static
  {
    // Ordinals come from the type's registered range rather than from the int constants, so the
    // list follows the Range annotation order. Each ordinal is mapped back through make(int) to
    // its frozen instance.
    int[] tags = BEnumRange.make(TYPE).getOrdinals();
    VALUES = Collections.unmodifiableList(
      Arrays.stream(tags)
        .mapToObj(i -> BFeatureName.make(i))
        .collect(Collectors.toList()));
  }
}
