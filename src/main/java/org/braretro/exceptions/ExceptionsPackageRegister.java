/*
 * Installs this package's accessor implementations into the default slots of accessor classes in
 * other packages, exactly once. The implementations are named without imports, so they belong to
 * this package, where they can reach the package-private exception constructors. Call
 * registerPackageAccessorsImpls before code that relies on those defaults.
 */
package org.braretro.exceptions;

import org.apache.log4j.Logger;
import org.braretro.kernel.BCExceptionAccessor;
import org.braretro.kernel.COExceptionAccessor;
import org.braretro.kernel.LExceptionAccessor;
import org.braretro.kernel.MBDExceptionAccessor;
import org.braretro.properties.MBDExceptionAccessorB;
import org.braretro.properties.PRExceptionAccessor;
import org.braretro.threading.COExceptionAccessor2;
import org.braretro.utils.NUExceptionAccessor;

/**
 * <p>
 * Registers the accessors.
 * </p>
 */

public final class ExceptionsPackageRegister {
	
	/*
	 * The first call creates the unique instance,
	 * which binds the accessor implementations.
	 */			
	
		
	public static ExceptionsPackageRegister registerPackageAccessorsImpls(){
		// The first call loads the holder class, whose initialization builds the instance and runs
		// the registrations; the JVM performs that initialization once and thread-safely, and
		// later calls return the same instance without registering again.
		return ExceptionsPackageRegisterHolder.UNIQUE_INSTANCE;
	}
		
	/**
	 * Eight setDefault calls, each binding one accessor class to a new implementation object from
	 * this package.
	 */
	private ExceptionsPackageRegister() {
		BCExceptionAccessor.setDefault(new BCExceptionAccessorImpl());
		LExceptionAccessor.setDefault(new LExceptionAccessorImpl());
		MBDExceptionAccessor.setDefault(new MBDExceptionAccessorImpl());
		MBDExceptionAccessorB.setDefault(new MBDExceptionAccessorImplB());
		NUExceptionAccessor.setDefault(new NUExceptionAccessorImpl());
		PRExceptionAccessor.setDefault(new PRExceptionAccessorImpl());
		COExceptionAccessor.setDefault(new COExceptionAccessorImpl());
		COExceptionAccessor2.setDefault(new COExceptionAccessor2Impl());
	}
	
	
	/**
	 * Kept separate so that loading the outer class does not trigger registration; only a call to
	 * registerPackageAccessorsImpls does.
	 */
	private static class ExceptionsPackageRegisterHolder {
	    
		public static final ExceptionsPackageRegister UNIQUE_INSTANCE = 
			new ExceptionsPackageRegister();
		
	} 
	
	/**
	 * Static initializers run in textual order, so this field must stay above logHeader, which
	 * reads it; moved below, logHeader would contain "null".
	 */
	private static String className = ExceptionsPackageRegister.class.
			getSimpleName();
	@SuppressWarnings("unused")
	private static Logger logger = Logger.
			getLogger(ExceptionsPackageRegister.class);
	@SuppressWarnings("unused")
	private static String logHeader = new StringBuilder("MESSAGING MANAGEMENT LIBRARY: ").
			append(className).
			append("#: ").
			toString();	
	
}
