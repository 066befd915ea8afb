package org.braretro.exceptions;

import org.braretro.utils.NUExceptionAccessor;

/**
 * <p>Implementation of {@link org.braretro.utils.NUExceptionAccessor NUExceptionAccessor}. It builds the NetworkUtilsException.</p>
 */
final class NUExceptionAccessorImpl extends NUExceptionAccessor {

	@Override
	protected NetworkUtilsException NetworkUtilsExceptionFacade(String message, String className, String method) {
		
		return new NetworkUtilsException(message, className, method);
	}
}
