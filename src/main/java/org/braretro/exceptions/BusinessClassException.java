/*
 * Checked exception whose message is fixed at construction in one of two shapes: this class's
 * header followed by the message, or a leading space, className#methodName, ": " and the message.
 * The constructors mirror the standard Exception ones, with an optional cause and optional
 * suppression and stack-trace flags.
 */
package org.braretro.exceptions;

/**
 * <p>
 * This type of exception captures the occasional errors of a class.
 * </p>
 */
public final class BusinessClassException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * All constructors are package-private, so only classes in org.braretro.exceptions can create this
	 * exception.
	 */
	BusinessClassException() {
	}

	/**
	 * For example, message "timeout" gives " BusinessClassException: timeout", and a null message
	 * appends the text "null".
	 */
	BusinessClassException(String message) {
		super(new StringBuilder(logHeader).
				append(message).
				toString()
				);
	}

	/**
	 * No header in this shape: message "x" from class "A", method "b" gives " A#b: x".
	 */
	BusinessClassException(String message, String className, String methodName) {
		super(new StringBuilder(" ").
				append(className).
				append("#").
				append(methodName).
				append(": ").
				append(message).
				toString()
				);
	}

	/**
	 * The message is left to Throwable, which uses cause.toString() when the cause is not null.
	 */
	BusinessClassException(Throwable cause) {
		super(cause);
	}

	BusinessClassException(String message, Throwable cause) {
		super(new StringBuilder(logHeader).
				append(message).
				toString(), 
				cause
				);
	}

	BusinessClassException(String message, String className, 
	        String methodName, Throwable cause) {
		super(new StringBuilder(" ").
				append(className).
				append("#").
				append(methodName).
				append(": ").
				append(message).
				toString(),
				cause);
	}

	/**
	 * The two flags go straight to Exception, which uses them to turn off suppressed-exception
	 * recording or the stack trace.
	 */
	BusinessClassException(String message, Throwable cause,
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

	BusinessClassException(String message, String className, 
	        String methodName, Throwable cause,
			boolean enableSuppression, 
			boolean writableStackTrace) {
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
	 * A compile-time constant, so it is already set whenever a constructor runs, even though it is
	 * declared below them.
	 */
	private static final String logHeader = " BusinessClassException: ";	
}
