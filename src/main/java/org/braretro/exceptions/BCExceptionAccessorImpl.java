package org.braretro.exceptions;

import org.braretro.kernel.BCExceptionAccessor;

/**
 * <p>Implementation of {@link org.braretro.kernel.BCExceptionAccessor BCExceptionAccessor}.</p>
 */
final class BCExceptionAccessorImpl extends BCExceptionAccessor {
}
