/*
 * Stand-in for the Niagara host (javax.baja.nre.util.ByteArrayUtil): only the members the project calls.
 */
package javax.baja.nre.util;

public final class ByteArrayUtil
{
  private ByteArrayUtil() {}

  /** Lower-case hex digits of the bytes, two per byte. */
  public static String toHexString(byte[] bytes)
  {
    StringBuilder s = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
      s.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    return s.toString();
  }

  /** Prints a classic hex dump (offset, hex bytes, printable characters) to standard output. */
  public static void hexDump(byte[] bytes)
  {
    for (int off = 0; off < bytes.length; off += 16)
    {
      StringBuilder hex = new StringBuilder();
      StringBuilder text = new StringBuilder();
      for (int i = off; i < off + 16 && i < bytes.length; i++)
      {
        hex.append(String.format("%02x ", bytes[i]));
        text.append(bytes[i] >= 32 && bytes[i] < 127 ? (char)bytes[i] : '.');
      }
      System.out.println(String.format("%08x  %-48s %s", off, hex, text));
    }
  }
}
