package org.braretro.threading;

import org.apache.log4j.Logger;
import org.braretro.kernel.TDemiurgeAccessor;

public final class ThreadingPackageRegister {
	
	/* To include class name on log entries */
	private static String className = ThreadingPackageRegister.class.getSimpleName();

	/* Logger */
	private static Logger logger = Logger.getLogger(ThreadingPackageRegister.class);
	
	/* Log entry's header */
	private static String logHeader = new StringBuilder("MESSAGING MANAGEMENT LIBRARY: ").append(className).append("#: ").toString();
	


	// ********************************************************************************************
	// ********************************                              ********************************
	// ******************************** CONSTRUCTORS & INITIALIZATION ********************************
	// ********************************                              ********************************
	// ********************************************************************************************

	/**
	 * Holder of the unique instance. Creating it invokes TDemiurgeAccessor.setDefault(), which 
	 * sets an instance of TDemiurgeAccessorImpl as the default accessor.
	 */
	private static class ThreadingPackageRegisterHolder {
		/**
		 * The holder class is initialized on first access, and the JVM runs that initialization
		 * once. So setDefault is called at most once, even when threads race.
		 */
		public static final ThreadingPackageRegister UNIQUE_INSTANCE = new ThreadingPackageRegister();
	}
	private ThreadingPackageRegister() {
		TDemiurgeAccessor.setDefault(new TDemiurgeAccessorImpl());
	}
	
	/**
	 * Every call returns the same instance. Calls after the first do not call setDefault again.
	 */
	public static ThreadingPackageRegister registerPackageAccessorsImpls() {
		return ThreadingPackageRegisterHolder.UNIQUE_INSTANCE;
	}
	
	
}
