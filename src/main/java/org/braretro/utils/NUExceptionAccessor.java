package org.braretro.utils;

import org.braretro.exceptions.NetworkUtilsException;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: NUExceptionAccessor.</p>
 * <p>Accessor class that lets the utilities build NetworkUtilsExceptions.</p>
 */
public abstract class NUExceptionAccessor {
	
	
	/**
	 * <p>Default implementation of the accessor. It can be set only once.</p>
	 */
	private static volatile NUExceptionAccessor DEFAULT;
	

	/**
	 * <p>Returns the registered implementation.</p>
	 * @return the default {@code NUExceptionAccessor}.
	 * @throws IllegalStateException if the default instance was not set yet.
	 */
	protected static NUExceptionAccessor getDefault() {
		
		// DEFAULT is volatile and is read once, so the check and the return see the same value.
		NUExceptionAccessor a = DEFAULT;
		
		if (a != null) {
			
			return a;
		
		} else {
			
			throw new IllegalStateException("The default NUExceptionAccessor is null. That shouldn't happen ever.");
		}
	}
	
	
	/**
	 * <p>Sets the implementation of the accessor. It can be set only once.</p>
	 * @param accessor the implementation to be assigned to {@link #DEFAULT DEFAULT}.
	 * @throws IllegalStateException if the user attempts to re-assign the default instance.
	 */
	public static void setDefault(final NUExceptionAccessor accessor) {
		
		if (DEFAULT != null) {
			
			throw new IllegalStateException();
		}
		
		DEFAULT = accessor;
	}
	
	
	/**
	 * <p>Protected constructor for the {@code NUExceptionAccessor}.</p>
	 */
	protected NUExceptionAccessor() {}
	
	
	/**
	 * <p>Builds a {@code NetworkUtilsException}.</p>
	 * @param message the message of the exception.
	 * @param className the class where the error happened.
	 * @param method the method where the error happened.
	 * @return the new exception.
	 */
	protected abstract NetworkUtilsException NetworkUtilsExceptionFacade(String message, String className, String method);
}
