/*
 * Lets the kernel's MBDExceptionAccessor build MessageBusDriverExceptions, which it can reach only
 * once an instance is registered through the one-time setDefault.
 */
package org.braretro.exceptions;

import org.braretro.kernel.MBDExceptionAccessor;

/**
 * <p>Implementation of {@link org.braretro.kernel.MBDExceptionAccessor MBDExceptionAccessor}. It builds the MessageBusDriverException.</p>
 */
final class MBDExceptionAccessorImpl extends MBDExceptionAccessor {

	@Override
	protected MessageBusDriverException MessageBusDriverExceptionFacade(String message, String className, String method) {
		
		// Returns a new exception with the three arguments unchanged.
		return new MessageBusDriverException(message, className, method);
	}
}
