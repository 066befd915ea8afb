/*
 * Checked exception for network utility failures, with its message fixed at construction. Its
 * header is longer than its siblings', adding the library prefix before the class name. The
 * className#methodName shape starts with a space and carries no header. Constructors are
 * package-private and mirror the standard Exception ones.
 */
package org.braretro.exceptions;

/**
 * <p>
 * This type of exception captures the network utilities' errors.
 * </p>
 */
public final class NetworkUtilsException extends Exception {

	private static final long serialVersionUID = 1L;

	NetworkUtilsException() {
	}

	/**
	 * For example, message "x" gives " MESSAGING MANAGEMENT LIBRARY: NetworkUtilsException: x".
	 */
	NetworkUtilsException(String message) {
		super(new StringBuilder(logHeader).
				append(message).
				toString()
				);
	}

	/**
	 * Class "A", method "b" and message "x" give " A#b: x".
	 */
	NetworkUtilsException(String message, String className, String methodName) {
		super(new StringBuilder(" ").
				append(className).
				append("#").
				append(methodName).
				append(": ").
				append(message).
				toString());
	}

	/**
	 * Throwable uses cause.toString() as the message for a non-null cause.
	 */
	NetworkUtilsException(Throwable cause) {
		super(cause);
	}

	NetworkUtilsException(String message, Throwable cause) {
		super(new StringBuilder(logHeader)
			.append(message)
			.toString(),
			cause
			);
	}

	NetworkUtilsException(String message, String className, 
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

	NetworkUtilsException(String message, Throwable cause,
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

	NetworkUtilsException(String message, String className, 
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
	 * A compile-time constant, so the constructors above can rely on it being set.
	 */
	private static final String logHeader = " MESSAGING MANAGEMENT LIBRARY: NetworkUtilsException: ";
		
}
