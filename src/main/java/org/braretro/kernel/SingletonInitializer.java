package org.braretro.kernel;

import org.apache.log4j.Logger;
import org.braretro.exceptions.ExceptionsPackageRegister;
import org.braretro.properties.PropertiesPackageRegister;
import org.braretro.threading.ThreadingPackageRegister;
import org.braretro.utils.UtilsPackageRegister;

/*package*/ final class SingletonInitializer {
//---------------------------------------------STANDARD---------------------------------------------------------------//
    //....it is instantiated in an implicit, lazy and thread-safe way. The initialization of the static nested
    //....class {@SingletonInitializer.SingletonInitializerHolder} is deferred until the first access to {@code SingletonInitializer.SingletonInitializerHolder.UNIQUE_INSTANCE}, 
    //....and the JVM guarantees that the class initialization is synchronized and done once.

    private static String className = SingletonInitializer.class.getSimpleName();

    private static Logger logger = Logger.getLogger(SingletonInitializer.class);  //....log4j.
    private static String logHeader = new StringBuilder("MESSAGING MANAGEMENT LIBRARY: ")
                                                        .append(className)
                                                        .append("#: ")
                                                        .toString();

    //....Private constructor:
    private SingletonInitializer () {
        //.....................................LOADING--ALL--THE--ACCESSORS' IMPLS (if any): 
        PropertiesPackageRegister.registerPackageAccessorsImpls();
        ExceptionsPackageRegister.registerPackageAccessorsImpls();
        KernelPackageRegister.registerPackageAccessorsImpls();
        ThreadingPackageRegister.registerPackageAccessorsImpls();
        UtilsPackageRegister.registerPackageAccessorsImpls();

        logger.trace(new StringBuilder(logHeader)
                             .append("SingletonInitializer: the accessors' implementations should have been loaded.")
                             .toString());
        //.....................................
    }

    /*package*/ static SingletonInitializer initAll() { //...."/*package*/": there is no need of more visibility.
        return SingletonInitializerHolder.UNIQUE_INSTANCE; //....that access triggers the initialization of the holder class
                                                           //    as described some lines before this declaration.
    }

    /**
     * The constructor runs once, the first time initAll reads UNIQUE_INSTANCE. If any register
     * call throws, the first access fails with ExceptionInInitializerError and every later initAll
     * fails with NoClassDefFoundError. The registrations are never retried.
     */
    private static class SingletonInitializerHolder {
        public static final SingletonInitializer UNIQUE_INSTANCE = new SingletonInitializer();
    }
}
