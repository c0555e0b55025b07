/*
 * Serves a JSON menu read from a station file through a box RPC that finds a menu config component
 * by ord. getMenuData reads the file named by menuFileOrd and parses it. It then walks the "items"
 * tree with absolutiseOrds and checkChilds, turning each leaf's relative "ord" into an absolute
 * ord built on baseOrd, or on the component's own slot path when baseOrd is null. Leaves whose ord
 * fails to resolve are dropped or kept as they are, according to removeUnresolvedItems. Each
 * successful result is also stored as a string in a static cache keyed by the requested ord.
 */
package com.telritec.n4energymanager.menu;

import com.telritec.n4energymanager.util.EvLog;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.nre.util.FileUtil;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "baseOrd",
      type = "BOrd",
      defaultValue = "BOrd.DEFAULT"
    ),

    @NiagaraProperty(
      name = "menuFileOrd",
      type = "BOrd",
      defaultValue = "BOrd.DEFAULT",
    flags = Flags.DEFAULT_ON_CLONE
    ),

    @NiagaraProperty(
      name = "removeUnresolvedItems",
      type = "boolean",
      defaultValue = "true",
    flags = Flags.HIDDEN
    )
  }
)
public class BMenuConfig
  extends BComponent
{
  public BOrd getBaseOrd() { return (BOrd)get(baseOrd); }
  public void setBaseOrd(BOrd v) { set(baseOrd, v, null); }
  // Ord that relative item ords from the menu file are appended to; a null value makes getMenuData
  // use "station:|" followed by this component's slot path instead.
  public static final Property baseOrd = newProperty(0, BOrd.DEFAULT,null);
  public BOrd getMenuFileOrd() { return (BOrd)get(menuFileOrd); }
  public void setMenuFileOrd(BOrd v) { set(menuFileOrd, v, null); }
  // Resolved against the station file system, so it has to name a readable file and not a
  // directory.
  public static final Property menuFileOrd = newProperty(Flags.DEFAULT_ON_CLONE, BOrd.DEFAULT,null);
  public boolean getRemoveUnresolvedItems() { return getBoolean(removeUnresolvedItems); }
  public void setRemoveUnresolvedItems(boolean v) { setBoolean(removeUnresolvedItems, v, null); }
  // When true, leaf items whose ord fails to resolve are removed from their array; when false they
  // stay in place with their original relative ord.
  public static final Property removeUnresolvedItems = newProperty(Flags.HIDDEN, true,null);
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMenuConfig.class);
  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // Only checks inside a running station, so values set before start or outside a station are
    // not validated.
    if (!Sys.isStation() || !isRunning())
      return;

    if (property.equals(menuFileOrd))
    {
      try
      {
        // The resolved file is only a check and is not kept; any failure to resolve it becomes a
        // RuntimeException.
        BIFile menuFile = (BIFile) getMenuFileOrd().get(BFileSystem.INSTANCE);
      } catch (Exception e) {
        throw new RuntimeException("Unable to resolve the menu file ord");
      }
    }
  }

  @NiagaraRpc(
    transports = @Transport(type = TransportType.box),
    permissions = "unrestricted"
  )
  public static JSONObject getMenuData(String ord, Context cx) {
    BObject base = Sys.getStation();
    JSONObject res = new JSONObject();
    BOrd menuConfigOrd = BOrd.make(ord);
    BObject menuConfigObj = menuConfigOrd.get(base,cx);
    if (!(menuConfigObj instanceof BMenuConfig))
      return res.put("err", "Menu Config is not found");
    BMenuConfig menuConfig = (BMenuConfig)menuConfigObj;
      BOrd baseOrd = menuConfig.getBaseOrd();
      BOrd menuFileOrd = menuConfig.getMenuFileOrd();
      BIFile menuFile;
      try {
        menuFile = (BIFile)menuFileOrd.get(BFileSystem.INSTANCE);
      } catch (Exception e) {
        EvLog.LOG.log(Level.SEVERE, "Menu File is not found: " + menuFileOrd);
        return res.put("err", "Menu File is not found");
      }
      if (menuFile.isDirectory()) {
        EvLog.LOG.log(Level.SEVERE, "File name is a directory: " + menuFileOrd);
        return res.put("err", "Menu File is a directory");
      }
      // The whole file is buffered in memory before parsing, and try-with-resources closes the
      // stream even when the copy fails.
      ByteBuffer buffer = new ByteBuffer();
      try(InputStream in = menuFile.getInputStream()) {
        FileUtil.pipe(in, buffer.getOutputStream());
      } catch (IOException e) {
        EvLog.LOG.log(Level.SEVERE, "Menu File could not be read: " + menuFileOrd, e);
        return res.put("err", "Menu File could not be read");
      }

      if (baseOrd.equals(BOrd.NULL))
        baseOrd = BOrd.make("station:|" + menuConfig.getSlotPath().toString());

      JSONObject
        menuObj = new JSONObject(new String(buffer.toByteArray()));

      JSONArray menuItems = menuObj.getJSONArray("items");
      absolutiseOrds(base, baseOrd, menuItems, menuConfig.getRemoveUnresolvedItems(),cx);
      // Add the menu to the cache
      cache.put(menuConfigOrd, menuObj.toString());
      return menuObj;

  }

  // Keyed by the ord the RPC caller passed in, so two different ord strings for the same component
  // are cached separately; a concurrent map because several RPC calls can write at once.
  private static final Map<BOrd, String> cache= new ConcurrentHashMap<>();

  // Only top-level items that have a "subMenu" key are examined; items without that key pass
  // through unchanged.
  private static void absolutiseOrds(BObject base, BOrd baseOrd, JSONArray items, boolean removeUnresolvedItems, Context cx)
  {
    // Example: for items [A, B, C], when B at index 1 is removed, checkChilds returns 0, the
    // loop's i++ gives 1, and C, which has moved to index 1, is checked next instead of being
    // skipped.
    for (int i = 0; i < items.length(); i++)
    {
      JSONObject curNode = items.getJSONObject(i);

      // checkChilds returns the index to continue from (one less when the item was removed)
      i = checkChilds(base,baseOrd,curNode, items,i, removeUnresolvedItems, cx);
    }
  }

  // A node whose "subMenu" array is empty counts as a leaf, and its "ord" is joined to baseOrd
  // with BOrd.make and must resolve from the station. A non-empty "subMenu" is walked with the
  // same index-adjusting loop. A node without "subMenu" is returned untouched.
  private static int checkChilds(BObject base, BOrd baseOrd, JSONObject curNode, JSONArray parentItems, int curNodeIndex, boolean removeUnresolvedItems, Context cx){
    String relOrdStr;
    BOrd absOrd;
    if (curNode.has("subMenu")) {
      if (curNode.getJSONArray("subMenu").length() == 0) {
        relOrdStr = curNode.getString("ord");
        absOrd = BOrd.make(baseOrd, relOrdStr);
        try {
          // resolve throws when the target is missing, which sends the item to the removal branch.
          absOrd.resolve(base, cx);

          // Absolutise the ord
          curNode.put("ord", absOrd.normalize().toString());
        } catch (Exception e) {
          EvLog.LOG.log(Level.INFO, "Cannot resolve the relative ord: " + relOrdStr);
          if (removeUnresolvedItems) {
            parentItems.remove(curNodeIndex);
            return curNodeIndex - 1;
          }
        }
      } else {
        JSONArray items = curNode.getJSONArray("subMenu");
        for (int i = 0; i < items.length(); i++) {
          JSONObject nextNode = items.getJSONObject(i);
          i = checkChilds(base, baseOrd, nextNode, items, i, removeUnresolvedItems, cx);
        }
      }
    }
    return curNodeIndex;
  }
}
