/*
 * Stand-in for the Niagara host: a module's localized texts, read from the class-path resource
 * "<module>.lexicon" (key=value lines); a module without one has no texts.
 */
package javax.baja.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class Lexicon
{
  private final Properties texts = new Properties();

  private Lexicon(String module)
  {
    try (InputStream in = Lexicon.class.getClassLoader().getResourceAsStream(module + ".lexicon"))
    {
      if (in != null) texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot read lexicon of " + module, e);
    }
  }

  public static Lexicon make(String module) { return new Lexicon(module); }

  /** The text for the key, or null if the lexicon has none. */
  public String get(String key) { return texts.getProperty(key); }

  public String get(String key, String def) { return texts.getProperty(key, def); }
}
