package org.braretro.threading;

import org.braretro.kernel.ConnectionsTracker;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: CTrackerAccessor.</p>
 * <p>Accessor class that lets the watchers ask the {@link org.braretro.kernel.ConnectionsTracker ConnectionsTracker} about the connections.</p>
 */
public abstract class CTrackerAccessor {
	
	
	/**
	 * <p>Default implementation of the accessor. It can be set only once.</p>
	 */
	private static volatile CTrackerAccessor DEFAULT;
	

	/**
	 * <p>Returns the registered implementation.</p>
	 * @return the default {@code CTrackerAccessor}.
	 * @throws IllegalStateException if the default instance was not set yet.
	 */
	protected static CTrackerAccessor getDefault() {
		
		// DEFAULT is volatile and is read once, so the check and the return see the same value.
		CTrackerAccessor a = DEFAULT;
		
		if (a != null) {
			
			return a;
		
		} else {
			
			throw new IllegalStateException("The default CTrackerAccessor is null. That shouldn't happen ever.");
		}
	}
	
	
	/**
	 * <p>Sets the implementation of the accessor. It can be set only once.</p>
	 * @param accessor the implementation to be assigned to {@link #DEFAULT DEFAULT}.
	 * @throws IllegalStateException if the user attempts to re-assign the default instance.
	 */
	public static void setDefault(final CTrackerAccessor accessor) {
		
		if (DEFAULT != null) {
			
			throw new IllegalStateException();
		}
		
		DEFAULT = accessor;
	}
	
	
	/**
	 * <p>Protected constructor for the {@code CTrackerAccessor}.</p>
	 */
	protected CTrackerAccessor() {}
	
	
	/**
	 * <p>Tells whether the publish connection is available.</p>
	 * @param connId the connection id ('host-port').
	 * @param connsTracker the tracker of the driver.
	 * @return true if the connection is available.
	 */
	protected abstract boolean isPublishConnectionAvailable(String connId, ConnectionsTracker connsTracker);
	
	
	/**
	 * <p>Tells whether the consume connection is available.</p>
	 * @param connId the connection id ('host-port').
	 * @param connsTracker the tracker of the driver.
	 * @return true if the connection is available.
	 */
	protected abstract boolean isConsumeConnectionAvailable(String connId, ConnectionsTracker connsTracker);
}
