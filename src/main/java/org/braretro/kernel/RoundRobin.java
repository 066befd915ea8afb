package org.braretro.kernel;

import org.braretro.properties.PropertiesCache;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: RoundRobin.</p>
 * <p>This is the class provided by MessageBusDriver that encapsulates the round-robin queues.</p>
 */
public final class RoundRobin
{
    private ConnectionsTracker connsTracker = null;
    private ResourcesManager resourcesManager = null;
    private PropertiesCache propertiesCache = null;

    /**
     * It stays null until its accessor first runs; after that the same WorkBalance is returned
     * every time.
     */
    private WorkBalance localWorkBalance = null;

    protected RoundRobin(ConnectionsTracker cTracker, ResourcesManager rManager, PropertiesCache pCache)
    {
        this.connsTracker = cTracker;
        this.resourcesManager = rManager;
        this.propertiesCache = pCache;
    }

    public WorkBalance WorkBalance()
    {
        if (this.localWorkBalance != null)
        {
            return this.localWorkBalance;
        }

        this.localWorkBalance = new WorkBalance(this.connsTracker, this.resourcesManager, this.propertiesCache);

        return this.localWorkBalance;
    }
}
