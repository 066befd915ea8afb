/*
 * Hands out one Router per routing mode, each created on first request with the mode string keys
 * or topics and cached for later calls. Both routers share the connection tracker, resources
 * manager and properties cache given to the constructor.
 */
package org.braretro.kernel;

import org.apache.log4j.Logger;
import org.braretro.properties.PropertiesCache;

/**
 * <p>
 * SYNOPSIS:
 * </p>
 * 
 * This is a global-library scope class. It shall be called from the facade in
 * order to get messaging queue 'Routing' queues working abilities.<br>
 */
public final class Routing
{
    private static String className = Routing.class.getSimpleName();
    private static Logger logger = Logger.getLogger(Routing.class);
    private static String logHeader = new StringBuilder("MESSAGING MANAGEMENT LIBRARY: "+Routing.className+"#: ").toString();

    private ConnectionsTracker connsTracker = null;
    private ResourcesManager resourcesManager = null;
    private PropertiesCache propertiesCache = null;

    /**
     * Each stays null until its accessor is first called.
     */
    private Router localRouterByKeys = null;
    private Router localRouterByTopics = null;
    
    protected Routing(ConnectionsTracker cTracker, ResourcesManager rManager, PropertiesCache pCache)
    {
        this.connsTracker = cTracker;
        this.resourcesManager = rManager;
        this.propertiesCache = pCache;
    }

    /**
     * The first call creates the keys-mode Router, and every later call returns that same
     * instance.
     */
    public Router ByKeys()
    {
        if (this.localRouterByKeys != null)
        {
            return this.localRouterByKeys;
        }

        this.localRouterByKeys = new Router(this.connsTracker, this.resourcesManager, this.propertiesCache, "keys");
        
        return this.localRouterByKeys;
    }
    
    /**
     * Works like ByKeys, but for a topics-mode Router held in its own field.
     */
    public Router ByTopics()
    {
        if (this.localRouterByTopics != null)
        {
            return this.localRouterByTopics;
        }

        this.localRouterByTopics = new Router(this.connsTracker, this.resourcesManager, this.propertiesCache, "topics");
       
        return this.localRouterByTopics;
    }
}
