package org.braretro.threading;

import org.braretro.exceptions.CriticalObjectException;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: COExceptionAccessor2.</p>
 * <p>Accessor class that lets the threading package build CriticalObjectExceptions.</p>
 */
public abstract class COExceptionAccessor2 {
	
	
	/**
	 * <p>Default implementation of the accessor. It can be set only once.</p>
	 */
	private static volatile COExceptionAccessor2 DEFAULT;
	

	/**
	 * <p>Returns the registered implementation.</p>
	 * @return the default {@code COExceptionAccessor2}.
	 * @throws IllegalStateException if the default instance was not set yet.
	 */
	protected static COExceptionAccessor2 getDefault() {
		
		// DEFAULT is volatile and is read once, so the check and the return see the same value.
		COExceptionAccessor2 a = DEFAULT;
		
		if (a != null) {
			
			return a;
		
		} else {
			
			throw new IllegalStateException("The default COExceptionAccessor2 is null. That shouldn't happen ever.");
		}
	}
	
	
	/**
	 * <p>Sets the implementation of the accessor. It can be set only once.</p>
	 * @param accessor the implementation to be assigned to {@link #DEFAULT DEFAULT}.
	 * @throws IllegalStateException if the user attempts to re-assign the default instance.
	 */
	public static void setDefault(final COExceptionAccessor2 accessor) {
		
		if (DEFAULT != null) {
			
			throw new IllegalStateException();
		}
		
		DEFAULT = accessor;
	}
	
	
	/**
	 * <p>Protected constructor for the {@code COExceptionAccessor2}.</p>
	 */
	protected COExceptionAccessor2() {}
	
	
	/**
	 * <p>Builds a {@code CriticalObjectException}.</p>
	 * @param message the message of the exception.
	 * @param className the class where the error happened.
	 * @param method the method where the error happened.
	 * @return the new exception.
	 */
	protected abstract CriticalObjectException CriticalObjectExceptionFacade(String message, String className, String method);
}
