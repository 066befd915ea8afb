package org.braretro.properties;

/**
 * 
 * Names of the configuration files read by the library: the publish boxes file,
 * the consume boxes file and the general properties file.
 *
 */
public final class ConfigFileConstants {

	/**
	 * These are bare file names, not paths. Callers join them to a folder path.
	 */
	public static final String PUBLISH_BOX_FILE
		= "mbdPublishBoxes.json";
	
	public static final String CONSUME_BOX_FILE
		= "mbdConsumeBoxes.json";
	
	public static final String GENERAL_PROP_FILE
		= "mbdGeneral.properties";
}
