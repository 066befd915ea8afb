package org.braretro.properties;

import java.util.Map;
import java.util.Set;

import org.braretro.pojos.BoxBean;
import org.braretro.threading.PCacheAccessor2;

/**
 * <p>Implementation of {@link org.braretro.threading.PCacheAccessor2 PCacheAccessor2}. It gives the
 * watchers the box sets of a {@code PropertiesCache}.</p>
 */
final class PCacheAccessor2Impl extends PCacheAccessor2 {

	@Override
	protected Set<Map.Entry<String, BoxBean>> getPublishBoxesSet(PropertiesCache props) {
		
		return props.getPublishBoxesSet();
	}

	@Override
	protected Set<Map.Entry<String, BoxBean>> getConsumeBoxesSet(PropertiesCache props) {
		
		return props.getConsumeBoxesSet();
	}
}
