/*
 * Checked exception for general driver errors. Its message is either " MessageBusDriverException:
 * " plus the given text, or a leading space, className#methodName, ": " and the text. It also has
 * three public, mutable fields whose types match the code and the two descriptions of an Errors
 * constant. No constructor sets them, so whoever creates the exception must assign them after
 * construction.
 */
package org.braretro.exceptions;

/**
 * <p>
 * This type of exception captures the general errors.
 * </p>
 */
public final class MessageBusDriverException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructors are package-private, so instances come only from within
	 * org.braretro.exceptions.
	 */
	MessageBusDriverException() {
	}

	/**
	 * For example, message "x" gives " MessageBusDriverException: x".
	 */
	MessageBusDriverException(String message) {
		super(new StringBuilder(logHeader).
		        append(message).
		        toString()
		        );
	}

	/**
	 * Class "A", method "b" and message "x" give " A#b: x", with no header.
	 */
	MessageBusDriverException(String message, String className, String methodName) {
		super(new StringBuilder(" ").
		        append(className).
		        append("#").
		        append(methodName).
		        append(": ").
		        append(message).
		        toString());
	}

	/**
	 * Throwable builds the message from cause.toString() when the cause is not null.
	 */
	MessageBusDriverException(Throwable cause) {
		super(cause);
	}

	MessageBusDriverException(String message, Throwable cause) {
		super(new StringBuilder(logHeader)
			.append(message)
			.toString(),
			cause
			);
	}

	MessageBusDriverException(String message, String className, 
	        String methodName, Throwable cause) {
		super(new StringBuilder(" ")
			.append(className)
			.append("#")
			.append(methodName)
			.append(": ")
			.append(message)
			.toString(), 
			cause);
	}

	MessageBusDriverException(String message, Throwable cause,
	        boolean enableSuppression, 
	        boolean writableStackTrace) {
		super(new StringBuilder(logHeader)
			.append(message)
			.toString(), 
			cause, 
			enableSuppression, 
			writableStackTrace
			);
	}

	MessageBusDriverException(String message, String className, 
	        String methodName, Throwable cause,
	        boolean enableSuppression, 
	        boolean writableStackTrace) {
		super(new StringBuilder(" ")
			.append(className)
			.append("#")
			.append(methodName)
			.append(": ")
			.append(message)
			.toString(), 
			cause, 
			enableSuppression, 
			writableStackTrace
			);
	}
	
	/**
	 * As a compile-time constant it is set before any constructor runs, even though it is declared
	 * after them.
	 */
	private static final String logHeader = " MessageBusDriverException: ";
	
	/**
	 * Starts at -1 and stays there unless assigned; readers can take -1 to mean no code was set.
	 */
	public int CODE = -1;
	/**
	 * Null until assigned, as is LONG_DESCRIPTION; neither takes part in getMessage.
	 */
	public String SHORT_DESCRIPTION = null;
	public String LONG_DESCRIPTION = null;
	
}
