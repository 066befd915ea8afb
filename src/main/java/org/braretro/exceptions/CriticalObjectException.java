/*
 * Checked exception for failures of critical mechanisms, with its message fixed at construction.
 * The header shape prefixes " CriticalObjectException: " to the message. Unlike the other
 * exceptions in this package, the className#methodName shape starts with no leading space.
 * Constructors mirror the standard Exception ones, with an optional cause and flags.
 */
package org.braretro.exceptions;

/**
 * <p>
 * This type of exception captures the critical mechanisms' errors.
 * </p>
 */
public final class CriticalObjectException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructors are package-private, so creation stays inside org.braretro.exceptions.
	 */
	CriticalObjectException() {
	}

	/**
	 * For example, message "x" gives " CriticalObjectException: x", and a null message appends
	 * "null".
	 */
	CriticalObjectException(String message) {
		super(new StringBuilder(logHeader).
		        append(message).
		        toString()
				);
	}

	/**
	 * The builder starts empty, so class "A", method "b" and message "x" give "A#b: x", with no
	 * leading space.
	 */
	CriticalObjectException(String message, String className, String methodName) {
		super(new StringBuilder().
		        append(className).
		        append("#").
		        append(methodName).
		        append(": ").
		        append(message).
		        toString());
	}

	/**
	 * The message comes from Throwable, which uses cause.toString() for a non-null cause.
	 */
	CriticalObjectException(Throwable cause) {
		super(cause);
	}

	CriticalObjectException(String message, Throwable cause) {
		super(new StringBuilder(logHeader).
		        append(message).
		        toString(), 
		        cause
		        );
	}

	CriticalObjectException(String message, String className, 
	        String methodName, Throwable cause) {
		super(new StringBuilder().
		        append(className).
		        append("#").
		        append(methodName).
		        append(": ").
		        append(message).
		        toString(), 
		        cause);
	}

	CriticalObjectException(String message, Throwable cause,
			boolean enableSuppression, 
			boolean writableStackTrace) {
		super(new StringBuilder(logHeader).
		        append(message).
		        toString(), 
		        cause, 
		        enableSuppression, 
		        writableStackTrace
		        );
	}

	CriticalObjectException(String message, String className, 
	        String methodName, Throwable cause,
			boolean enableSuppression, 
			boolean writableStackTrace) {
		super(new StringBuilder().
		        append(className).
		        append("#").
		        append(methodName).
		        append(": ").
		        append(message).
		        toString(), 
		        cause, 
		        enableSuppression, 
		        writableStackTrace
		        );
	}
	
	/**
	 * Being a compile-time constant, it is set before any constructor runs, even though it is
	 * declared last.
	 */
	private static final String logHeader = " CriticalObjectException: ";	

}
