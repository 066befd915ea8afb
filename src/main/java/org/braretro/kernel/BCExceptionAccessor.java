package org.braretro.kernel;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: BCExceptionAccessor.</p>
 * <p>Accessor class registered for the BusinessClassExceptions.</p>
 */
public abstract class BCExceptionAccessor {
	
	
	/**
	 * <p>Default implementation of the accessor. It can be set only once.</p>
	 */
	private static volatile BCExceptionAccessor DEFAULT;
	
	
	/**
	 * <p>Sets the implementation of the accessor. It can be set only once.</p>
	 * @param accessor the implementation to be assigned to {@link #DEFAULT DEFAULT}.
	 * @throws IllegalStateException if the user attempts to re-assign the default instance.
	 */
	public static void setDefault(final BCExceptionAccessor accessor) {
		
		if (DEFAULT != null) {
			
			throw new IllegalStateException();
		}
		
		DEFAULT = accessor;
	}
	
	
	/**
	 * <p>Protected constructor for the {@code BCExceptionAccessor}.</p>
	 */
	protected BCExceptionAccessor() {}
}
