package com.telritec.n4energymanager.meterTree;

/**
 * An {@code EvSiteFolder} is an interface for folders that are sites.
 * A folder implementing this interface with a non-blank site name gets that name as its id in the site hierarchy tree.
 */
public interface EvSiteFolder {
	/**
	 * The name of the site.
	 */
	public String getSiteName();
}
