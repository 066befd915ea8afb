/*
 * Builds MessageBusDriverExceptions for the properties package's MBDExceptionAccessorB, passing
 * message, class name and method straight to the constructor.
 */
package org.braretro.exceptions;

import org.braretro.properties.MBDExceptionAccessorB;

/**
 * <p>Implementation of {@link org.braretro.properties.MBDExceptionAccessorB MBDExceptionAccessorB}. It builds the MessageBusDriverException.</p>
 */
final class MBDExceptionAccessorImplB extends MBDExceptionAccessorB {

	@Override
	protected MessageBusDriverException MessageBusDriverExceptionFacade(String message, String className, String method) {
		
		// Returns a new exception; the caller decides whether to throw it.
		return new MessageBusDriverException(message, className, method);
	}
}
