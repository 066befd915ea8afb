package org.braretro.kernel;

import org.apache.log4j.Logger;
import org.braretro.threading.CTrackerAccessor;
import org.braretro.threading.RManagerAccessor;

/** 
 * <p>MESSAGING MANAGEMENT LIBRARY: KernelPackageRegister.</p>
 * <p>Singleton class {@link org.braretro.kernel.KernelPackageRegister KernelPackageRegister}
 * that registers the accessor implementations of the package "Kernel".</p>
 *  
 * @see org.braretro.kernel.SingletonInitializer
 * <code>org.braretro.kernel.SingletonInitializer</code> 
 */


public final class KernelPackageRegister {
	

	/**
	* <p>A <code>String</code> constant holding the
	* class name.</p>
	*/
	private static String className = KernelPackageRegister.class.getSimpleName();
	/**
	 * <p>The Log4j logger.</p>
	 */
	private static Logger logger = Logger.getLogger(KernelPackageRegister.class);
	/** 
	 * <p>The log header.</p>
	 */
	private static String logHeader = new StringBuilder("MESSAGING MANAGEMENT LIBRARY: ")
		.append(className)
		.append("#: ")
		.toString();
	
	
	/**
	 * <p>This is a private constructor that creates the instances of the implementations of the
	 * accessors in the package "Kernel" and sets them as their defaults.</p>
	 */
	private KernelPackageRegister() {
	
		/*
		 * Registering the implementation of <code>CTrackerAccessor</code>.
		 */
		CTrackerAccessor.setDefault(new CTrackerAccessorImpl());
		/*
		 * Registering the implementation of <code>RManagerAccessor</code>.
		 */
		RManagerAccessor.setDefault(new RManagerAccessorImpl());
	}


	/**
	 * <p>The class that is in charge of making a singleton <code>org.braretro.kernel.KernelPackageRegister</code> thread-safe.</p>
	 */
	private static class KernelPackageRegisterHolder {
	
		/**
		 * <p>The <code>public static final</code> instance of <code>KernelPackageRegister</code>.</p>
		 */
		 public static final KernelPackageRegister UNIQUE_INSTANCE = new KernelPackageRegister();
	}
	
	
	/**
	 * <p>This is the main method to get the singleton <code>KernelPackageRegister</code>. The first call
	 * makes the register.</p>
	 * @return the singleton <code>org.braretro.kernel.KernelPackageRegister</code>
	 */
	public static KernelPackageRegister registerPackageAccessorsImpls() {
		
		// The holder class is initialised by the JVM on the first call only, and thread-safely.
		// The constructor, and so each setDefault call in it, therefore runs at most once however
		// often this method is called.
		return KernelPackageRegisterHolder.UNIQUE_INSTANCE;
	}

	
}
