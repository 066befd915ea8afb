/*
 * Sends messages to exchanges and receives them through non durable queues. Each operation builds
 * a fresh PubSubBroadcastAuxiliary from the shared connections tracker, resources manager and
 * properties cache, and hands the work to it. Argument checks in KernelAuxiliary run first, and
 * their MessageBusDriverException is rethrown to the caller. Driver failures during the operation
 * itself are logged and turned into a neutral result, and other exceptions are logged and
 * swallowed so the calling thread keeps going. startPush falls back to a faked continuous push
 * when subscribing fails, reStartPush reports every failure as a MessageBusDriverException, and
 * stopPush cancels a push by its consumer tag.
 */
package org.braretro.kernel;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.errors.Errors;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.pojos.MessageBean;
import org.braretro.properties.PropertiesCache;

/**
 * Broadcast operations (publish, single push and continuous push) over non durable queues.
 */
public final class BrCastNonDurables {

    // TRACE
    private static String className = BrCastNonDurables.class.getSimpleName();
    private static Logger logger = Logger.getLogger(BrCastNonDurables.class);
    /**
     * Prefix put in front of every log line of this class, followed by the method name, so each
     * entry reads like "MESSAGING MANAGEMENT LIBRARY: BrCastNonDurables#: basicSend: ...".
     */
    private static String logHeader = "MESSAGING MANAGEMENT LIBRARY: " + className + "#: ";
    

    /*************************************
    * 
    *   PROPERTIES             
    * 
    //************************************/
    
    
    private ConnectionsTracker connsTracker = null;  

    /**
     * Besides being handed to every PubSubBroadcastAuxiliary, the resources manager is used
     * directly by stopPush to cancel consumers and is passed to the faked push fallback.
     */
    private ResourcesManager resourcesManager = null;    
    
    private PropertiesCache propertiesCache = null;
    
    /**
     * Validation helper for destinations, messages and callback queues, and the source of faked
     * continuous pushes; each instance creates its own.
     */
    private KernelAuxiliary kAux = null;
    
    /*************************************
    * 
    *           CONSTRUCTOR 
    * 
    //************************************/

    protected BrCastNonDurables(ConnectionsTracker cTracker, ResourcesManager rManager, PropertiesCache pCache){
        // The collaborators are stored as given, so every auxiliary created by this instance works
        // against the same tracker, manager and cache.
        this.connsTracker = cTracker;
        this.resourcesManager = rManager;   
        this.propertiesCache = pCache;
        this.kAux = new KernelAuxiliary();
    }
    
    /**
     * Logs at info level the kind of subscription being opened; startPush passes a label, prefixed
     * with "[FAKED!]" when the fallback is used.
     */
    private void logSubscribe(String code) {
        final String method = "logSubscribe";
        
        StringBuilder sb = new StringBuilder();
        sb.append(logHeader).append(method).append(": ATTENTION: WE'RE SUBSCRIBING [BRAND NEW] ... KIND OF SUBSCRIPTION: " + code);
        logger.info(sb.toString());
    }
    

    /*************************************
    * 
    *           BROADCAST METHODS   
    * 
    //************************************/
    
    /**
     * Publishes the message on the given exchange. Errors raised while sending are only logged.
     *  
     * @param exchangeName
     * @param message
     * @throws MessageBusDriverException 
     */
    public void basicSend(String exchangeName, byte[] message) throws MessageBusDriverException {
        final String method = "basicSend";
        
        try {
            // A failed check throws MessageBusDriverException, which skips the inner try and is
            // rethrown by the outer catch, so invalid input still reaches the caller.
            kAux.checkDestination(exchangeName);
            kAux.checkMessage(message);
            try {
                // A driver failure raised here is only logged, so the caller gets no signal that
                // the message was not sent; extendedSend reports it as false.
                PubSubBroadcastAuxiliary aux = new PubSubBroadcastAuxiliary(connsTracker, resourcesManager, propertiesCache);
                aux.BasicSend(exchangeName, message);
            } catch (MessageBusDriverException e) {
                logger.error(logHeader + method + ": There was a MessageBusDriver exception when we tried to perform a basicSend. " + "Please, check it out. "
                        + "This is the info we gathered: ");
                logger.error(logHeader + method + ": ERROR CODE: " + e.CODE);
                logger.error(logHeader + method + ": ERROR SHORT DESCRIPTION: " + e.SHORT_DESCRIPTION);
                logger.error(logHeader + method + ": ERROR LONG DESCRIPTION: " + e.LONG_DESCRIPTION);
                logger.error(logHeader + method + ": ERROR exception message: " + e.getMessage());
            }
        } catch (MessageBusDriverException e) {
            throw e;
        } catch (Exception e) {
            logger.error(logHeader + method + ": There was an unknown exception, not controlled as a MessageBusDriverException. " 
                    + "We must protect the executing thread of the user app, otherwise the user app could have problems. "
                    + "Exception message: " + e.getMessage());
        }
    }

