/*
 * Stand-in for the Niagara host: the "history:" ord scheme. "history:" resolves to the station's
 * history database, "history:/device" to a device, "history:/device/name" to a history.
 */
package javax.baja.history;

import java.io.IOException;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;

public class BHistoryScheme
  extends BOrdScheme
{
  @Override
  public String getId() { return "history"; }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query) throws UnresolvedException
  {
    BHistoryDatabase db;
    try { db = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase(); }
    catch (ServiceNotFoundException e) { throw new UnresolvedException("No history service: " + query, e); }
    String body = query.getBody().trim();
    BObject target;
    if (body.isEmpty() || body.equals("/")) target = db;
    else if (!body.startsWith("/")) throw new UnresolvedException("Invalid history ord: " + query);
    else if (body.indexOf('/', 1) < 0) target = db.getDevice(body.substring(1));
    else
    {
      BHistoryId id;
      try { id = (BHistoryId)BHistoryId.DEFAULT.decodeFromString(body); }
      catch (IOException e) { throw new UnresolvedException("Invalid history ord: " + query, e); }
      target = (BObject)db.getHistory(id);
    }
    if (target == null) throw new UnresolvedException("History not found: " + query);
    return new OrdTarget(base, target);
  }
}
