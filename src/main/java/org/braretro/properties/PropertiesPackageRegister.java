package org.braretro.properties;

import org.apache.log4j.Logger;
import org.braretro.kernel.PCacheAccessor;
import org.braretro.threading.PCacheAccessor2;

/**
 * Registers the accessor implementations of this package.<br> 
 * <br> The registration is done once, when the unique instance is created; client code just has to call <code>PropertiesPackageRegister.registerPackageAccessorsImpls()</code>.<br> 
 * 
 * @see org.braretro.kernel.PCacheAccessor
 * @see org.braretro.threading.PCacheAccessor2
 * @see org.braretro.properties.PropertiesCache
 * */
public final class PropertiesPackageRegister {
	/** We store the class name to use it in the log messages. */
	private static String className = PropertiesPackageRegister.class.getSimpleName();
	
	/** A log4j instance for logging purposes. */
	private static Logger logger = Logger.getLogger(PropertiesPackageRegister.class);
	
	/** 
     * We store the generic log header to use it in the log messages. 
     * */
    private static String logHeader = "MESSAGING MANAGEMENT LIBRARY: "+className+"#: ";
    
    
	/**
	 * Runs exactly once, during holder initialization, so both accessor defaults are set before
	 * the instance is returned.
	 */
	private PropertiesPackageRegister() {
		/**
		 * Registers the implementations of the accessors of this package.
		 */
		PCacheAccessor.setDefault(new PCacheAccessorImpl()); 
		PCacheAccessor2.setDefault(new PCacheAccessor2Impl());

    	
	}
	
	/**
	 * The holder class is initialized only on the first call to registerPackageAccessorsImpls, and
	 * the JVM runs that initialization once even under concurrent calls.
	 */
	private static class PropertiesPackageRegisterHolder {
		public static final PropertiesPackageRegister UNIQUE_INSTANCE =
            new PropertiesPackageRegister();   				
	}
	
	
	/**
	 * Every call returns the same instance; only the first one performs the registration.
	 */
	public static PropertiesPackageRegister registerPackageAccessorsImpls() {
		return PropertiesPackageRegisterHolder.UNIQUE_INSTANCE;
	}
}
