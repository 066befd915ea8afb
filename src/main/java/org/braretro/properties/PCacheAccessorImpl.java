package org.braretro.properties;

import java.util.Map;
import java.util.Set;

import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.kernel.KeysAccessor2;
import org.braretro.kernel.PCacheAccessor;
import org.braretro.pojos.BoxBean;

/**
 *
 * <p>This class lets {@link org.braretro.kernel.PCacheAccessor PCacheAccessor} create
 * {@code PropertiesCache} instances and get access to the methods
 * {@code getPublishBoxesSet} and {@code getConsumeBoxesSet}.</p>
 * 
 */
final class PCacheAccessorImpl extends PCacheAccessor {

	/**
	 * Creates a properties cache from the given favorite boxes and boxes data.
	 * 
	 * @see PCacheAccessor#init(String, String, String, String)
	 * 
	 */
	@Override
	protected PropertiesCache init(String favPubBox, String favSubBox, 
			String pubBoxesData, String subBoxesData)
					throws MessageBusDriverException {
		
		// The arguments are passed through unchecked. Any validation happens inside
		// PropertiesCache.
		return new PropertiesCache(favPubBox, favSubBox,
				pubBoxesData, subBoxesData);
	}

	/**
	 * Overrides the paths to the properties files and creates a properties cache
	 * reading them.
	 * 
	 * @see PCacheAccessor#init(String, String, String)
	 */
	@Override
	protected PropertiesCache init(String relPath2PublishBoxesFile, String relPath2ConsumeBoxesFile,
			String relPath2GeneralPropsFile)
			throws MessageBusDriverException {
		
		// overridePathsToProps takes the general file first, unlike this method's parameter order.
		// The override runs before the cache is built, and if it throws, no cache is created.
		KeysAccessor2.getDefault().overridePathsToProps(relPath2GeneralPropsFile,
				relPath2PublishBoxesFile, relPath2ConsumeBoxesFile);
		
		return new PropertiesCache().propertiesCache(
				relPath2PublishBoxesFile, relPath2ConsumeBoxesFile, relPath2GeneralPropsFile);
	}
	
	/**
	 * These overrides are how PCacheAccessor reaches the box sets of a cache it was handed.
	 */
	@Override
	protected Set<Map.Entry<String, BoxBean>> getPublishBoxesSet(PropertiesCache props){
		
		return props.getPublishBoxesSet();
	}
	
	@Override
	protected Set<Map.Entry<String, BoxBean>> getConsumeBoxesSet(PropertiesCache props){
		
		return props.getConsumeBoxesSet();
	}

}
