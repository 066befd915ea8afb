package org.braretro.kernel;

import org.braretro.properties.PropertiesCache;

/**
 * Hands out one shared RRNonDurables built from the tracker, the manager and the properties cache
 * given at construction.
 */
public final class WorkBalance {

    //......Attributes:
    private RRNonDurables localNonDurables = null;
	
//-------------------------------REFERENCES--SHARED--BETWEEN--METHODS--IN--THIS--CLASS--------------------------------//
    private ConnectionsTracker connsTracker = null;
    private ResourcesManager resourcesManager = null;
    private PropertiesCache propertiesCache = null;

    /**
     * Starts true. setAutoAck changes it, and the next NonDurables() call hands it on to the
     * RRNonDurables.
     */
    private Boolean autoAck = new Boolean(true);

//-----------------------------------------------STANDARD-------------------------------------------------------------//
    /** @param cTracker - an object that stores connection information for further usages (ex.: openness, Connection objects etc...)
     *  @param rManager - the object that manages all the resources (channels, connections: healthiness, pooling and other related aspects)
     *  @param pCache - the cached version of the properties object for the app */
    protected WorkBalance(ConnectionsTracker cTracker, ResourcesManager rManager, PropertiesCache pCache) {
        this.connsTracker = cTracker;
	this.resourcesManager = rManager;
	this.propertiesCache = pCache;
    }


//------------------------------------------INSTANCE-METHODS----------------------------------------------------------//	
    /** @param autoAck - false to acknowledge each message with RRNonDurables.ackMessageProcessing; pushes started after
     *  the next NonDurables() call use it */
    public void setAutoAck(Boolean autoAck) {
        this.autoAck = autoAck;
    }

    /** @return the lazily created {RRNonDurables} instance, with its autoAck refreshed on reuse */
    public  RRNonDurables NonDurables() {
        // On reuse, autoAck is reset from this field. Any value set directly on the instance
        // through setAutoAck is overwritten by the next NonDurables() call.
        if (this.localNonDurables != null) {
            this.localNonDurables.setAutoAck(this.autoAck);
	    return this.localNonDurables;
	}

        this.localNonDurables = new RRNonDurables(this.connsTracker,
                                                  this.resourcesManager,
                                                  this.propertiesCache,
                                                  this.autoAck,
                                                  false);
        return this.localNonDurables;
    }
}
