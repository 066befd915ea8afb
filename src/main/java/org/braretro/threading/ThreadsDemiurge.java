/*
 * Keeps two ScheduledThreadPoolExecutors, one running a RunnablePublishConnectionsWatcher and one
 * a RunnableConsumeConnectionsWatcher, each scheduled at a fixed rate with pool size, delay and
 * lapse read from the properties cache. The constructor stores the cache, resources manager and
 * connections tracker, which every watcher then shares, and calls generalReStart. A restart first
 * shuts down the executor it replaces, interrupting its task and waiting for it to end, then
 * builds and schedules a new one. Failures travel as CriticalObjectException, rewrapped by each
 * caller with its own method name; the constructor only logs them, so construction still completes
 * when a restart throws one.
 */
package org.braretro.threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.braretro.exceptions.CriticalObjectException;
import org.braretro.kernel.ConnectionsTracker;
import org.braretro.kernel.ResourcesManager;
import org.braretro.properties.PropertiesCache;

/**
 * This class is responsible of creating and managing the threads that watch the publish and consume connections.
 *  
 */
public final class ThreadsDemiurge {

	/* Logger */
	private static Logger logger = Logger.getLogger(ThreadsDemiurge.class);
	
	/* To specify the log entries */
	private static String className = ThreadsDemiurge.class.getSimpleName();
	/**
	 * Log prefix, e.g. " MESSAGING MANAGEMENT LIBRARY: ThreadsDemiurge#", followed by the method
	 * name in each entry.
	 */
	private static String logHeader = new StringBuilder(" MESSAGING MANAGEMENT LIBRARY: ").append(className).append("#").toString();

	/* Auxiliary objects handled by the threads */
	private PropertiesCache propertiesCache = null;
	/**
	 * The same references are handed to each watcher a restart creates, so the watchers and this
	 * class act on one cache, manager and tracker.
	 */
	private ResourcesManager resourcesManager = null;
	private ConnectionsTracker connsTracker = null;
		
	// CLASS FIELDS
	/** 
	 * ThreadPoolExecutor for the publication threads.
	 */
	private ScheduledThreadPoolExecutor publishConnectionsThreadExecutor = null;
	/** 
	 * ThreadPoolExecutor for the consumption threads.
	 */
	private ScheduledThreadPoolExecutor consumeConnectionsThreadExecutor = null;
	
	
	// ******************************************************************************
	// ********************************                      ********************************
	// ******************************** PRIVATE CLASS METHODS ********************************
	// ********************************                      ********************************
	// ******************************************************************************
	
	// =======================================================================================
	// ================================= METHODS TO MANAGE THREADS ===========================
	// =======================================================================================

	    // ---------------------------------------------------------------------------------------
	    // ----- SHUTDOWNS -----------------------------------------------------------------------
	    // ---------------------------------------------------------------------------------------

			private void publishConnectionsThreadShutdown() throws CriticalObjectException {
				
				// Used only to name this method in the exception built below.
				final String method = "publishConnectionsThreadShutdown";
				
				// A null executor means none has been started or it was already cleared, so the
				// call does nothing; an executor already shut down or terminated is also left
				// alone.
				if (publishConnectionsThreadExecutor!=null && !publishConnectionsThreadExecutor.isShutdown() && !publishConnectionsThreadExecutor.isTerminated()) {
				
					/* To ask for shutdown */
					publishConnectionsThreadExecutor.shutdownNow();		
					
					/* To wait until all the tasks have terminated */
					while (!publishConnectionsThreadExecutor.isTerminated()) {
						
						try {
							// shutdownNow interrupts the running watcher and drops its future
							// runs; the loop then waits in 100 ms slices for as long as a task is
							// still executing.
							publishConnectionsThreadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							// If the calling thread is interrupted while waiting, the wait is
							// abandoned and the field keeps the stopping executor.
							throw COExceptionAccessor2.getDefault().CriticalObjectExceptionFacade(new StringBuilder("There was an InterruptedException when we tried to make the publishConnectionsThreadExecutor to wait for the"
									+ "termination of all the active tasks after we ordered a shutdownNow(). The exception message was: ").append(e.getMessage()).toString(), className, method);
						}
					}
					// Clearing the field makes a later shutdown call a no-op and frees the slot
					// for the restart that follows.
					publishConnectionsThreadExecutor = null;
				}
			}
			
