/*
 * Stand-in for the Niagara host: a calendar date, encoded as yyyy-MM-dd.
 */
package javax.baja.sys;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

public final class BDate
  extends BSimple
{
  public static final BDate DEFAULT = new BDate(LocalDate.of(1970, 1, 1));

  public static final Type TYPE = Sys.loadType(BDate.class);

  @Override
  public Type getType() { return TYPE; }

  private final LocalDate date;

  private BDate(LocalDate date) { this.date = date; }

  public static BDate make(int year, BMonth month, int day) { return new BDate(LocalDate.of(year, month.getOrdinal() + 1, day)); }

  public int getYear() { return date.getYear(); }
  public BMonth getMonth() { return BMonth.make(date.getMonthValue() - 1); }
  public int getDay() { return date.getDayOfMonth(); }

  @Override
  public String encodeToString() { return date.toString(); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try { return new BDate(LocalDate.parse(s.trim())); }
    catch (DateTimeParseException e) { throw new IOException("Invalid date: " + s); }
  }
}
