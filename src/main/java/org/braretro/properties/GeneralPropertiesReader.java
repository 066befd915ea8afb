package org.braretro.properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.braretro.kernel.KeysAccessor2;

/**
 * 
 * <p>This class is a super-light --to the point of looking like a dataclass--
 * implementation for a singleton.</p>
 * <p><b>This class is package scope.</b></p>
 *
 */
final class GeneralPropertiesReader {

	/**
	 * The log utility.
	 * */
	private static Logger logger = Logger.
			getLogger(GeneralPropertiesReader.class);
	
	/**
	 * The simple version of the class name, which is used for logging purposes.
	 * */
	private static String className = GeneralPropertiesReader.class.getSimpleName();
	
	/**
	 * The log header that is included in every message we show to the user (log
	 * messages mostly).
	 * */
	private static String logHeader = new StringBuilder()
			.append(" MESSAGING MANAGEMENT LIBRARY: ")
			.append(className).append("#")
			.toString();

	/**
	 * The user can override this property using the properties file. If this
	 * property doesn't exist, an initial 47 seconds of time will be assumed.
	 * <p>If this property exists but it's invalid and cannot be transformed into a
	 * long type, a default long value will be used instead, as well.</p>
	 * <p><b>BEWARE:</b> This is a time delay expressed in <b>milliseconds</b>. The
	 * default is, thus, 47000 milliseconds.</p>
	 * */
	private String connectionThreadsInitialDelay = null;

	/**
	 * The user can override this property using the properties file. If this
	 * property doesn't exist, a 47 seconds of time will be assumed.
	 * <p>If this property exists but it's invalid and cannot be transformed into a
	 * long type, a default long value will be used instead, as well.</p>
	 * <p><b>BEWARE:</b>This is a time delay expressed in <b>milliseconds</b>. The
	 * default is, thus, 47000 milliseconds.</p>
	 * */
	private String connectionThreadsExecutionLapse = null;

	/**
	 * The user can override this property using the properties file. If this
	 * property doesn't exist, a pool size of 10 will be assumed.
	 * <p>If this property exists but it's invalid and cannot be transformed into an
	 * int type, a default int value will be used instead, as well.</p>
	 * */
	private String connectionThreadsPoolSize = null;

	/**
	 * Defaults to 47 seconds, but to use this default value we need the
	 * properties file not to contain a valid value for the 'initial delay' of 
	 * the threads that manager messaging connections.
	 * <p><b>BEWARE:</b> this property is expressed in <b>milliseconds</b>, thus the
	 * default of 47*1000 = 47000 milliseconds.</p>
	 * */
	private long defaultConnectionThreadsInitialDelay = 47000;
	
	/**
	 * Defaults to 47 seconds, but to use this default value we need the
	 * properties file not to contain a valid value for the 'execution lapse' of 
	 * the threads that manager messaging connections.
	 * <p><b>BEWARE:</b> this property is expressed in <b>milliseconds</b>, thus the
	 * default of 47*1000 = 47000 milliseconds.</p>
	 * */
	private long defaultConnectionThreadsExecutionLapse = 47000;
	
	/**
	 * Defaults to 10, but to use this default value we need the
	 * properties file not to contain a valid value for the 'pool size' of 
	 * the threads that manager messaging connections.
	 * */
	private int defaultConnectionThreadsPoolSize = 10;
	
	private String favoritePublishBox = null;
	private String favoriteConsumeBox = null;
	/**
	 * <p>Value of the property {@code defaultPerMessageTTL} of the properties file,
	 * or -1 when it is missing or not a valid long.</p>
	 */
	private long defaultPerMessageTTL = -1;
	
	/**
	 * <p>Value of the property {@code defaultPerQueueMessageTTL} of the properties file,
	 * or -1 when it is missing or not a valid long.</p>
	 */
	private long defaultPerQueueMessageTTL = -1;
	
	/**
	 * <p>Value of the property {@code defaultQueueTTL} of the properties file,
	 * or -1 when it is missing or not a valid long.</p>
	 * 
	 */
	private long defaultQueueTTL = -1;
	
	
	/**
	 * The absolute path of the general properties file this class reads its
	 * own properties from.
	 * */
	private static String cfgConfigPropFile = null;
	
	/**
	 * <p>We use the <i>Initialization on Demand Holder</i> pattern so the instance is
	 * created lazily and in a thread safe way on first access.</p>
	 *
	 */
	private static class SingletonHolder {
		/**
		 * The instance is built on the first getInstance call. An unchecked exception escaping
		 * init fails this holder's initialization, and every later getInstance call then fails as
		 * well.
		 */
		public static GeneralPropertiesReader INSTANCE = new GeneralPropertiesReader();
	}
	
