/*
 * Fetches text from the n4EnergyManager lexicon by key through a static helper.
 */
package com.telritec.n4energymanager.util;

import javax.baja.util.Lexicon;

public final class EvLex {

	private EvLex()
	{
	}
	
	public static String get(final String key)
	{
		return lex.get(key);
	}
	
	private static Lexicon lex = Lexicon.make("n4EnergyManager");

}