    /**
     * Same flow as basicSend, but returns true once the auxiliary accepts the message and false
     * when sending fails or an unexpected exception occurs; check failures are still thrown.
     */
    public boolean extendedSend(String exchangeName, byte[] message) throws MessageBusDriverException {
        final String method = "extendedSend";
        
        try {
            kAux.checkDestination(exchangeName);
            kAux.checkMessage(message);
            try {
                PubSubBroadcastAuxiliary aux = new PubSubBroadcastAuxiliary(connsTracker, resourcesManager, propertiesCache);
                aux.BasicSend(exchangeName, message);
                return true;
            } catch (MessageBusDriverException e) {
                logger.error(logHeader + method + ": There was a MessageBusDriver exception when we tried to perform a basicSend. " + "Please, check it out. "
                        + "This is the info we gathered: ");
                logger.error(logHeader + method + ": ERROR CODE: " + e.CODE);
                logger.error(logHeader + method + ": ERROR SHORT DESCRIPTION: " + e.SHORT_DESCRIPTION);
                logger.error(logHeader + method + ": ERROR LONG DESCRIPTION: " + e.LONG_DESCRIPTION);
                logger.error(logHeader + method + ": ERROR exception message: " + e.getMessage());
                return false;
            }
        } catch (MessageBusDriverException e) {
            throw e;
        } catch (Exception e) {
            logger.error(logHeader + method + ": There was an unknown exception, not controlled as a MessageBusDriverException. " 
                    + "We must protect the executing thread of the user app, otherwise the user app could have problems. "
                    + "Exception message: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Waits for a single message on a non durable queue bound to the given exchange.
     * 
     * @param exchangeName
     * @param timeout
     * @return the received message, or null if none could be obtained
     * @throws MessageBusDriverException 
     */
    public byte[] singlePush(String exchangeName, Long timeout) throws MessageBusDriverException {
        final String method = "singlePush";
        
        try {
            kAux.checkDestination(exchangeName);
            // The auxiliary is built outside the inner try, so anything it throws while being
            // constructed is handled by the outer catches.
            PubSubBroadcastAuxiliary aux = new PubSubBroadcastAuxiliary(connsTracker, resourcesManager, propertiesCache);
            
            try {
                // Returns whatever the auxiliary returns, which may be null; a driver failure is
                // logged and control falls through to the final return null.
                return aux.NonDurableQueue_SinglePush(exchangeName, timeout);
            } catch (MessageBusDriverException e) {
                logger.error(logHeader + method + ": There was a MessageBusDriver exception when we tried to perform a singlePush. " + "Please, check it out. "
                        + "This is the info we gathered: ");
                logger.error(logHeader + method + ": ERROR CODE: " + e.CODE);
                logger.error(logHeader + method + ": ERROR SHORT DESCRIPTION: " + e.SHORT_DESCRIPTION);
                logger.error(logHeader + method + ": ERROR LONG DESCRIPTION: " + e.LONG_DESCRIPTION);
                logger.error(logHeader + method + ": ERROR exception message: " + e.getMessage());
            }        
        } catch (MessageBusDriverException e) {
            throw e;
        } catch (Exception e) {
            logger.error(logHeader + method + ": There was an unknown exception, not controlled as a MessageBusDriverException. " 
                    + "We must protect the executing thread of the user app, otherwise the user app could have problems. "
                    + "Exception message: " + e.getMessage());
            return null;
        }  

        return null;
    }

    public String startPush(String exchangeName, LinkedBlockingQueue<MessageBean> resultsQueue)
            throws MessageBusDriverException {
        final String method = "startPush";
        
        // Both inner catches set this flag, so an IllegalStateException and a driver failure lead
        // to the same fallback below.
        boolean fakeThePush = false;
        
        try {
            kAux.checkDestination(exchangeName);
            kAux.checkCallbackQueue(resultsQueue);
            
            PubSubBroadcastAuxiliary aux = new PubSubBroadcastAuxiliary(connsTracker, resourcesManager, propertiesCache);

            try {
                // Logged before the attempt, so a failed subscription shows this entry followed by
                // a second one marked as faked.
                logSubscribe("PubSubBroadcast_NonDurableQueue_ContinuousPush");
                return aux.NonDurableQueue_ContinuousPush(exchangeName, resultsQueue);
            } catch (IllegalStateException e) {
                logger.error(logHeader + method + ": There was a IllegalStateException exception when we tried to start a push. " 
                        + "Please, check it out. The exception message was: " + e.getMessage());
                fakeThePush = true;
            } catch (MessageBusDriverException e) {
                logger.error(logHeader + method + ": There was a MessageBusDriver exception when we tried to start a push. " + "Please, check it out. "
                        + "This is the info we gathered: ");
                logger.error(logHeader + method + ": ERROR CODE: " + e.CODE);
                logger.error(logHeader + method + ": ERROR SHORT DESCRIPTION: " + e.SHORT_DESCRIPTION);
                logger.error(logHeader + method + ": ERROR LONG DESCRIPTION: " + e.LONG_DESCRIPTION);
                logger.error(logHeader + method + ": ERROR exception message: " + e.getMessage());
                fakeThePush = true;
            }
            
            if (fakeThePush) {
                logSubscribe("[FAKED!] PubSubBroadcast_NonDurableQueue_ContinuousPush");
                // Fallback: KernelAuxiliary builds a faked continuous push from a null first
                // argument, the exchange, the kind label, the results queue and the resources
                // manager, and its value is returned to the caller like a real subscription
                // result.
                return kAux.fakeContinuousPush(null, exchangeName, "PubSubBroadcast_NonDurableQueue_ContinuousPush", resultsQueue, resourcesManager);
            }
        } catch (MessageBusDriverException e1) {
            throw e1;
        } catch (Exception e) {
            logger.error(logHeader + method + ": There was an unknown exception, not controlled as a MessageBusDriverException. " 
                    + "We must protect the executing thread of the user app, otherwise the user app could have problems. "
                    + "Exception message: " + e.getMessage());
            return null;
        }
        
        return null;
    }
    
    /**
     * Re-subscribes an existing push on the given exchange, reusing the client-owned consumer tag.
     * Any failure is reported as a MessageBusDriverException.
     * 
     * @param exchangeName
     * @param resultsQueue
     * @param clientOwnedConsumerTag
     * @throws MessageBusDriverException 
     */
    void reStartPush (String exchangeName, LinkedBlockingQueue<MessageBean> resultsQueue, String clientOwnedConsumerTag) throws MessageBusDriverException {
        // Unlike startPush, this method never returns a fallback; every failure leaves through the
        // outer catch as a MessageBusDriverException.
        final String method = "reStartPush";
        
        try {
            try {
                // Check failures are logged here and not rethrown, so the re-subscription below is
                // still attempted with the same arguments.
                kAux.checkDestination(exchangeName);
                kAux.checkCallbackQueue(resultsQueue);  
            } catch (MessageBusDriverException e1) {
                logger.error(logHeader + method + ": There was a MessageBusDriver exception when we tried to RE-start a push, during the initial checks. " 
                        + "Please, check it out. This is the info we gathered: ");
                logger.error(logHeader + method + ": ERROR CODE: " + e1.CODE);
                logger.error(logHeader + method + ": ERROR SHORT DESCRIPTION: " + e1.SHORT_DESCRIPTION);
                logger.error(logHeader + method + ": ERROR LONG DESCRIPTION: " + e1.LONG_DESCRIPTION);
                logger.error(logHeader + method + ": ERROR exception message: " + e1.getMessage());
            }
                                    
            PubSubBroadcastAuxiliary aux = new PubSubBroadcastAuxiliary(connsTracker, resourcesManager, propertiesCache);

            try {
                // Exceptions from the re-subscription pass through the finally block, which only
                // clears the local reference, and reach the outer catch.
                aux.NonDurableQueue_reContinuousPush(exchangeName, resultsQueue, clientOwnedConsumerTag);
            } finally {
                aux = null;
            }            
        } catch (Exception e) {
            // Exceptions are classified by a substring of their simple class name. A
            // MessageBusDriverException is rethrown unchanged, an IllegalStateException is wrapped
            // with the CREATING_CHANNEL_CULPRIT_CONN error data, and anything else, for example a
            // NullPointerException, is wrapped with the NULL_MESSAGE error data.
            String exceptionName =  e.getClass().getSimpleName();
            
            if (exceptionName.contains("MessageBusDriverException")) {
                throw e;
            } else if (exceptionName.contains("IllegalStateException")) {
                // The facade builds the exception from the message, class name and method name;
                // its CODE and description fields are then filled from the chosen Errors entry
                // before it is thrown.
                MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade("There was a IllegalStateException when we tried to RE-start a push. "  
                        + "Please, check it out. The exception message was: " + e.getMessage(), className, method);
                exception.CODE = Errors.CREATING_CHANNEL_CULPRIT_CONN.getCode();
                exception.SHORT_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getShortDescription();
                exception.LONG_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getLongDescription();
                throw exception;
            } else {
                MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade("There was an undetermined exception when we tried to RE-start a push. " 
                        + "The exception message is probably null, but just in case, here you have it: " + e.getMessage(), className, method);
                exception.CODE = Errors.NULL_MESSAGE.getCode();
                exception.SHORT_DESCRIPTION = Errors.NULL_MESSAGE.getShortDescription();
                exception.LONG_DESCRIPTION = Errors.NULL_MESSAGE.getLongDescription();
                throw exception;
            }
        } 
    }

    /**
     * The consumer tag is validated with the same check used for exchange names, then the
     * resources manager removes the consumer and cancels it together with its channel. Only a
     * MessageBusDriverException reaches the caller; any other exception is logged and swallowed.
     */
    public void stopPush(String consumerTag) throws MessageBusDriverException {
        final String method = "stopPush";
        
        try {
            kAux.checkDestination(consumerTag);
            resourcesManager.removeAndCancelConsumerAndChannel(consumerTag); 
        } catch (MessageBusDriverException e) {
            throw e;
        } catch (Exception e) {
            logger.error(logHeader + method + ": There was an unknown exception, not controlled as a MessageBusDriverException. " 
                    + "We must protect the executing thread of the user app, otherwise the user app could have problems. "
                    + "Exception message: " + e.getMessage());
        }
    }

}