	/**
	 * Private constructor to prevent instantiation of the class.
	 * */
	private GeneralPropertiesReader() {
		
		// The file is read only once, here. Edits to the file after the first getInstance call are
		// never seen.
		this.init();	
	}
	
	/**
	 * <p>Singleton access to the internal instance of {@code GeneralPropertiesReader}
	 * singleton.</p>
	 * @return {@code GeneralPropertiesReader} - the desired instance
	 */
	public static GeneralPropertiesReader getInstance() {

		return SingletonHolder.INSTANCE;
	}

	/**
	 * Initialization method.
	 * */
	private void init(){
		// Every log message from init carries this label instead of the method name.
		final String method = "GeneralPropertiesReader";
		
		Properties properties = new Properties();
		
		try {
			/**
			 * The general properties file is located in the folder
			 * provided by the keys accessor.
			 * */
			
			cfgConfigPropFile = KeysAccessor2.getDefault().getPath2GeneralPropsFacade() +
					ConfigFileConstants.GENERAL_PROP_FILE;
			
			// The path is built by plain concatenation, so the folder path must end with a
			// separator: "/opt/conf/" gives "/opt/conf/mbdGeneral.properties", but "/opt/conf"
			// gives "/opt/confmbdGeneral.properties". A missing file raises FileNotFoundException,
			// which is an IOException and is handled below. The stream is closed once loaded.
			try (FileInputStream propertiesStream = new FileInputStream(cfgConfigPropFile)) {
				properties.load(propertiesStream);
			}

			/**
			 * Let's read the companion values using a config properties file. Note that if
			 * they don't exist on such file, the getters resort to a default value internal
			 * to the class.
			 * */
			this.connectionThreadsInitialDelay = 
					properties.getProperty("connectionThreadsInitialDelay");
			
			// getProperty returns null for an absent key. The getters turn null or empty into the
			// internal default, so no check is needed here.
			this.connectionThreadsExecutionLapse =
					properties.getProperty("connectionThreadsExecutionLapse");
			
			this.connectionThreadsPoolSize = 
					properties.getProperty("connectionThreadsPoolSize");		
			
			// The favorite boxes have no default. They stay null when absent, and the getters
			// return that null unchanged.
			this.favoritePublishBox = 
					properties.getProperty("favoritePublishBox");
			
			this.favoriteConsumeBox = 
					properties.getProperty("favoriteConsumeBox");	
			
			/**
			 * Now we're going to check if the TTL properties exist in the properties 
			 * file and contain valid long values; otherwise -1 is kept.
			 *  
			 * */
			String auxDefaultPerMessageTTL = null;
			// -1 is the sentinel for "no TTL configured". It survives whenever parsing fails.
			String auxDefaultPerQueueMessageTTL = null;
			String auxDefaultQueueTTL = null;
			long tmpDefaultPerMessageTTL = -1;
			long tmpDefaultPerQueueMessageTTL = -1;
			long tmpDefaultQueueTTL = -1;
			
				// Each TTL is parsed in its own try block, so one bad value cannot stop the other
				// two from being read. An absent key reaches Long.valueOf as null and throws
				// NumberFormatException. That means a simply missing TTL also logs this warning.
				try {
					
					auxDefaultPerMessageTTL = properties.getProperty("defaultPerMessageTTL");
					tmpDefaultPerMessageTTL = Long.valueOf(auxDefaultPerMessageTTL);
					
					
				} catch (Exception e) {
						
					logger.warn(new StringBuilder()
							.append(logHeader)
							.append(method)
							.append(":there's been a ")
							.append(e.getClass().getSimpleName())
							.append(" when we tried to read or format as a long primitive ")
							.append("the property 'defaultPerMessageTTL'. ")
							.append("The exception message was: ")
							.append(e.getMessage())
							.append(" .")
							.append("We will assume the user does not want to use ")
							.append("such default value (it's an intentional choice). ")
							.toString());
						
					
				} finally {
					/**
					 * If the value could not be read, -1 is stored, meaning
					 * no such default value is used.
					 * */
					this.defaultPerMessageTTL = tmpDefaultPerMessageTTL;
				}
				
				// Same rules as above: an absent or unparsable value leaves -1.
				try {
					
					auxDefaultPerQueueMessageTTL = 
							properties.getProperty("defaultPerQueueMessageTTL");
					tmpDefaultPerQueueMessageTTL = Long.valueOf(auxDefaultPerQueueMessageTTL);
					
					
				} catch (Exception e) {
						
					logger.warn(new StringBuilder()
							.append(logHeader)
							.append(method)
							.append(":there's been a ")
							.append(e.getClass().getSimpleName())
							.append(" when we tried to read or format as a long primitive ")
							.append("the property 'defaultPerQueueMessageTTL'. ")
							.append( "The exception message was: ")
							.append(e.getMessage())
							.append(" .")
							.append("We will assume the user does not want to use ")
							.append("such default value (it's an intentional choice). ")
							.toString());
						
					
				} finally {
					/**
					 * If the value could not be read, -1 is stored, meaning
					 * no such default value is used.
					 * */
					this.defaultPerQueueMessageTTL = tmpDefaultPerQueueMessageTTL;
				}
				
				// Same rules as above: an absent or unparsable value leaves -1.
				try {
					
					auxDefaultQueueTTL = properties.getProperty("defaultQueueTTL");
					tmpDefaultQueueTTL = Long.valueOf(auxDefaultQueueTTL);
					
					
				} catch (Exception e) {
						
					logger.warn(new StringBuilder()
							.append(logHeader)
							.append(method)
							.append(":there's been a ")
							.append(e.getClass().getSimpleName())
							.append(" when we tried to read or format as a long primitive ")
							.append("the property 'defaultQueueTTL'. ")
							.append( "The exception message was: ")
							.append(e.getMessage())
							.append(" .")
							.append("We will assume the user does not want to use ")
							.append("such default value (it's an intentional choice). ")
							.toString());
						
					
				} finally {
					/**
					 * If the value could not be read, -1 is stored, meaning
					 * no such default value is used.
					 * */
					this.defaultQueueTTL = tmpDefaultQueueTTL;
				}
				
				// Trace only. A logged -1 means the property was not taken from the file.
				logger.trace(new StringBuilder()
						.append(logHeader)
						.append(method)
						.append(":the final value of the property 'defaultPerMessageTTL' is: ")
						.append(this.defaultPerMessageTTL)
						.toString());
				
				logger.trace(new StringBuilder()
						.append(logHeader)
						.append(method)
						.append(":the final value of the property 'defaultPerQueueMessageTTL' is: ")
						.append(this.defaultPerQueueMessageTTL)
						.toString());
				
				logger.trace(new StringBuilder()
						.append(logHeader)
						.append(method)
						.append(":the final value of the property 'defaultQueueTTL' is: ")
						.append(this.defaultQueueTTL)
						.toString());

		} catch (IOException e) {
			// Only the three connection-thread values are reset here. The favorite boxes stay
			// null. The getters parse these strings back, so each default must stay a valid number
			// of its target type.
			logger.error(new StringBuilder()
					.append(logHeader)
						.append(method)
						.append(":there's been a IOException when we were trying to load the general properties file "
								+ "and to read its properties: ")
						.append(e.getMessage())
						.append(" .")
						.append("We'll resort to all the default values.")
						.toString());
				/**
				 * The file could not be loaded, so the connection thread
				 * properties get their default values instead of staying null.
				 * */
				this.connectionThreadsInitialDelay = 
						String.valueOf(this.defaultConnectionThreadsInitialDelay);
				
				this.connectionThreadsExecutionLapse = 
						String.valueOf(this.defaultConnectionThreadsExecutionLapse);			
				
				this.connectionThreadsPoolSize = 
						String.valueOf(this.defaultConnectionThreadsPoolSize);
				
		}
	}

