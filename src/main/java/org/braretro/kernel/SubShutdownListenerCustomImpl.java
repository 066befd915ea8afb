/*
 * Handles shutdown notifications from RabbitMQ for consume connections and channels, and chooses
 * how each one is handled. A hard error, or a channel error whose connection is already closed, is
 * passed to the ResourcesManager's connection-shutdown routine, labelled "connection" or
 * "channel". A channel error on a still-open connection aborts the channel and logs the cause if
 * the application did not ask for the shutdown. If the application did ask, it only writes a trace
 * line. Failures from the connection-shutdown routine are logged as fatal instead of thrown,
 * because shutdownCompleted declares no checked exceptions.
 */
package org.braretro.kernel;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.braretro.exceptions.CriticalObjectException;
import org.braretro.exceptions.MessageBusDriverException;

final class SubShutdownListenerCustomImpl implements ShutdownListener {
//---------------------------------------------LOGGER-----------------------------------------------------------------//  
    private static Logger logger = Logger.getLogger(SubShutdownListenerCustomImpl.class);  //....log4j.
    private static String className = SubShutdownListenerCustomImpl.class.getSimpleName();
    /**
     * Starts with a space and ends in "#" with no space, so the method name follows directly, for
     * example " MESSAGING MANAGEMENT LIBRARY: SubShutdownListenerCustomImpl#shutdownCompleted".
     */
    private static String logHeader = new StringBuilder(" MESSAGING MANAGEMENT LIBRARY: ")
                                                         .append(className)
                                                         .append("#")
                                                         .toString();

//------------------------------------------REFERENCES--SHARED--BETWEEN--METHODS--IN--THIS--CLASS---------------------//
    private ResourcesManager resourcesManager = null;

//-----------------------------------------------STANDARD-------------------------------------------------------------//
    SubShutdownListenerCustomImpl(ResourcesManager resourcesMgr) {
        // The only shared state. Every recovery action is delegated to this manager.
        this.resourcesManager = resourcesMgr;
    }

//------------------------------------------INSTANCE-METHODS----------------------------------------------------------//
    @Override
    public void shutdownCompleted(ShutdownSignalException cause) {
        String method = "shutdownCompleted";
	// In the RabbitMQ client, a hard error is a connection-level shutdown. A soft error affects a
	// single channel.
	if (cause.isHardError()) { //....the culprit is the connection object in its entirety.
            try {
                // The "connection" label tells the manager that the connection itself failed.
                this.resourcesManager.manageConsumeConnectionShutdown("connection", cause);

            } catch (CriticalObjectException | MessageBusDriverException e) {
                // Logged instead of rethrown, so a failed recovery leaves only this fatal log line
                // as evidence.
                logger.fatal(new StringBuilder(logHeader)
                                     .append(method).append(": ERROR: there was a ")
                                     .append(e.getClass().getSimpleName())
                                     .append(" when we tried to manage ")
                                     .append("the shutdown of some consume connection (it could be the current effective one). ")
                                     .append("To not be able to manage these shutdowns is GRAVE. Please,")
                                     .append("check it out. NOTE: the CONNECTION was the element that failed.")
                                     .toString());
            }
        } else { //....the culprit is a channel.
            // For a channel-level shutdown, the client sets the channel as the reference of the
            // signal, so the cast holds in this branch.
            Channel channel = (Channel) cause.getReference();
            if (!channel.getConnection().isOpen()) { //....then, the shutdown of the channel is a consequence of the shutdown of the connection
                                                     //    in which it was contained, so it is managed as a connection shutdown.
                try {
                    // Uses the same routine as a hard error, but with the "channel" label to show
                    // how the shutdown was detected.
                    this.resourcesManager.manageConsumeConnectionShutdown("channel", cause);

                } catch (CriticalObjectException | MessageBusDriverException e) {
                    logger.fatal(new StringBuilder(logHeader)
                                         .append(method).append(": ERROR: there was a ")
                                         .append(e.getClass().getSimpleName())
                                         .append(" when we tried to manage ")
                                         .append("the shutdown of some consume connection (it could be the current effective one). ")
                                         .append("To not be able to manage these shutdowns is GRAVE. Please,")
                                         .append("check it out. NOTE: the CHANNEL was the element that failed.")
                                         .toString());
                }

            } else {
                // Combines the channel number with the object identity hash, for example channel 3
                // with hash 1234567 gives "3-1234567". This tells apart channels that reuse a
                // number across connections.
                String channelId = new StringBuilder(String.valueOf(channel.getChannelNumber()))
                                                              .append("-")
                                                              .append(System.identityHashCode(channel))
                                                              .toString();

                if (!cause.isInitiatedByApplication()) { //....not initiated by the application, so it is a true exception
                    try {
                        // If abort throws, only a warning is written and the method continues to
                        // log the shutdown cause.
                        channel.abort();

                    } catch (IOException e) {
                        logger.warn(
                                    new StringBuilder(logHeader)
                                                       .append(method).append(": there was a IOException when we tried to abort() the channel. ")
                                                       .append("The exception message was: ")
                                                       .append(e.getMessage())
                                                       .toString()
                                                   );
                    }

                    // Runs only for shutdowns the application did not start. Closes the
                    // application requested are traced, not logged as causes.
                    this.resourcesManager.logShutdownCause(cause);

                } else
                    logger.trace(new StringBuilder(logHeader)
                                         .append(method)
                                         .append(": the channel '")
                                         .append(channelId)
                                         .append("' has been closed, as ordered.")
                                         .toString()
                                );
            }
        }		
    }
}
