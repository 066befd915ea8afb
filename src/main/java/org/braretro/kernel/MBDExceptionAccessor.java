package org.braretro.kernel;

import org.braretro.exceptions.MessageBusDriverException;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: MBDExceptionAccessor.</p>
 * <p>Accessor class that lets the kernel build MessageBusDriverExceptions.</p>
 */
public abstract class MBDExceptionAccessor {
	
	
	/**
	 * <p>Default implementation of the accessor. It can be set only once.</p>
	 */
	private static volatile MBDExceptionAccessor DEFAULT;
	

	/**
	 * <p>Returns the registered implementation.</p>
	 * @return the default {@code MBDExceptionAccessor}.
	 * @throws IllegalStateException if the default instance was not set yet.
	 */
	protected static MBDExceptionAccessor getDefault() {
		
		// DEFAULT is volatile and is read once, so the check and the return see the same value.
		MBDExceptionAccessor a = DEFAULT;
		
		if (a != null) {
			
			return a;
		
		} else {
			
			throw new IllegalStateException("The default MBDExceptionAccessor is null. That shouldn't happen ever.");
		}
	}
	
	
	/**
	 * <p>Sets the implementation of the accessor. It can be set only once.</p>
	 * @param accessor the implementation to be assigned to {@link #DEFAULT DEFAULT}.
	 * @throws IllegalStateException if the user attempts to re-assign the default instance.
	 */
	public static void setDefault(final MBDExceptionAccessor accessor) {
		
		if (DEFAULT != null) {
			
			throw new IllegalStateException();
		}
		
		DEFAULT = accessor;
	}
	
	
	/**
	 * <p>Protected constructor for the {@code MBDExceptionAccessor}.</p>
	 */
	protected MBDExceptionAccessor() {}
	
	
	/**
	 * <p>Builds a {@code MessageBusDriverException}.</p>
	 * @param message the message of the exception.
	 * @param className the class where the error happened.
	 * @param method the method where the error happened.
	 * @return the new exception.
	 */
	protected abstract MessageBusDriverException MessageBusDriverExceptionFacade(String message, String className, String method);
}