			/**
			 * Mirrors the publish shutdown for the consume executor: it does nothing when the
			 * executor is null or already shut down; otherwise it interrupts, waits in 100 ms
			 * slices, then clears the field.
			 */
			private void consumeConnectionsThreadShutdown() throws CriticalObjectException {

				final String method = "consumeConnectionsThreadShutdown";
				
				if (consumeConnectionsThreadExecutor!=null && !consumeConnectionsThreadExecutor.isShutdown() && !consumeConnectionsThreadExecutor.isTerminated()) {
				
					/* To ask for shutdown */
					consumeConnectionsThreadExecutor.shutdownNow();
					
					/* To wait until all the tasks have terminated */
					while (!consumeConnectionsThreadExecutor.isTerminated()) {
						
						try {
							consumeConnectionsThreadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							throw COExceptionAccessor2.getDefault().CriticalObjectExceptionFacade(new StringBuilder("There was an InterruptedException when we tried to make the consumeConnectionsThreadExecutor to wait for the"
									+ "termination of all the active tasks after we ordered a shutdownNow(). The exception message was: ").append(e.getMessage()).toString(), className, method);
						}
					}
					consumeConnectionsThreadExecutor = null;
				}
			}

		// ---------------------------------------------------------------------------------------
		// ----- RESTARTS ------------------------------------------------------------------------
		// ---------------------------------------------------------------------------------------
		
			private void publishConnectionsThreadReStart() throws CriticalObjectException {
				
				final String method = "publishConnectionsThreadReStart";
				
				// We shutdown it first
				try {
					// Stopping the old executor first keeps it from running its watcher alongside
					// the new one after its reference is overwritten.
					publishConnectionsThreadShutdown();
				} catch (CriticalObjectException e) {
					// Rewrapped with this method's name; no new executor is created in that case.
					throw COExceptionAccessor2.getDefault().CriticalObjectExceptionFacade(e.getMessage(), className, method);
				}
				
				// To check periodically that the connections are available
				publishConnectionsThreadExecutor = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(propertiesCache.getConnectionThreadsPoolSize());
				// Initial delay and lapse are milliseconds, e.g. 5000 and 30000 give a first check
				// 5 s after scheduling and then one every 30 s. A run longer than the lapse delays
				// the next one rather than overlapping it.
				publishConnectionsThreadExecutor.scheduleAtFixedRate(new RunnablePublishConnectionsWatcher(propertiesCache, connsTracker, resourcesManager), 
						propertiesCache.getConnectionThreadsInitialDelay(), 
						propertiesCache.getConnectionThreadsExecutionLapse(), 
						TimeUnit.MILLISECONDS);
				// These policies make shutdownNow discard the periodic task and any pending
				// delayed run, and drop cancelled tasks from the queue; they are read at shutdown,
				// so setting them after scheduling still applies.
				publishConnectionsThreadExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
				publishConnectionsThreadExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
				publishConnectionsThreadExecutor.setRemoveOnCancelPolicy(true);
				// Creates every core thread now instead of when the first task comes due, even
				// though one periodic task keeps at most one busy.
				publishConnectionsThreadExecutor.prestartAllCoreThreads();
				logger.info(new StringBuilder(logHeader).append(method).append(": ").append("[INSTANCE ID #").append(propertiesCache.getInstanceId()).append("] the thread to periodically check and manage the AMQP publish connections has been scheduled.").toString());
			}

