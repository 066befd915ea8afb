package org.braretro.kernel;

import org.braretro.properties.PropertiesCache;
import org.braretro.threading.ThreadsDemiurge;

/**
 * Holds the single implementation that builds ThreadsDemiurge instances. getDefault throws
 * IllegalStateException until setDefault has been called.
 */
public abstract class TDemiurgeAccessor {
//---------------------------------------------STANDARD---------------------------------------------------------------//
//--------------------------------------------SINGLE-TON-OBJECT-INSTANCE-------------------------------------------//
    //.....{this.DEFAULT} is a "write-once-read-many" kind of object: it is assigned once through {setDefault} and
    //....afterwards only read through {getDefault}.
    private static volatile TDemiurgeAccessor DEFAULT;

    /**
     * DEFAULT is read once into a local, so the null check and the returned value see the same
     * write.
     */
    protected static TDemiurgeAccessor getDefault() { //....reading of a volatile value
        TDemiurgeAccessor defaultAccessor = TDemiurgeAccessor.DEFAULT;

        if (defaultAccessor != null)
            return defaultAccessor;
	else
            throw new IllegalStateException("The default TDemiurgeAccessor is null. That shouldn't happen ever.");
    }

    public static void setDefault(TDemiurgeAccessor accessor) {
        // A second call with DEFAULT already set throws. A call with null passes this check and
        // leaves DEFAULT null, so getDefault keeps failing and setDefault can still be called.
        if (TDemiurgeAccessor.DEFAULT != null)
            throw new IllegalStateException(); //....prevents multiple "setDefault" executions, which only are correct at the very beginning

        TDemiurgeAccessor.DEFAULT = accessor;
    }

    //....Standard constructor with no arguments:
    protected TDemiurgeAccessor() {}

    /** @param propertiesCache - the cached version of the properties object for the app
     *  @param resourcesManager - the object that manages all the resources (channels, connections: healthiness, pooling and other related aspects)
     *  @param connectionsTracker - an object that stores connection information for further usages (ex.: openness, Connection objects etc...) */
    protected abstract ThreadsDemiurge ThreadsDemiurge(PropertiesCache propertiesCache,
                                                       ResourcesManager resourcesManager,
                                                       ConnectionsTracker connectionsTracker
                                                      );
}
