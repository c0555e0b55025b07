/*
 * Finds the menu file under the product's camel-case folder and creates it, holding a single
 * separator item, when it is absent.
 */
package com.telritec.n4energymanager.license;

import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;

import java.util.Objects;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;

public class NavigationMenu {
  private static final String FILE_NAME = "navigation.menu";
  /**
   * Read once at class initialization, so the brand must already be set through
   * BrandService.setBrandInformation. A later brand change does not move the path, and an unset
   * brand makes class initialization fail.
   */
  private static final String PATH = "^" + ProductName.getCamelCase() + "/menu/";

  public final static String MENU_PATH = PATH + FILE_NAME;
  public final static BOrd DEMO_MENU_PATH_ORD = BOrd.make(String.format("file:%s", MENU_PATH));

  public static boolean isDemoMenuFile(BOrd menuFile) {
    return DEMO_MENU_PATH_ORD.equals(menuFile);
  }

  public static void ensureDefaultMenuFileExists() {
    FilePath fp = new FilePath(MENU_PATH);
    BFileSystem fs = BFileSystem.INSTANCE;

    try {
      // An existing file is left untouched whatever it contains, and failures are logged, not
      // thrown.
      if (Objects.isNull(fs.findFile(fp))) {
        EvLog.LOG.info(String.format("creating default menu file %s at [%s]", FILE_NAME, DEMO_MENU_PATH_ORD));
        BIFile file = fs.makeFile(fp);
        file.write("{items:[{name:\"separator\"}]}".getBytes());
      } else {
        EvLog.LOG.fine(String.format("menu file %s found at [%s]", FILE_NAME, DEMO_MENU_PATH_ORD));
      }
    } catch (Exception e) {
      EV.logException(e);
    }
  }
}
