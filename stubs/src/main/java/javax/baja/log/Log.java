/*
 * Stand-in for the Niagara host: the named log of the older logging API, over java.util.logging.
 */
package javax.baja.log;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log
{
  public static final int TRACE = 0;
  public static final int MESSAGE = 1;
  public static final int WARNING = 2;
  public static final int ERROR = 3;

  private static final Level[] LEVELS = { Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE };

  private final Logger logger;

  private Log(String name) { logger = Logger.getLogger(name); }

  public static Log getLog(String name) { return new Log(name); }

  public void log(int severity, String msg, Throwable e) { logger.log(LEVELS[Math.max(0, Math.min(3, severity))], msg, e); }

  public void trace(String msg) { logger.fine(msg); }
  public void trace(String msg, Throwable e) { logger.log(Level.FINE, msg, e); }
  public void trace(byte[] data) { logger.fine(() -> new String(data, StandardCharsets.UTF_8)); }
  public void message(String msg) { logger.info(msg); }
  public void warning(String msg) { logger.warning(msg); }
  public void error(String msg) { logger.severe(msg); }
  public void error(String msg, Throwable e) { logger.log(Level.SEVERE, msg, e); }
  public boolean isTraceOn() { return logger.isLoggable(Level.FINE); }
}
