package org.braretro.threading;

import java.util.Map;
import java.util.Set;
import org.braretro.pojos.BoxBean;
import org.braretro.properties.PropertiesCache;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: PCacheAccessor2.</p>
 * <p>Accessor class that lets the watchers read the boxes of a {@link org.braretro.properties.PropertiesCache PropertiesCache}.</p>
 */
public abstract class PCacheAccessor2 {
	
	
	/**
	 * <p>Default implementation of the accessor. It can be set only once.</p>
	 */
	private static volatile PCacheAccessor2 DEFAULT;
	

	/**
	 * <p>Returns the registered implementation.</p>
	 * @return the default {@code PCacheAccessor2}.
	 * @throws IllegalStateException if the default instance was not set yet.
	 */
	protected static PCacheAccessor2 getDefault() {
		
		// DEFAULT is volatile and is read once, so the check and the return see the same value.
		PCacheAccessor2 a = DEFAULT;
		
		if (a != null) {
			
			return a;
		
		} else {
			
			throw new IllegalStateException("The default PCacheAccessor2 is null. That shouldn't happen ever.");
		}
	}
	
	
	/**
	 * <p>Sets the implementation of the accessor. It can be set only once.</p>
	 * @param accessor the implementation to be assigned to {@link #DEFAULT DEFAULT}.
	 * @throws IllegalStateException if the user attempts to re-assign the default instance.
	 */
	public static void setDefault(final PCacheAccessor2 accessor) {
		
		if (DEFAULT != null) {
			
			throw new IllegalStateException();
		}
		
		DEFAULT = accessor;
	}
	
	
	/**
	 * <p>Protected constructor for the {@code PCacheAccessor2}.</p>
	 */
	protected PCacheAccessor2() {}
	
	
	/**
	 * <p>Returns the Map.Entry Set of boxes for publishing.</p>
	 * @param propertiesCache the cache of the driver.
	 * @return the <b>publish</b> boxes Map.Entry Set.
	 */
	protected abstract Set<Map.Entry<String, BoxBean>> getPublishBoxesSet(final PropertiesCache propertiesCache);
	
	
	/**
	 * <p>Returns the Map.Entry Set of boxes for consuming.</p>
	 * @param propertiesCache the cache of the driver.
	 * @return the <b>consume</b> boxes Map.Entry Set.
	 */
	protected abstract Set<Map.Entry<String, BoxBean>> getConsumeBoxesSet(final PropertiesCache propertiesCache);
}
