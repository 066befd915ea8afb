package org.braretro.exceptions;

import org.braretro.kernel.LExceptionAccessor;

/**
 * <p>Implementation of {@link org.braretro.kernel.LExceptionAccessor LExceptionAccessor}.</p>
 */
final class LExceptionAccessorImpl extends LExceptionAccessor {
}
