package org.braretro.kernel;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: LExceptionAccessor.</p>
 * <p>Accessor class registered for the LoggingExceptions.</p>
 */
public abstract class LExceptionAccessor {
	
	
	/**
	 * <p>Default implementation of the accessor. It can be set only once.</p>
	 */
	private static volatile LExceptionAccessor DEFAULT;
	
	
	/**
	 * <p>Sets the implementation of the accessor. It can be set only once.</p>
	 * @param accessor the implementation to be assigned to {@link #DEFAULT DEFAULT}.
	 * @throws IllegalStateException if the user attempts to re-assign the default instance.
	 */
	public static void setDefault(final LExceptionAccessor accessor) {
		
		if (DEFAULT != null) {
			
			throw new IllegalStateException();
		}
		
		DEFAULT = accessor;
	}
	
	
	/**
	 * <p>Protected constructor for the {@code LExceptionAccessor}.</p>
	 */
	protected LExceptionAccessor() {}
}
