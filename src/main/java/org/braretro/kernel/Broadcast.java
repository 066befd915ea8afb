package org.braretro.kernel;

import org.braretro.properties.PropertiesCache;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: Broadcast.</p>
 * <p>This is the class provided by {@link org.braretro.kernel.PubSub PubSub} that encapsulates the
 * broadcast (fanout) model.</p>
 */
public final class Broadcast
{
    private ConnectionsTracker connsTracker = null;
    private ResourcesManager resourcesManager = null;
    private PropertiesCache propertiesCache = null;

    /**
     * It stays null until its accessor first runs; after that the same BrCastNonDurables is
     * returned every time.
     */
    private BrCastNonDurables localNonDurables = null;

    protected Broadcast(ConnectionsTracker cTracker, ResourcesManager rManager, PropertiesCache pCache)
    {
        this.connsTracker = cTracker;
        this.resourcesManager = rManager;
        this.propertiesCache = pCache;
    }

    public BrCastNonDurables NonDurables()
    {
        if (this.localNonDurables != null)
        {
            return this.localNonDurables;
        }

        this.localNonDurables = new BrCastNonDurables(this.connsTracker, this.resourcesManager, this.propertiesCache);

        return this.localNonDurables;
    }
}
