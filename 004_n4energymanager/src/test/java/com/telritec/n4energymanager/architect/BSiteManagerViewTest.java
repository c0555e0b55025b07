/*
 * Boots a station from the test resource config and creates two kWh numeric histories under device
 * site, plus an empty Energy folder. The site manager view then groups selected learn rows into
 * one meter aggregator. Finally the meter tree is rebuilt, a node is selected in the meter tree
 * view, and its rebuild button is pressed to check the selection survives.
 */
package com.telritec.n4energymanager.architect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meterTree.BSiteHierarchy;
import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.tree.BTree;
import javax.baja.units.BUnit;
import javax.baja.util.BFolder;
import javax.baja.workbench.mgr.BMgrTable;

import org.junit.jupiter.api.Test;

class BSiteManagerViewTest {

  @Test
  void addGroupTurnsTheSelectedHistoriesIntoOneAggregatorThatTheMeterTreeKeepsSelectedOverARebuild() throws Exception {
    File home = Files.createTempDirectory("station").toFile();
    try (InputStream in = getClass().getResourceAsStream("/station/config.bog")) {
      Files.copy(in, new File(home, "config.bog").toPath());
    }
    // The station is stopped and the workbench thread flag cleared in finally, so a failing
    // assertion leaves neither set for later tests.
    Sys.bootStation(home);
    try {
      for (String name : new String[] { "main", "pump" }) {
        BHistoryConfig config = new BHistoryConfig(BHistoryId.make("site", name), BNumericTrendRecord.TYPE.getTypeSpec());
        config.add("valueFacets", BFacets.make("units", BUnit.getUnit("kilowatt hour")));
        ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase().getDbConnection(null).createHistory(config);
      }
      BFolder folder = new BFolder();
      Sys.getConnectedStation().add("Energy", folder);

      Sys.setWorkbenchThread(true);
      BSiteManagerView view = new BSiteManagerView();
      view.loadValue(folder, null);
      BMgrTable learn = view.getController().getLearnTable();
      // A plain press on row 0 and two presses with the flag set on rows 1 and 2 select three
      // rows, yet the group is expected to hold only the two histories.
      learn.getController().mousePressed(new BMouseEvent(1, false), 0);
      learn.getController().mousePressed(new BMouseEvent(1, true), 1);
      learn.getController().mousePressed(new BMouseEvent(1, true), 2);
      ((Command) Arrays.stream(view.getController().getCommands()).filter(c -> c.toString().equals("Add group")).findFirst().get()).invoke();

      BMeterAggregator[] aggs = folder.getChildren(BMeterAggregator.class);
      assertEquals(1, aggs.length);
      assertEquals("[history:/site/main, history:/site/pump]", Arrays.toString(Arrays.stream(aggs[0].getChildren(BMeter.class)).map(BMeter::getOrd).toArray()));
      // The units facet comes from the histories' kilowatt hour unit and is shown as kWh.
      assertEquals("kWh", aggs[0].getFacets().get("units").toString());

      BSiteHierarchy hierarchy = BN4EnergyManager.get().orElseThrow().getSiteHierarchy();
      // The rebuild runs as an action; waitFor blocks up to 60 s until it finishes.
      hierarchy.post(BSiteHierarchy.rebuildMeterTree, null, null).waitFor(60_000);
      BMeterTreeView meterTree = new BMeterTreeView();
      meterTree.loadValue(hierarchy);
      BTree tree = find(meterTree, BTree.class);
      tree.getController().mousePressed(new BMouseEvent(1, false), tree.getModel().getRoot(0).getChild(0).getChild(0));
      find(meterTree, BButton.class).click(); // Rebuild Site Tree
      // After the rebuild, the center panel of widget2 must still show exactly one child.
      assertEquals(1, ((BWidget) ((BWidget) meterTree.getContent().get("widget2")).get("center")).getChildWidgets().length);
    } finally {
      Sys.setWorkbenchThread(false);
      Sys.stopStation();
    }
  }

  /**
   * Depth-first search returning the first widget of the class, or null if there is none.
   */
  private static <T> T find(BWidget widget, Class<T> cls) {
    if (cls.isInstance(widget)) return cls.cast(widget);
    for (BWidget child : widget.getChildWidgets()) {
      T found = find(child, cls);
      if (found != null) return found;
    }
    return null;
  }
}
