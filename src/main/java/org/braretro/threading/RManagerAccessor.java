package org.braretro.threading;

import org.braretro.exceptions.CriticalObjectException;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.kernel.ResourcesManager;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: RManagerAccessor.</p>
 * <p>Accessor class that lets the watchers reopen connections through the {@link org.braretro.kernel.ResourcesManager ResourcesManager}.</p>
 */
public abstract class RManagerAccessor {
	
	
	/**
	 * <p>Default implementation of the accessor. It can be set only once.</p>
	 */
	private static volatile RManagerAccessor DEFAULT;
	

	/**
	 * <p>Returns the registered implementation.</p>
	 * @return the default {@code RManagerAccessor}.
	 * @throws IllegalStateException if the default instance was not set yet.
	 */
	protected static RManagerAccessor getDefault() {
		
		// DEFAULT is volatile and is read once, so the check and the return see the same value.
		RManagerAccessor a = DEFAULT;
		
		if (a != null) {
			
			return a;
		
		} else {
			
			throw new IllegalStateException("The default RManagerAccessor is null. That shouldn't happen ever.");
		}
	}
	
	
	/**
	 * <p>Sets the implementation of the accessor. It can be set only once.</p>
	 * @param accessor the implementation to be assigned to {@link #DEFAULT DEFAULT}.
	 * @throws IllegalStateException if the user attempts to re-assign the default instance.
	 */
	public static void setDefault(final RManagerAccessor accessor) {
		
		if (DEFAULT != null) {
			
			throw new IllegalStateException();
		}
		
		DEFAULT = accessor;
	}
	
	
	/**
	 * <p>Protected constructor for the {@code RManagerAccessor}.</p>
	 */
	protected RManagerAccessor() {}
	
	
	/**
	 * <p>Opens a publish connection to the box.</p>
	 * @param boxCode the code of the box.
	 * @param resourcesManager the manager of the driver.
	 * @throws CriticalObjectException if the connection could not be opened.
	 */
	protected abstract void openPublishConnection(String boxCode, ResourcesManager resourcesManager) throws CriticalObjectException;
	
	
	/**
	 * <p>Opens a consume connection to the box, re-subscribing the pushes if needed.</p>
	 * @param boxCode the code of the box.
	 * @param resourcesManager the manager of the driver.
	 * @throws CriticalObjectException if the connection could not be opened.
	 * @throws MessageBusDriverException if the re-subscriptions failed.
	 */
	protected abstract void openConsumeConnection(String boxCode, ResourcesManager resourcesManager) throws CriticalObjectException, MessageBusDriverException;
}
