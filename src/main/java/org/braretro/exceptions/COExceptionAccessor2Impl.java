/*
 * Builds CriticalObjectExceptions for COExceptionAccessor2, passing message, class name and method
 * straight to the constructor.
 */
package org.braretro.exceptions;

import org.braretro.threading.COExceptionAccessor2;

/**
 * <p>Implementation of {@link org.braretro.threading.COExceptionAccessor2 COExceptionAccessor2}. It builds the CriticalObjectException.</p>
 */
final class COExceptionAccessor2Impl extends COExceptionAccessor2 {

	@Override
	protected CriticalObjectException CriticalObjectExceptionFacade(String message, String className, String method) {
		
		// Each call returns a new exception; nothing is cached or thrown here.
		return new CriticalObjectException(message, className, method);
	}
}
