/*
 * Walks every publish box that PCacheAccessor2 returns from the properties cache. For each one the
 * connections tracker does not list as an available publish connection, it asks the resources
 * manager to open it again. Its three collaborators are fixed at construction and used only
 * through the package accessors PCacheAccessor2, CTrackerAccessor and RManagerAccessor.
 * ThreadsDemiurge runs one instance at a fixed rate, so a reopen that throws is logged and retried
 * on the next scheduled run.
 */
package org.braretro.threading;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.braretro.kernel.ConnectionsTracker;
import org.braretro.kernel.ResourcesManager;
import org.braretro.pojos.BoxBean;
import org.braretro.properties.PropertiesCache;

final class RunnablePublishConnectionsWatcher implements Runnable {

	/* Logger */
	private static Logger logger = Logger.getLogger(RunnablePublishConnectionsWatcher.class);
	
	/* To specify the log entries */
	private static String className = RunnablePublishConnectionsWatcher.class.getSimpleName();
	/**
	 * Log prefix computed once, e.g. " MESSAGING MANAGEMENT LIBRARY:
	 * RunnablePublishConnectionsWatcher#", followed by the method name in each entry.
	 */
	private static String logHeader = new StringBuilder(" MESSAGING MANAGEMENT LIBRARY: ").append(className).append("#").toString();

	// CLASS FIELDS
	/** 
	 * To access the properties cache.
	 */
	private PropertiesCache propsCache = null;
	/**
	 * To access the connections tracker.
	 */
	private ConnectionsTracker connsTracker = null;
	/**
	 * To access the resources manager.
	 */
	private ResourcesManager resourcesManager = null;
	
	
	// =======================================================================================
	// ================================ INITIALIZATION METHODS ===============================
	// =======================================================================================

	/**
	 * Class constructor.
	 * @param pCache PropertiesCache to access a PropertiesCache object.
	 * @param cTracker ConnectionsTracker to access a ConnectionsTracker object.
	 * @param rManager ResourcesManager to access a ResourcesManager object.
	 */
	protected RunnablePublishConnectionsWatcher(PropertiesCache pCache, ConnectionsTracker cTracker, ResourcesManager rManager) {
		// Stored as given with no null check; run() dereferences propsCache for the instance id,
		// so it has to be non-null.
		this.propsCache = pCache;
		this.connsTracker = cTracker;
		this.resourcesManager = rManager;
	}
	

		
	// *************************************************************************************
	// ********************************                           ********************************
	// ******************************** INTERFACE IMPLEMENTATIONS ********************************
	// ********************************                           ********************************
	// *************************************************************************************
	
	/*********************************************************************
	 * Runnable implementation
	 *****************************/
	@Override
	public void run() {
		
		/* Logging purposes */
		final String method = "run";

		/* To check the connections */
		Set<Map.Entry<String, BoxBean>> boxes = PCacheAccessor2.getDefault().getPublishBoxesSet(propsCache);
		// Holds the current box's tracker key in the form host-port, e.g. host "broker1" with port
		// 5672 becomes "broker1-5672".
		String tmpConnId = null;
		
		// Logging
		logger.trace(new StringBuilder(logHeader).append(method).append(": ").toString());
		logger.trace(new StringBuilder(logHeader).append(method).append(": =======================================================================").toString());	
		logger.trace(new StringBuilder(logHeader).append(method).append(": - ").append("INSTANCE ID #").append(propsCache.getInstanceId()).toString());	
		logger.trace(new StringBuilder(logHeader).append(method).append(": - ").append("PUBLISH CONNECTIONS, CURRENT STATE: ").toString());
		// One pass covers the whole set in its iteration order; each box is checked independently
		// of the others.
		for (Map.Entry<String, BoxBean> entry : boxes) {
			// A null host is rendered as "null" by String.valueOf instead of raising an exception.
			tmpConnId = new StringBuilder(String.valueOf(entry.getValue().getHost())).append("-").append(entry.getValue().getPort()).toString();
			if (CTrackerAccessor.getDefault().isPublishConnectionAvailable(tmpConnId, connsTracker)==false) {
								
				// Logging
				logger.warn(new StringBuilder(logHeader).append(method).append(": => the connection '").append(tmpConnId).append("' is DOWN. ").append("We'll try to reopen it.").toString());
				
				/* We try to open the connection */
				try {
					// Reopening uses the box's map key, while availability was looked up by the
					// host-port id.
					RManagerAccessor.getDefault().openPublishConnection(entry.getKey(), resourcesManager);
				} catch (Exception e) {
					// Any Exception is absorbed here so the remaining boxes are still checked; an
					// exception leaving run() would stop all future fixed-rate runs of this task.
					logger.warn(new StringBuilder(logHeader).append(method).append(": ").append("there has been a ").append(e.getClass().getSimpleName()).append(" while initializing the publish connection to the box '").append(entry.getKey()).append("' : ").append(e.getMessage()).toString());
					continue;
				}
				
			} else {
				
				// Logging
				logger.trace(new StringBuilder(logHeader).append(method).append(": => the connection '").append(tmpConnId).append("' is AVAILABLE.").toString());
			}	
		}
		logger.trace(new StringBuilder(logHeader).append(method).append(": =======================================================================").toString());
	}

}
