/*
 * Checks the budget comparison figures on a booted station. Consumption, the annual projection and
 * a cost per unit are set on one comparator. doCompute then works out cost, GJ, over-use and
 * remaining-budget figures, and the expected values are recomputed from today's UTC date. The last
 * part changes one input after the action and expects the dependent figures to follow.
 */
package com.telritec.n4energymanager.energycomparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.n4energymanager.TestStation;

import java.time.LocalDate;
import java.time.ZoneOffset;

import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BEnergyComparatorTest {

  private BStation station;

  @BeforeEach
  void boot() throws Exception {
    station = TestStation.boot();
  }

  @AfterEach
  void stop() {
    TestStation.stop();
  }

  /**
   * A 12000 kWh budget spread 8.33 % a month, 11000 kWh used this year, 500 kWh this month and 1100 kWh last month,
   * at 0.2 a kWh.
   */
  @Test
  void budgetFiguresFromConsumptionAndAllocations() {
    BEnergyComparator budget = new BEnergyComparator();
    station.add("Budget", budget);
    budget.setFacets(BFacets.make("costPerUnit", BDouble.make(0.2)));
    budget.setProjectedAnnualEnergyInKw(12000);
    budget.setEnergyConsumptionYearToDateInKw(11000);
    budget.setEnergyConsumptionMonthToDateInKw(500);
    budget.setEnergyConsumptionLastMonthInKw(1100);

    budget.doCompute();

    LocalDate today = LocalDate.now(ZoneOffset.UTC);
    // Share of the year's budget due by today is 8.33 % per finished month plus the elapsed
    // fraction of this month. On 15 June, in a 30-day month, it is 8.33 × 5 + 8.33 × 15 / 30 =
    // 45.815 %.
    double percentTillToday = 8.33 * (today.getMonthValue() - 1) + 8.33 * today.getDayOfMonth() / today.lengthOfMonth();
    double projectedToDay = 12000 * percentTillToday / 100;
    double projectedMonthToDay = 12000 * 8.33 * today.getDayOfMonth() / today.lengthOfMonth() / 100;

    // 12000 × 0.2 = 2400 cost, and 12000 kWh × 0.0036 = 43.2 GJ.
    assertEquals(2400, budget.getProjectedAnnualCost(), 1e-9);
    assertEquals(43.2, budget.getProjectedAnnualEnergyInGj(), 1e-9);
    assertEquals(2200, budget.getEnergyConsumptionYearToDateCost(), 1e-9);
    assertEquals(11000 - projectedToDay, budget.getYearToDateOverUseAmount(), 1e-6);
    assertEquals((11000 / projectedToDay - 1) * 100, budget.getYearToDatePercentOverUse(), 1e-6);
    assertEquals((11000 - projectedToDay) * 0.2, budget.getYearToDateOverUseAmountCost(), 1e-6);
    assertEquals(11000 > projectedToDay, budget.getYearToDateUsageGreaterThanProjection());
    assertEquals(500 - projectedMonthToDay, budget.getCurrentMonthToDateOverUseAmount(), 1e-6);
    // 12000 - 11000 = 1000 is left for the year; 999.6 is one month's allocation, 12000 × 8.33 /
    // 100.
    assertEquals(1000, budget.getEnergyAvailabeTillYearEnd(), 1e-9);
    assertEquals(1000.0 / 12000 * 100, budget.getEnergyAvailabeTillYearEndInPercent(), 1e-9);
    assertEquals(999.6 - 500, budget.getEnergyAvailabeTillMonthEnd(), 1e-9);
    assertEquals(1100 - 999.6, budget.getLastMonthOverUse(), 1e-9);
    assertEquals((1100 / 999.6 - 1) * 100, budget.getLastMonthOverUsePercent(), 1e-9);
    assertTrue(budget.getLastMonthUsageGreaterThanProjection());

    // a changed input is worked through without the action
    budget.setEnergyConsumptionLastMonthInKw(900);
    assertEquals(900 - 999.6, budget.getLastMonthOverUse(), 1e-9);
    // 900 × 0.2 = 180 cost, and 900 × 0.0036 = 3.24 GJ.
    assertEquals(180, budget.getEnergyConsumptionLastMonthCost(), 1e-9);
    assertEquals(3.24, budget.getEnergyConsumptionLastMonthInGj(), 1e-9);
    assertFalse(budget.getLastMonthUsageGreaterThanProjection());
  }
}
