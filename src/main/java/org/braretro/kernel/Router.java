/*
 * Keeps the tracker, resources manager, properties cache and mode given at construction, and
 * builds one RouterNonDurables from them on the first call to NonDurables, returning that same
 * instance afterwards.
 */
package org.braretro.kernel;

import org.braretro.properties.PropertiesCache;

/**
 * The 'Router' of the library. It hands out a lazily created RouterNonDurables instance.
 */
public final class Router {

	private RouterNonDurables localNonDurables = null;
	private ConnectionsTracker connsTracker   = null;	
	private ResourcesManager resourcesManager  = null;
	private PropertiesCache propertiesCache = null;
	/**
	 * Stored only to be passed unchanged to RouterNonDurables.
	 */
	private String mode = null;
	
	protected Router(ConnectionsTracker cTracker, ResourcesManager rManager, PropertiesCache pCache, String mode)
	{
		connsTracker   = cTracker;		  
		resourcesManager = rManager;	
		propertiesCache  = pCache;

		this.mode =  mode;
	};


	public RouterNonDurables NonDurables()
	{

		// The cached instance is returned, so later calls share its state.
		if (localNonDurables != null) {
			return localNonDurables;
		}

		localNonDurables = new RouterNonDurables(connsTracker, resourcesManager, propertiesCache, mode);

		return localNonDurables;

	}//ends NonDurables

}

//ends Router