	/**
	 * Base getter for the initial delay for the threads in charge of creating and check connections
	 * to brokers.
	 * @return {@code long} - delay in milliseconds
	 */
	long getConnectionThreadsInitialDelay() {
		
		// The value is null when the key is absent and empty when the file has
		// "connectionThreadsInitialDelay=" with no value. Both cases give the default of 47000.
		if (this.connectionThreadsInitialDelay == null || 
				this.connectionThreadsInitialDelay.isEmpty()) {
			
			return this.defaultConnectionThreadsInitialDelay;
			
		}
		
		/**
		 * Transform the value into a target type. If impossible, just return
		 * the default value.
		 * */
		try {
			// Only a plain decimal long is accepted. "60000" gives 60000 ms, i.e. 60 s. "60s",
			// "6e4" or anything beyond Long.MAX_VALUE throws NumberFormatException. Zero and
			// negative values are returned as they are.
			return new Long(this.connectionThreadsInitialDelay).longValue();
		} catch (NumberFormatException e) {

			logger.warn(new StringBuilder()
					.append(logHeader)
					.append("getConnectionThreadsInitialDelay: there was a NumberFormatException ")
					.append("when we tried to transform the String ")
					.append("obtained from the properties file into a long. ")
					.append("The property 'connectionThreadsInitialDelay' is neither null nor empty in the file (")
					.append(this.connectionThreadsInitialDelay)
					.append("), ")
					.append("but it is not convertible to a long type. ")
					.append("*We'll return the default internal value* (")
					.append(this.defaultConnectionThreadsInitialDelay)
					.append("). ")
					.append("The exception message is: ")
					.append(e.getMessage())
					.toString());

			return this.defaultConnectionThreadsInitialDelay;
		}
		
	}
	
