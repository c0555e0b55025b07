/*
 * Stand-in for the Niagara host: a password, kept as a salted SHA-256 hash.
 */
package javax.baja.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPassword
  extends BSimple
{
  public static final BPassword DEFAULT = new BPassword("");

  public static final Type TYPE = Sys.loadType(BPassword.class);

  @Override
  public Type getType() { return TYPE; }

  /** salt:hash in base64, or empty for no password. */
  private final String encoded;

  private BPassword(String encoded) { this.encoded = encoded; }

  public static BPassword make(String clearText)
  {
    byte[] salt = new byte[8];
    new SecureRandom().nextBytes(salt);
    return new BPassword(Base64.getEncoder().encodeToString(salt) + ":" + hash(salt, clearText));
  }

  private static String hash(byte[] salt, String clearText)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(salt);
      return Base64.getEncoder().encodeToString(md.digest(clearText.getBytes(StandardCharsets.UTF_8)));
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  public boolean validate(String clearText)
  {
    int colon = encoded.indexOf(':');
    if (colon < 0 || clearText == null) return false;
    byte[] salt = Base64.getDecoder().decode(encoded.substring(0, colon));
    return MessageDigest.isEqual(encoded.substring(colon + 1).getBytes(StandardCharsets.UTF_8), hash(salt, clearText).getBytes(StandardCharsets.UTF_8));
  }

  public boolean isNull() { return encoded.isEmpty(); }

  @Override
  public String encodeToString() { return encoded; }

  /** A BOG value: "hash:salt:hash" as written, or "clear:text" to set a password in a config file. */
  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    if (s.startsWith("clear:")) return make(s.substring("clear:".length()));
    return new BPassword(s);
  }

  @Override
  public String toString() { return isNull() ? "" : "********"; }
}
