package org.braretro.properties;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: PRExceptionAccessor.</p>
 * <p>Accessor class registered for the PropertiesReaderExceptions.</p>
 */
public abstract class PRExceptionAccessor {
	
	
	/**
	 * <p>Default implementation of the accessor. It can be set only once.</p>
	 */
	private static volatile PRExceptionAccessor DEFAULT;
	
	
	/**
	 * <p>Sets the implementation of the accessor. It can be set only once.</p>
	 * @param accessor the implementation to be assigned to {@link #DEFAULT DEFAULT}.
	 * @throws IllegalStateException if the user attempts to re-assign the default instance.
	 */
	public static void setDefault(final PRExceptionAccessor accessor) {
		
		if (DEFAULT != null) {
			
			throw new IllegalStateException();
		}
		
		DEFAULT = accessor;
	}
	
	
	/**
	 * <p>Protected constructor for the {@code PRExceptionAccessor}.</p>
	 */
	protected PRExceptionAccessor() {}
}
