package org.braretro.threading;

import org.braretro.kernel.ConnectionsTracker;
import org.braretro.kernel.ResourcesManager;
import org.braretro.kernel.TDemiurgeAccessor;
import org.braretro.properties.PropertiesCache;

/**
 * <p>Implementation of {@link org.braretro.kernel.TDemiurgeAccessor TDemiurgeAccessor}. It builds the
 * {@link ThreadsDemiurge ThreadsDemiurge} of each driver.</p>
 */
final class TDemiurgeAccessorImpl extends TDemiurgeAccessor {

	@Override
	protected ThreadsDemiurge ThreadsDemiurge(PropertiesCache propertiesCache, ResourcesManager resourcesManager, ConnectionsTracker connectionsTracker) {
		
		return new ThreadsDemiurge(propertiesCache, resourcesManager, connectionsTracker);
	}
}
