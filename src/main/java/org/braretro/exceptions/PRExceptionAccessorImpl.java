package org.braretro.exceptions;

import org.braretro.properties.PRExceptionAccessor;

/**
 * <p>Implementation of {@link org.braretro.properties.PRExceptionAccessor PRExceptionAccessor}.</p>
 */
final class PRExceptionAccessorImpl extends PRExceptionAccessor {
}
