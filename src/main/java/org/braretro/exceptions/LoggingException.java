/*
 * Checked exception for logging failures, with its message fixed at construction. It has a header
 * shape, " LoggingException: " plus the message, and a shape of a leading space,
 * className#methodName, ": " and the message. Constructors are package-private and mirror the
 * standard Exception ones, with an optional cause and flags.
 */
package org.braretro.exceptions;

/**
 * <p>
 * This type of exception captures the logging errors.
 * </p>
 */
public final class LoggingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves the message null.
	 */
	LoggingException() {
	}

	/**
	 * For example, message "x" gives " LoggingException: x", and a null message appends "null".
	 */
	LoggingException(String message) {
		super(new StringBuilder(logHeader).
				append(message).
				toString()
				);
	}

	/**
	 * Class "A", method "b" and message "x" give " A#b: x", without the header.
	 */
	LoggingException(String message, String className, String methodName) {
		super(new StringBuilder(" ").
				append(className).
				append("#").
				append(methodName).
				append(": ").
				append(message).
				toString());
	}

	/**
	 * Throwable takes the message from cause.toString() when the cause is not null.
	 */
	LoggingException(Throwable cause) {
		super(cause);
	}

	LoggingException(String message, Throwable cause) {
		super(new StringBuilder(logHeader).
				append(message).
				toString(), 
				cause
				);
	}

	LoggingException(String message, String className, String methodName, Throwable cause) {
		super(new StringBuilder(" ").
				append(className).
				append("#").
				append(methodName).
				append(": ").
				append(message).
				toString(), 
				cause);
	}

	LoggingException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(new StringBuilder(logHeader).
				append(message).
				toString(), 
				cause, 
				enableSuppression, 
				writableStackTrace
				);
	}

	LoggingException(String message, String className, String methodName, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(new StringBuilder(" ").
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
	 * A compile-time constant, already set whenever a constructor runs despite being declared
	 * last.
	 */
	private static final String logHeader = " LoggingException: ";	
}