			/**
			 * Same sequence as the publish restart, for the consume executor and a
			 * RunnableConsumeConnectionsWatcher with the same cache settings.
			 */
			private void consumeConnectionsThreadReStart() throws CriticalObjectException {

				final String method = "consumeConnectionsThreadReStart";
				
				// We shutdown it first
				try {
					consumeConnectionsThreadShutdown();
				} catch (CriticalObjectException e) {
					throw COExceptionAccessor2.getDefault().CriticalObjectExceptionFacade(e.getMessage(), className, method);
				}
				
				// To check periodically that the connections are available
				consumeConnectionsThreadExecutor = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(propertiesCache.getConnectionThreadsPoolSize());
				consumeConnectionsThreadExecutor.scheduleAtFixedRate(new RunnableConsumeConnectionsWatcher(propertiesCache, connsTracker, resourcesManager), 
						propertiesCache.getConnectionThreadsInitialDelay(), 
						propertiesCache.getConnectionThreadsExecutionLapse(), 
						TimeUnit.MILLISECONDS);
				consumeConnectionsThreadExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
				consumeConnectionsThreadExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
				consumeConnectionsThreadExecutor.setRemoveOnCancelPolicy(true);
				consumeConnectionsThreadExecutor.prestartAllCoreThreads();
				logger.info(new StringBuilder(logHeader).append(method).append(": ").append("[INSTANCE ID #").append(propertiesCache.getInstanceId()).append("] the thread to periodically check and manage the AMQP consume connections has been scheduled.").toString());
			}
			
			
		/**
		 * Stops publish, then consume; if the publish shutdown throws, the consume executor is not
		 * touched.
		 */
		private void generalShutdown() throws CriticalObjectException {
			
			try {
				publishConnectionsThreadShutdown();
				consumeConnectionsThreadShutdown();
			} catch (CriticalObjectException e) {
				throw COExceptionAccessor2.getDefault().CriticalObjectExceptionFacade(e.getMessage(), className, "generalShutdown");
				}
		        
		}
		
		/**
		 * Restarts publish, then consume; a failure in the publish restart leaves the consume
		 * executor as it was.
		 */
		private void generalReStart() throws CriticalObjectException {

			try {
				publishConnectionsThreadReStart();
				consumeConnectionsThreadReStart();
			} catch (CriticalObjectException e) {
				throw COExceptionAccessor2.getDefault().CriticalObjectExceptionFacade(e.getMessage(), className, "generalReStart");
				}
		        
		}
		
	
	
	// ***************************************************************************************
	// ********************************                             ********************************
	// ******************************** PACKAGE CLASS CONSTRUCTOR ********************************
	// ********************************                             ********************************
	// ***************************************************************************************

		// =======================================================================================
		// ================================ INITIALIZATION METHODS ===============================
		// =======================================================================================


		/**
		 * Class constructor.
		 * @param pCache PropertiesCache to access a PropertiesCache object.
		 * @param rManager ResourcesManager to access a ResourcesManager object.
		 * @param cTracker ConnectionsTracker to access a ConnectionsTracker object.
		 */
		protected ThreadsDemiurge(PropertiesCache pCache, ResourcesManager rManager, ConnectionsTracker cTracker) {
			
			/* Logging purposes */
			final String method = "ThreadsDemiurge";

			// Auxiliary objects handled by the threads
			this.propertiesCache = pCache;
			this.resourcesManager = rManager;
			this.connsTracker = cTracker;
			
			// To start the threads
			try {
				// A CriticalObjectException here is logged as fatal and not rethrown, so the
				// caller gets an object whose executors may not be running; other runtime
				// exceptions from the restart are not caught.
				generalReStart();
			} catch (CriticalObjectException e) {
				logger.fatal(new StringBuilder(logHeader).append(method).append(": ").append("there was a CriticalObjectException during the initial start of the threads. ").append("The exception message was: ").append(e.getMessage()).toString());
				logger.fatal(new StringBuilder(logHeader).append(method).append(": ").append("IMPORTANT: it could prevent the driver from working as expected.").toString());
			}
			logger.trace(new StringBuilder(logHeader).append(method).append(": ").append("the periodic threads have been scheduled.").toString());
		}		
		
}
