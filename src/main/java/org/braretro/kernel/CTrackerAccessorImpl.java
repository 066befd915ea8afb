package org.braretro.kernel;

import org.braretro.threading.CTrackerAccessor;

/**
 * <p>Implementation of {@link org.braretro.threading.CTrackerAccessor CTrackerAccessor}. It asks the
 * {@link ConnectionsTracker ConnectionsTracker} given.</p>
 */
final class CTrackerAccessorImpl extends CTrackerAccessor {

	@Override
	protected boolean isPublishConnectionAvailable(String connId, ConnectionsTracker connsTracker) {
		
		return connsTracker.isPublishConnectionAvailable(connId);
	}

	@Override
	protected boolean isConsumeConnectionAvailable(String connId, ConnectionsTracker connsTracker) {
		
		return connsTracker.isConsumeConnectionAvailable(connId);
	}
}
