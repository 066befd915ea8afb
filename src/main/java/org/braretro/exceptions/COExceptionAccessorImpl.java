package org.braretro.exceptions;

import org.braretro.kernel.COExceptionAccessor;

/**
 * <p>Implementation of {@link org.braretro.kernel.COExceptionAccessor COExceptionAccessor}. It builds the CriticalObjectException.</p>
 */
final class COExceptionAccessorImpl extends COExceptionAccessor {

	@Override
	protected CriticalObjectException CriticalObjectExceptionFacade(String message, String className, String method) {
		
		return new CriticalObjectException(message, className, method);
	}
}
