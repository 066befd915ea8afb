package org.braretro.kernel;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: PubShutdownListenerCustomImpl.</p>
 * <p>Custom non-public implementation of <code>com.rabbitmq.client.ShutdownListener</code>. This class describes how
 * our library's components react to the shutdowns of the connections and channels used in publishing.</p>
 * 
 * @see com.rabbitmq.client.ShutdownListener
 */


final class PubShutdownListenerCustomImpl implements ShutdownListener {
	
	
	/**
	 * <p>The Log4j logger.</p>
	 */
	private static Logger logger = Logger.getLogger(PubShutdownListenerCustomImpl.class);
	/**
	 * <p>The class name.</p>
	 */
	private static String className = PubShutdownListenerCustomImpl.class.getSimpleName();
	/** 
	 * <p>The log header.</p>
	 */
	private static String logHeader = new StringBuilder(" MESSAGING MANAGEMENT LIBRARY: ")
		.append(className)
		.append("#")
		.toString();
	/**
	 * <p>A <code>ResourcesManager</code> instance used to manage the connection shutdowns and to log
	 * the shutdown causes.</p>
	 * @see #shutdownCompleted(ShutdownSignalException)  shutdownCompleted(ShutdownSignalException)
	 */
	private ResourcesManager resourcesManager = null;
	
	
	/**
	 * <p>Default constructor for the PubShutdownListenerCustomImpl class.</p>
	 * @param resourcesMgr a {@link org.braretro.kernel.ResourcesManager ResourcesManager} object used to manage
	 * the shutdowns and log their causes.
	 */
	PubShutdownListenerCustomImpl(ResourcesManager resourcesMgr) {
		
		this.resourcesManager = resourcesMgr;
	}
	
	
	/**
	 * <p>Logic for each type of ShutdownSignalException that can arrive to our listener.</p>
	 * <p>If it is a hard error, the connection was shut down.</p>
	 * <p>If it is a soft error, the channel was shut down and the connection may still be alive.</p>
	 * @param cause the <code>ShutdownSignalException</code> that is sent when a <code>Connection</code>
	 * or a <code>Channel</code> is shut down.
	 * @see ShutdownSignalException#isHardError() ShutdownSignalException.isHardError()
	 * @see ShutdownSignalException#getReference() ShutdownSignalException.getReference()
	 */
	public void shutdownCompleted(ShutdownSignalException cause) {
		
		String method = "shutdownCompleted";
		
		// A hard error is connection-level and goes straight to the manager, labelled
		// "connection".
		if(cause.isHardError()) {
			
			resourcesManager.managePublishConnectionShutdown("connection", cause);
			
		} else {
			/*
			 * A soft error refers to a channel: if its connection is closed as well, the
			 * shutdown is managed as a connection shutdown; otherwise only the channel
			 * was affected.
			 */
			Channel channel = (Channel) cause.getReference();
			
			// For a soft error the reference is the Channel, which the cast above relies on. If
			// its connection is also closed, the shutdown is handled as a connection shutdown
			// labelled "channel".
			if(!channel.getConnection().isOpen()) {
				
				resourcesManager.managePublishConnectionShutdown("channel", cause);
				
			} else {
				/*
				 * A channel shutdown while the parent connection is still open.
				 */
				String channelId = new StringBuilder(String.valueOf(channel.getChannelNumber()))
					.append("-")
					.append(System.identityHashCode(channel))
					.toString();

				// Only shutdowns the application did not start are aborted and have their cause
				// logged. Closes ordered by the library are only traced.
				if(!cause.isInitiatedByApplication()) {			// shutdown happened without our intervention
					
					// An IOException from abort() is only logged, so logShutdownCause below still
					// runs.
					try {
						// aborting the channel for finishing its closure job
						channel.abort();
					} catch (IOException e) {
						
						logger.warn(new StringBuilder(logHeader)
							.append(method)
							.append(": there was a IOException when we tried to abort() the channel. ")
							.append("The exception message was: ")
							.append(e.getMessage())
							.toString());
					}

					resourcesManager.logShutdownCause(cause);
					
				} else {
					
					// channelId joins the channel number and its identity hash, e.g. channel 3
					// with hash 12345 gives "3-12345". Channel numbers alone can repeat across
					// connections.
					logger.trace(new StringBuilder(logHeader)
						.append(method)
						.append(": the channel '")
						.append(channelId)
						.append("' has been closed, as ordered.")
						.toString());
				}
			}
		}
	}

}
