/*
 * Checked exception for errors while reading properties, with its message fixed at construction.
 * It is either " PropertiesReaderException: " plus the given text, or a leading space,
 * className#methodName, ": " and the text. Constructors mirror the standard Exception ones, with
 * an optional cause and optional suppression and stack-trace flags.
 */
package org.braretro.exceptions;

/**
 * <p>
 * This type of exception captures the errors reading properties.
 * </p>
 */
public final class PropertiesReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructors are package-private, so only classes in org.braretro.exceptions can create the
	 * exception.
	 */
	PropertiesReaderException() {
	}

	/**
	 * For example, message "x" gives " PropertiesReaderException: x", and a null message appends
	 * "null".
	 */
	PropertiesReaderException(String message) {
		super(new StringBuilder(logHeader).
				append(message).
				toString()
				);
	}

	/**
	 * Class "A", method "b" and message "x" give " A#b: x", without the header.
	 */
	PropertiesReaderException(String message, String className, String methodName) {
		super(new StringBuilder(" ").
				append(className).
				append("#").
				append(methodName).
				append(": ").
				append(message).
				toString());
	}

	/**
	 * The message is left to Throwable, which uses cause.toString() when the cause is not null.
	 */
	PropertiesReaderException(Throwable cause) {
		super(cause);
	}

	PropertiesReaderException(String message, Throwable cause) {
		super(new StringBuilder(logHeader).
				append(message).
				toString(), 
				cause
				);
	}

	PropertiesReaderException(String message, String className, 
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
	 * The flags pass unchanged to Exception, which can turn off suppressed-exception recording or
	 * the stack trace.
	 */
	PropertiesReaderException(String message, Throwable cause,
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

	PropertiesReaderException(String message, String className, 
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
	 * A compile-time constant, so it is set whenever a constructor runs, even though it is
	 * declared last.
	 */
	private static final String logHeader = " PropertiesReaderException: ";
		
}
