/*
 * Stand-in for the Niagara host: the station's history service. Each station run starts with an
 * empty in-memory history database (made when the service starts).
 */
package javax.baja.history;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryService
  extends BComponent
  implements BIService
{
  public static final Type TYPE = Sys.loadType(BHistoryService.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  private volatile BHistoryDatabase database = new BHistoryDatabase();

  public BHistoryDatabase getDatabase() { return database; }

  @Override
  public void serviceStarted() throws Exception { database = new BHistoryDatabase(); }
}
