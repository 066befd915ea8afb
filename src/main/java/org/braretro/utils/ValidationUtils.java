/*
 * usableString returns false for null, "" and strings that trim to nothing, such as "  ", and
 * returns true otherwise.
 */
package org.braretro.utils;

import org.apache.log4j.Logger;

public class ValidationUtils {

	private static Logger logger = Logger.getLogger(ValidationUtils.class);

	private static String className=ValidationUtils.class.getSimpleName();
	private static String logHeader=new StringBuilder(" MESSAGING MANAGEMENT LIBRARY: ").append(className).append("#").toString();

	
	public boolean usableString(String string)
	{
		if (string!=null && !string.trim().isEmpty())
			return true;
		else return false;
	}
	
}
