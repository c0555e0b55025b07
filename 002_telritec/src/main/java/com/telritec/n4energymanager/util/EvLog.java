package com.telritec.n4energymanager.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class EvLog {

	private EvLog()
	{
		
	}
	
	/**
	 * Parent logger of names such as "n4em.weather".
	 */
	public static final Logger LOG = Logger.getLogger("n4em");

	/**
	 * @return returns true if the logger is on fine or finer or finest
	 */
	public static boolean isTraceOn(){
		if (LOG != null ){
			// The level is null when it is inherited from a parent logger
			final Level level = LOG.getLevel();
			// Only an explicitly set level counts. A logger inheriting FINE from its parent
			// reports false, and so does one set to ALL.
			if (level == null) {
				return false;
			}
			return level.equals(Level.FINE) || level.equals(Level.FINER) || level.equals(Level.FINEST);
		}
		return false;
	}

	/**
	 * Use this method when you need to debug issues.
	 * You can use the trace level instead of using System.out.println
	 * @param str message you wanna log
	 */
	public static void trace(final String str)
	{
	  LOG.fine(str);
	}

	/**
	 * Use this method when you need to log an interesting message which might need followup
	 * @param str message you wanna log
	 */
	public static void message(String str)
	{
	  LOG.info(str);
	}

	/**
	 * Use this method if you would like to log an unexpected error
	 * @param str error message
	 * @param t calling method should provide throwable trace
	 */
	public static void error(String str, Throwable t)
	{
	  LOG.log(Level.SEVERE, str, t);
	}

	/**
	 * @param errorMsg message to log
	 */
	public static void error(final String errorMsg) {
		LOG.severe(errorMsg);
	}
}
