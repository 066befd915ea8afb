/*
 * Forwards requests to open publish or consume connections for a box code to the ResourcesManager
 * passed with each call, keeping no state of its own.
 */
package org.braretro.kernel;

import org.braretro.exceptions.CriticalObjectException;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.threading.RManagerAccessor;

/**
 * <p>Implementation of {@link org.braretro.threading.RManagerAccessor RManagerAccessor}. It opens the
 * connections through the {@link ResourcesManager ResourcesManager} given.</p>
 */
final class RManagerAccessorImpl extends RManagerAccessor {

	@Override
	protected void openPublishConnection(String boxCode, ResourcesManager resourcesManager) throws CriticalObjectException {
		
		// Exceptions from the manager propagate unchanged.
		resourcesManager.openPublishConnection(boxCode);
	}

	@Override
	protected void openConsumeConnection(String boxCode, ResourcesManager resourcesManager) throws CriticalObjectException, MessageBusDriverException {
		
		// Unlike the publish path, this can also raise MessageBusDriverException.
		resourcesManager.openConsumeConnection(boxCode);
	}
}
