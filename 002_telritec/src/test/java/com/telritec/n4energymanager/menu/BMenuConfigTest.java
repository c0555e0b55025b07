/*
 * Checks that menu data read from a JSON menu file resolves item ords against the configured base
 * ord and drops items whose ord does not resolve. It also checks that an error object comes back
 * when the given ord is not a menu config.
 */
package com.telritec.n4energymanager.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telritec.n4energymanager.TestStation;

import com.tridium.json.JSONArray;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStation;
import javax.baja.sys.BasicContext;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BMenuConfigTest {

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
  void relativeOrdsBecomeAbsoluteAndUnresolvedItemsAreDropped() throws Exception {
    // Plant exists under the station root but Missing does not, so the Gone item cannot resolve.
    station.add("Plant", new BFolder());
    TestStation.write("menus/plant.menu",
        "{\"items\":[{\"name\":\"Plant\",\"ord\":\"slot:Plant\",\"subMenu\":[]},"
            + "{\"name\":\"Gone\",\"ord\":\"slot:Missing\",\"subMenu\":[]}]}");
    BMenuConfig config = new BMenuConfig();
    config.setMenuFileOrd(BOrd.make("file:^menus/plant.menu"));
    // Resolved against the station root, the relative slot:Plant becomes station:|slot:/Plant.
    config.setBaseOrd(BOrd.make("station:|slot:/"));
    station.add("Menu", config);

    JSONArray items = BMenuConfig.getMenuData("station:|slot:/Menu", new BasicContext()).getJSONArray("items");
    assertEquals(1, items.length());
    assertEquals("station:|slot:/Plant", items.getJSONObject(0).getString("ord"));
    // Plant is a folder, not a menu config, so an err message comes back instead of items.
    assertEquals("Menu Config is not found", BMenuConfig.getMenuData("station:|slot:/Plant", new BasicContext()).getString("err"));
  }
}
