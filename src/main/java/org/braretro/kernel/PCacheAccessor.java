package org.braretro.kernel;

import java.util.Map;
import java.util.Set;

import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.pojos.BoxBean;
import org.braretro.properties.PropertiesCache;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: PCacheAccessor.</p>
 * <p>Accessor class for {@link org.braretro.properties.PropertiesCache PropertiesCache}.</p>
 */
public abstract class PCacheAccessor {
	
	
	/**
	 * <p>Default implementation of the accessor.</p>
	 */
	private static volatile PCacheAccessor DEFAULT;
	
	
	/**
	 * <p>Protected method to get the DEFAULT {@link org.braretro.kernel.PCacheAccessor PCacheAccessor} instance serving as accessor.</p>
	 * @return the {@link org.braretro.kernel.PCacheAccessor PCacheAccessor} instance.
	 * @throws IllegalStateException if the default instance was not set yet.
	 */
	protected static PCacheAccessor getDefault() {
		
		// DEFAULT is volatile and is read once, so the check and the return see the same value.
		PCacheAccessor a = DEFAULT;
		
		if (a != null) {
			
			return a;
		
		} else {
			
			// getDefault is protected, so only this package and subclasses can reach the
			// registered accessor, even though setDefault is public.
			throw new IllegalStateException("The default PCacheAccessor is null. That shouldn't happen ever.");
		}
	}
	
	
	/**
	 * <p>Public method to set the <code>PCacheAccessor</code> value. It can be set only once.</p>
	 * @param accessor the <code>PCacheAccessor</code> to be assigned to {@link #DEFAULT DEFAULT}.
	 * @throws IllegalStateException if the user attempts to re-assign this default
	 * instance.		
	 */
	public static void setDefault(final PCacheAccessor accessor) {
		
		// Registration is once-only. A second non-null registration throws, while setDefault(null)
		// leaves DEFAULT unset and allows a later call.
		if(DEFAULT != null) {
            
			throw new IllegalStateException();
            
        } else {
        		
        	// This accessor serves every later MessageBusDriver constructor in the class loader.
        	DEFAULT = accessor;
        }
	}
	
	
	/**
	 * <p>Protected constructor for the {@link org.braretro.kernel.PCacheAccessor PCacheAccessor}.</p>
	 */
	protected PCacheAccessor() {}
	
	
	/**
	 * <p>Initializes the {@link PropertiesCache PropertiesCache} from the favorite boxes and the boxes data.
	 * It is called from the corresponding constructor of the {@link org.braretro.kernel.MessageBusDriver MessageBusDriver}.</p>
	 * @param favPubBox the favorite <b>publish</b> box that the user will be able to work with (a String that
	 * indicates the box identification).
	 * @param favSubBox the favorite <b>consume</b> box that the user will be able to work with when using the
	 * subscription wrappers (a String that indicates the box identification).
	 * @param pubBoxesData a <code>String</code> value of the publish boxes data.
	 * @param subBoxesData a <code>String</code> value of the consume boxes data.
	 * @return the {@link PropertiesCache PropertiesCache} initialized with all the properties that we will use
	 * in the library.
	 * @throws MessageBusDriverException if the initialization fails.
	 */
	protected abstract PropertiesCache init(String favPubBox, String favSubBox, String pubBoxesData, String subBoxesData) throws MessageBusDriverException;
	/**
	 * <p>Initializes the {@link PropertiesCache PropertiesCache} from the paths to the properties files.
	 * It is called from the corresponding constructors of the {@link org.braretro.kernel.MessageBusDriver MessageBusDriver}.</p>
	 * @param relativePath2PublishBoxesFile the relative path to the file that contains 
	 * all the boxes for publish in the server(s)/broker(s).
	 * @param relativePath2ConsumeBoxesFile the relative path to the file for consume boxes.
	 * @param relativePath2GeneralPropsFile the relative path to the general properties file.
	 * @return the {@link PropertiesCache PropertiesCache} initialized with all the properties that we will use
	 * in the library.
	 * @throws MessageBusDriverException if the initialization fails.
	 */
	protected abstract PropertiesCache init(String relativePath2PublishBoxesFile,
		String relativePath2ConsumeBoxesFile,
		String relativePath2GeneralPropsFile) throws MessageBusDriverException;
	
	
	/**
	 * <p>Returns the {@link org.braretro.pojos.BoxBean BoxBean} Map.Entry Set of boxes for publishing.</p>
	 * @param propertiesCache the {@link org.braretro.properties.PropertiesCache PropertiesCache} to use in the
	 * library.
	 * @return the <b>publish</b> boxes Map.Entry Set.
	 */
	protected abstract Set<Map.Entry<String, BoxBean>> getPublishBoxesSet(final PropertiesCache propertiesCache);
	
	
	/**
	 * <p>Returns the {@link org.braretro.pojos.BoxBean BoxBean} Map.Entry Set of boxes for consuming.</p>
	 * @param propertiesCache the {@link org.braretro.properties.PropertiesCache PropertiesCache} to use in the
	 * library.
	 * @return the <b>consume</b> boxes Map.Entry Set.
	 */
	protected abstract Set<Map.Entry<String, BoxBean>> getConsumeBoxesSet(final PropertiesCache propertiesCache);
}