	/**
	 * Base getter for the execution lapse for the threads in charge of creating and check connections
	 * to brokers.
	 * @return {@code long} - lapse in milliseconds
	 */
	long getConnectionThreadsExecutionLapse() {
	
		// Same null and empty handling as the initial delay. Both give the default of 47000.
		if (this.connectionThreadsExecutionLapse== null || 
				this.connectionThreadsExecutionLapse.isEmpty()) {
			
			return this.defaultConnectionThreadsExecutionLapse;
			
		}
		
		/**
		 * Transform the value into a target type. If impossible, just return
		 * the default value.
		 * */
		try {
			// Same parsing rules as the initial delay: decimal long only, with no range check on
			// the result.
			return new Long(this.connectionThreadsExecutionLapse).longValue();
		} catch (NumberFormatException e) {

			logger.warn(new StringBuilder()
					.append(logHeader)
					.append("getConnectionThreadsExecutionLapse: there was a NumberFormatException ")
					.append("when we tried to transform the String ")
					.append("obtained from the properties file into a long. ")
					.append("The property 'connectionThreadsExecutionLapse' is neither null nor empty in the file (")
					.append(this.connectionThreadsExecutionLapse)
					.append("), ")
					.append("but it is not convertible to a long type. ")
					.append("*We'll return the default internal value* (")
					.append(this.defaultConnectionThreadsExecutionLapse)
					.append("). ")
					.append("The exception message is: ")
					.append(e.getMessage())
					.toString());

			return this.defaultConnectionThreadsExecutionLapse;
		}
		
	}
	
	/**
	 * Base getter for the pool size to be applied to the threads in charge of creating and check connections
	 * to brokers.
	 * @return {@code int} - the pool size
	 */
	int getConnectionThreadsPoolSize() {
		
		// Same null and empty handling as the other getters. Both give the default of 10.
		if (this.connectionThreadsPoolSize== null || 
				this.connectionThreadsPoolSize.isEmpty()) {
			
			return this.defaultConnectionThreadsPoolSize;
			
		}
		
		/**
		 * Transform the value into a target type. If impossible, just return
		 * the default value.
		 * */
		try {
			// The value must fit an int. "3000000000" overflows, throws NumberFormatException and
			// falls back to 10. Zero and negative values are returned unchanged.
			return new Integer(this.connectionThreadsPoolSize).intValue();
		} catch (NumberFormatException e) {

			logger.warn(new StringBuilder()
					.append(logHeader)
					.append("getConnectionThreadsPoolSize: there was a NumberFormatException ")
					.append("when we tried to transform the String ")
					.append("obtained from the properties file into a long. ")
					.append("The property 'connectionThreadsPoolSize' is neither null nor empty in the file (")
					.append(this.connectionThreadsPoolSize)
					.append("), ")
					.append("but it is not convertible to a int type. ")
					.append("*We'll return the default internal value* (")
					.append(this.defaultConnectionThreadsPoolSize)
					.append("). ")
					.append("The exception message is: ")
					.append(e.getMessage())
					.toString());

			return this.defaultConnectionThreadsPoolSize;
		}
		
	}
	
	/**
	 * Returns null if the key was absent or the file could not be loaded.
	 */
	String getFavoritePublishBox() {
		
		return this.favoritePublishBox;
	}
	
	/**
	 * Returns null if the key was absent or the file could not be loaded.
	 */
	String getFavoriteConsumeBox() {
	
		return this.favoriteConsumeBox;
	}
	
	/**
	 * <p>Getter for property {@code defaultPerMessageTTL}.</p>
	 * @return {@code long} - the configured value, or -1 if it was missing or invalid
	 */
	long getDefaultPerMessageTTL() {
		return defaultPerMessageTTL;
	}

	/**
	 * <p>Getter for property {@code defaultPerQueueMessageTTL}.</p>
	 * @return {@code long} - the configured value, or -1 if it was missing or invalid
	 */
	long getDefaultPerQueueMessageTTL() {
		return defaultPerQueueMessageTTL;
	}

	/**
	 * <p>Getter for property {@code defaultQueueTTL}.</p>
	 * @return {@code long} - the configured value, or -1 if it was missing or invalid
	 */
	long getDefaultQueueTTL() {
		return defaultQueueTTL;
	}

	
	
}
