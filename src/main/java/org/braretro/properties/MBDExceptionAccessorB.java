package org.braretro.properties;

import org.braretro.exceptions.MessageBusDriverException;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: MBDExceptionAccessorB.</p>
 * <p>Accessor class that lets the properties package build MessageBusDriverExceptions.</p>
 */
public abstract class MBDExceptionAccessorB {
	
	
	/**
	 * <p>Default implementation of the accessor. It can be set only once.</p>
	 */
	private static volatile MBDExceptionAccessorB DEFAULT;
	

	/**
	 * <p>Returns the registered implementation.</p>
	 * @return the default {@code MBDExceptionAccessorB}.
	 * @throws IllegalStateException if the default instance was not set yet.
	 */
	protected static MBDExceptionAccessorB getDefault() {
		
		// DEFAULT is volatile and is read once, so the check and the return see the same value.
		MBDExceptionAccessorB a = DEFAULT;
		
		if (a != null) {
			
			return a;
		
		} else {
			
			throw new IllegalStateException("The default MBDExceptionAccessorB is null. That shouldn't happen ever.");
		}
	}
	
	
	/**
	 * <p>Sets the implementation of the accessor. It can be set only once.</p>
	 * @param accessor the implementation to be assigned to {@link #DEFAULT DEFAULT}.
	 * @throws IllegalStateException if the user attempts to re-assign the default instance.
	 */
	public static void setDefault(final MBDExceptionAccessorB accessor) {
		
		if (DEFAULT != null) {
			
			throw new IllegalStateException();
		}
		
		DEFAULT = accessor;
	}
	
	
	/**
	 * <p>Protected constructor for the {@code MBDExceptionAccessorB}.</p>
	 */
	protected MBDExceptionAccessorB() {}
	
	
	/**
	 * <p>Builds a {@code MessageBusDriverException}.</p>
	 * @param message the message of the exception.
	 * @param className the class where the error happened.
	 * @param method the method where the error happened.
	 * @return the new exception.
	 */
	protected abstract MessageBusDriverException MessageBusDriverExceptionFacade(String message, String className, String method);
}
