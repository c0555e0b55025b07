/*
 * Stand-in for the Niagara host: a schedule, which gives an output value at any time. Times are
 * evaluated in the time zone of the facets' TimeZone, else the station's local zone.
 */
package javax.baja.schedule;

import java.time.ZoneId;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public abstract class BAbstractSchedule
  extends BComponent
{
  public static final Property facets = newProperty(0, BFacets.NULL, null);

  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  public static final Type TYPE = Sys.loadType(BAbstractSchedule.class);

  @Override
  public Type getType() { return TYPE; }

  /** The output at the time. */
  public abstract BStatusValue getOutput(BAbsTime at);

  /** The next time after the given one at which the output changes, or null if it never does. */
  public abstract BAbsTime nextEvent(BAbsTime after);

  public ZoneId getZoneId()
  {
    BObject tz = getFacets().get(BFacets.TIME_ZONE);
    return tz instanceof BTimeZone ? ((BTimeZone)tz).getZoneId() : BTimeZone.getLocal().getZoneId();
  }
}
