/*
 * Builds a small component tree with one site, rebuilds the site hierarchy's meter tree and checks
 * the XML it returns. The whole tree starts at the Campus folder. The site tree is looked up by
 * the site's name, not its slot name. An unknown site name gives an empty tree.
 */
package com.telritec.n4energymanager.meterTree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.site.BSite;

import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.util.BFolder;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BSiteHierarchyTest {

  private static BStation station;

  @BeforeAll
  static void boot() throws Exception {
    station = TestStation.boot();
  }

  @AfterAll
  static void stop() {
    TestStation.stop();
  }

  @Test
  void siteTreeIsFoundBySiteName() throws Exception {
    station.add("Campus", new BFolder());
    BSite site = new BSite();
    // The site name North differs from the slot name NorthSite, and the site tree below is found
    // by North.
    site.setSiteName("North");
    ((BFolder) station.get("Campus")).add("NorthSite", site);
    site.add("Plant", new BFolder());
    ((BFolder) site.get("Plant")).add("Boiler", new BMeterAggregator());

    BSiteHierarchy hierarchy = BN4EnergyManager.get().orElseThrow().getSiteHierarchy();
    hierarchy.post(BSiteHierarchy.rebuildMeterTree, null, null).waitFor(60_000); // on the action thread, behind the steady-state rebuild

    XElem tree = XParser.make(hierarchy.doGetMeterTree().getString()).parse();
    // Campus is the first folder under the root of the meter tree.
    assertEquals("Campus", tree.elems("folder")[0].get("name"));

    XElem siteTree = XParser.make(hierarchy.doGetSiteTree(BString.make("North")).getString()).parse();
    XElem siteFolder = siteTree.elems("folder")[0];
    assertEquals("North", siteFolder.get("id"));
    assertEquals("slot:/Campus/NorthSite/Plant/Boiler", siteFolder.elems("folder")[0].elems("meter")[0].get("ord"));

    // Whitespace is removed, so the empty tree matches whatever the formatting.
    assertTrue(hierarchy.doGetSiteTree(BString.make("South")).getString().replaceAll("\\s", "").equals("<tree></tree>"));
  }
}
