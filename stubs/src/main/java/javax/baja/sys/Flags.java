/*
 * Stand-in for the Niagara host: slot flag bits.
 */
package javax.baja.sys;

public final class Flags
{
  private Flags() {}

  public static final int READONLY          = 0x0001;
  public static final int TRANSIENT         = 0x0002;
  public static final int HIDDEN            = 0x0004;
  public static final int SUMMARY           = 0x0008;
  public static final int ASYNC             = 0x0010;
  public static final int NO_RUN            = 0x0020;
  public static final int DEFAULT_ON_CLONE  = 0x0040;
  public static final int CONFIRM_REQUIRED  = 0x0080;
  public static final int OPERATOR          = 0x0100;
  public static final int EXECUTE_ON_CHANGE = 0x0200;
  public static final int FAN_IN            = 0x0400;
  public static final int NO_AUDIT          = 0x0800;
  public static final int COMPOSITE         = 0x1000;
  public static final int REMOVE_ON_CLONE   = 0x2000;
  public static final int METADATA          = 0x4000;
}
