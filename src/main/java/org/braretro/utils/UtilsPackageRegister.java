/*
 * Registers this package's accessor implementations as the defaults of KeysAccessor and
 * KeysAccessor2. The private constructor does the registration. registerPackageAccessorsImpls
 * triggers it through the holder.
 */
package org.braretro.utils;

import org.apache.log4j.Logger;
import org.braretro.kernel.KeysAccessor2;
import org.braretro.properties.KeysAccessor;

public final class UtilsPackageRegister
{
	
	private static String className=UtilsPackageRegister.class.getSimpleName();
	private static Logger logger=Logger.getLogger(UtilsPackageRegister.class);
	private static String logHeader=new StringBuilder("MESSAGING MANAGEMENT LIBRARY: ").append(className).append("#: ").toString();
	
	
	private UtilsPackageRegister()
	{
		//initialize
		KeysAccessor.setDefault( new KeysAccessorImpl() );
		KeysAccessor2.setDefault( new KeysAccessorImpl2() );
	}
	
	private static class UtilsPackageRegisterHolder
	{
		/**
		 * The JVM initializes this holder on the first call to registerPackageAccessorsImpls and
		 * does so only once.
		 */
		public final static UtilsPackageRegister UNIQUE_INSTANCE=new UtilsPackageRegister();
	}
	
	public static UtilsPackageRegister registerPackageAccessorsImpls()
	{
		return UtilsPackageRegisterHolder.UNIQUE_INSTANCE;
	}

}
