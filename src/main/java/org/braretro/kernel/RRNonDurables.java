/*
 * Offers send, push-subscribe, re-subscribe, cancel and acknowledge operations for non-durable
 * queues that are served round-robin. Each public call first validates its arguments through a
 * KernelAuxiliary and then builds a fresh RoundRobinAuxiliary over the shared connections tracker,
 * resources manager and properties cache, which does the broker work. The autoAck and
 * loadBalancing flags fixed at construction decide which of four subscription kinds startPush asks
 * for. Validation failures surface as MessageBusDriverException, while most failures further in
 * are logged and turned into a false, null or silent return so the calling thread keeps running.
 */
package org.braretro.kernel;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.errors.Errors;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.pojos.MessageBean;
import org.braretro.properties.PropertiesCache;

/**
 * Final facade with no public constructor; instances come from the package, which supplies the
 * shared tracker, manager and cache.
 */
public final class RRNonDurables
{
    /**
     * Simple class name, reused in the log prefix and as the origin passed when building wrapped
     * exceptions in reStartPush.
     */
    private static String className = RRNonDurables.class.getSimpleName();
    private static Logger logger = Logger.getLogger(RRNonDurables.class);
    /**
     * Prefix for every log line, so each entry reads as the library name, this class, '#' and the
     * method name.
     */
    private static String logHeader = "MESSAGING MANAGEMENT LIBRARY: " + className + "#";
    private ConnectionsTracker connsTracker = null;
    private ResourcesManager resourcesManager = null;
    private PropertiesCache propertiesCache = null;
    /**
     * Boxed flag read only by startPush; if it is still null there, unboxing throws
     * NullPointerException, which the generic catch logs before returning null.
     */
    private Boolean autoAck = null;
    /**
     * Also boxed, with the same null behaviour as autoAck; true gives the LoadBalance subscription
     * kinds and false gives the WorkBalance kinds.
     */
    private Boolean loadBalancing = null;
    //Class attributes
    private KernelAuxiliary kAux = null;
    
    /**
     * Only stores the given collaborators and flags, and gives this instance its own
     * KernelAuxiliary; no connection or channel is opened here.
     */
    protected RRNonDurables(ConnectionsTracker cTracker, ResourcesManager rManager, PropertiesCache pCache, Boolean autoAck, Boolean loadBalancing)
    {
        this.connsTracker = cTracker;
        this.resourcesManager = rManager;
        this.propertiesCache = pCache;
        this.autoAck = autoAck;
        this.loadBalancing = loadBalancing;
        // Validation helper, also used as the source of fallback subscriptions when a real push
        // cannot be started.
        this.kAux = new KernelAuxiliary();
    }//end constructor
    
   /*
    ***************************************************************
    ***************************************************************
    ************************METHODS*******************************
    ***************************************************************
    ***************************************************************
    */

    protected void setAutoAck(Boolean autoAck)
    {
        // Takes effect for later startPush calls only, since the flag is read when a push starts;
        // reStartPush ignores the field and uses its own arguments.
        this.autoAck = autoAck;
    }//end method
    
    //Logs a banner announcing a brand new subscription of the given kind
    private void logSubscribe(String code)
    {
        // Name of the method, placed in each banner line through logHeader.
        String method = "logSubscribe";
        logger.info(logHeader + method + ": " );
        logger.info(logHeader + method + ": ******************************************** " );
	    logger.info(logHeader + method + ": ATTENTION: WE'RE SUBSCRIBING [BRAND NEW] ... " );
        // The code is one of the four strings built in startPush, such as
        // RoundRobin_WorkBalance_NonDurableQueue_manualAck_ContinuousPush.
        logger.info(logHeader + method + ": KIND OF SUBSCRIPTION: " + code);
        logger.info(logHeader + method + ": ******************************************** " );
        logger.info(logHeader + method + ": " );
    }//end method
        
    /**
     * Fire-and-forget send: the caller learns nothing when the broker send fails, because only bad
     * input surfaces as an exception.
     */
    public void basicSend(String queueName, byte[] message) throws MessageBusDriverException
    {
        String method = "basicSend";
        try
        {
            // Both checks run before any broker work, and a MessageBusDriverException from either
            // goes to the outer catch and is rethrown to the caller.
            this.kAux.checkDestination(queueName);
            this.kAux.checkMessage(message);

            // A new auxiliary is made per call; only the collaborators passed in are shared
            // between calls.
            RoundRobinAuxiliary aux = new RoundRobinAuxiliary(this.connsTracker, this.resourcesManager, this.propertiesCache);
            try
            {
                // The false argument is the same one every RoundRobinAuxiliary call in this class
                // passes, in the same place after the queue name.
                aux.BasicSend(queueName, false, message);
            }
            catch(MessageBusDriverException e)
            {
                // Send failures stop here: the error fields are logged and the method returns
                // normally, so they never reach the outer rethrow.
                logger.error(logHeader + method + ": " + "There was a MessageBusDriver exception when we tried to perform a basicSend. " +
                           "Please, check it out. This is the info we gathered: ");
                logger.error(logHeader + method + ": " + "ERROR CODE: " + e.CODE);
                logger.error(logHeader + method + ": " + "ERROR SHORT DESCRIPTION: " + e.SHORT_DESCRIPTION);
                logger.error(logHeader + method + ": " + "ERROR LONG DESCRIPTION: " + e.LONG_DESCRIPTION);
                logger.error(logHeader + method + ": " + "ERROR exception message: " + e.getMessage());
            }//catch MessageBusDriverException
        }
        catch(MessageBusDriverException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            // Catches anything that is not a MessageBusDriverException, such as a runtime failure
            // in the auxiliary, and logs only its message.
            logger.error(logHeader + method + ": " + "There was an unknown exception, not controlled as a MessageBusDriverException. " +
                         "We must protect the executing thread of the user app, otherwise the user app could have problems. " + 
                         "Exception message: " + e.getMessage());
        }//catch Exception
    }//end method        


    /**
     * Same flow as basicSend but reports the outcome: true once BasicSend returns, false when the
     * send throws or an unexpected exception occurs, while invalid queue names or messages still
     * throw.
     */
    public boolean extendedSend(String queueName, byte[] message) throws MessageBusDriverException
    {
        String method = "extendedSend";
        try
        {
            this.kAux.checkDestination(queueName);
            this.kAux.checkMessage(message);

            RoundRobinAuxiliary aux = new RoundRobinAuxiliary(this.connsTracker, this.resourcesManager, this.propertiesCache);
            try
            {
                aux.BasicSend(queueName, false, message);
                return true;
            }
            catch(MessageBusDriverException e)
            {
                logger.error(logHeader + method + ": " + "There was a MessageBusDriver exception when we tried to perform a basicSend. " +
                           "Please, check it out. This is the info we gathered: ");
                logger.error(logHeader + method + ": " + "ERROR CODE: " + e.CODE);
                logger.error(logHeader + method + ": " + "ERROR SHORT DESCRIPTION: " + e.SHORT_DESCRIPTION);
                logger.error(logHeader + method + ": " + "ERROR LONG DESCRIPTION: " + e.LONG_DESCRIPTION);
                logger.error(logHeader + method + ": " + "ERROR exception message: " + e.getMessage());

                // Unlike basicSend, a failed broker send is reported to the caller as false after
                // logging.
                return false;
            }//catch MessageBusDriverException
        }
        catch(MessageBusDriverException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            logger.error(logHeader + method + ": " + "There was an unknown exception, not controlled as a MessageBusDriverException. " +
                         "We must protect the executing thread of the user app, otherwise the user app could have problems. " + 
                         "Exception message: " + e.getMessage());
            return false;
        }//catch Exception
    }//end method        
    
    /**
     * Starts a continuous push of messages from queueName into resultsQueue and returns whatever
     * ContinuousPush yields; if that call fails, a fallback subscription from kAux is returned
     * instead, and an unexpected exception gives null.
     */
    public String startPush(String queueName, LinkedBlockingQueue<MessageBean> resultsQueue) throws MessageBusDriverException
    {
        String method = "startPush";
        // Set by either catch below so the fallback branch runs after a failed start.
        boolean fakeThePush = false;
        try
        {
            this.kAux.checkDestination(queueName);
            this.kAux.checkCallbackQueue(resultsQueue);

            RoundRobinAuxiliary aux = new RoundRobinAuxiliary(this.connsTracker, this.resourcesManager, this.propertiesCache);
            // The two flags select one of four subscription codes; for example loadBalancing false
            // and autoAck true logs RoundRobin_WorkBalance_NonDurableQueue_autoAck_ContinuousPush.
            if(this.loadBalancing)
            {
                if(this.autoAck)
                {
                    this.logSubscribe("RoundRobin_LoadBalance_NonDurableQueue_autoAck_ContinuousPush");
                }//end if auto ack
                else
                {
                    this.logSubscribe("RoundRobin_LoadBalance_NonDurableQueue_manualAck_ContinuousPush");
                }//end else manual ack
            }//end if loadBalancing
            else
            {
                if(this.autoAck)
                {
                    this.logSubscribe("RoundRobin_WorkBalance_NonDurableQueue_autoAck_ContinuousPush");
                }//end if auto ack
                else
                {
                    this.logSubscribe("RoundRobin_WorkBalance_NonDurableQueue_manualAck_ContinuousPush");
                }//end else manual ack
            }//end says OFF

            try
            {
                // The current flag values are passed along, so the broker subscription matches the
                // code just logged.
                return aux.ContinuousPush(queueName, resultsQueue, false, this.autoAck, this.loadBalancing);
            }
            catch(IllegalStateException e)
            {
                logger.error(logHeader + method + ": " + "There was a IllegalStateException exception when we tried to start a push. " +
                           "Please, check it out. The exception message was: " + e.getMessage());
                // IllegalStateException and MessageBusDriverException from ContinuousPush are both
                // absorbed here rather than thrown, and lead to the fallback below.
                fakeThePush = true;
            }//catch IllegalStateException
            catch(MessageBusDriverException e)
            {
                logger.error(logHeader + method + ": " + "There was a MessageBusDriver exception when we tried to start a push. " +
                           "Please, check it out. This is the info we gathered: ");
                logger.error(logHeader + method + ": " + "ERROR CODE: " + e.CODE);
                logger.error(logHeader + method + ": " + "ERROR SHORT DESCRIPTION: " + e.SHORT_DESCRIPTION);
                logger.error(logHeader + method + ": " + "ERROR LONG DESCRIPTION: " + e.LONG_DESCRIPTION);
                logger.error(logHeader + method + ": " + "ERROR exception message: " + e.getMessage());
                fakeThePush = true;
            }//end catch MessageBusDriverException

            // The fallback logs the banner again, so a failed start shows two banners with the
            // same code, then hands the queue, that code, the results queue and the resources
            // manager to fakeContinuousPush with null in the second position.
            if(fakeThePush)
            {
                if(this.loadBalancing)
                {
                    if(this.autoAck)
                    {
                        this.logSubscribe("RoundRobin_LoadBalance_NonDurableQueue_autoAck_ContinuousPush");
                        return kAux.fakeContinuousPush(queueName, null, "RoundRobin_LoadBalance_NonDurableQueue_autoAck_ContinuousPush", resultsQueue, this.resourcesManager);
                    }//end if auto ack
                    else
                    {
                        this.logSubscribe("RoundRobin_LoadBalance_NonDurableQueue_manualAck_ContinuousPush");
                        return kAux.fakeContinuousPush(queueName, null, "RoundRobin_LoadBalance_NonDurableQueue_manualAck_ContinuousPush", resultsQueue, this.resourcesManager);
                    }//end else manual ack
                }//end if loadBalancing
                else
                {
                    if(this.autoAck)
                    {
                        this.logSubscribe("RoundRobin_WorkBalance_NonDurableQueue_autoAck_ContinuousPush");
                        return kAux.fakeContinuousPush(queueName, null, "RoundRobin_WorkBalance_NonDurableQueue_autoAck_ContinuousPush", resultsQueue, this.resourcesManager);
                    }//end if auto ack
                    else
                    {
                        this.logSubscribe("RoundRobin_WorkBalance_NonDurableQueue_manualAck_ContinuousPush");
                        return kAux.fakeContinuousPush(queueName, null, "RoundRobin_WorkBalance_NonDurableQueue_manualAck_ContinuousPush", resultsQueue, this.resourcesManager);
                    }//end else manual ack
                }//end says OFF
            }//end if fake the push
            else
            {
                return null;
            }//end else not fake the push            
        }
        catch(MessageBusDriverException e)
        {
            // Only validation errors and errors raised while building the auxiliary arrive here,
            // since failures of the push itself were caught above.
            throw e;
        }
        catch(Exception e)
        {
            logger.error(logHeader + method + ": " + "There was an unknown exception, not controlled as a MessageBusDriverException. " +
                         "We must protect the executing thread of the user app, otherwise the user app could have problems. " + 
                         "Exception message: " + e.getMessage());
            return null;
        }
    }//end method

    /**
     * Package-private path for restoring an existing subscription under the caller's consumer tag,
     * using the given ack and balancing settings instead of the instance fields; unlike startPush,
     * every failure leaves as a MessageBusDriverException.
     */
    void reStartPush(String queueName, LinkedBlockingQueue<MessageBean> resultsQueue, boolean autoAck, boolean loadBalancing, String clientOwnedConsumerTag) throws MessageBusDriverException
    {
        String method = "reStartPush";
        try
        {
            // Failed checks are only logged here and the re-subscription is still tried with the
            // same arguments.
            try
            {
                this.kAux.checkDestination(queueName);
                this.kAux.checkCallbackQueue(resultsQueue);
            }
            catch(MessageBusDriverException e)
            {
                logger.error(logHeader + method + ": " + "There was a MessageBusDriver exception when we tried to RE-start a push, during the initial checks. " +
                           "Please, check it out. This is the info we gathered: ");
                logger.error(logHeader + method + ": " + "ERROR CODE: " + e.CODE);
                logger.error(logHeader + method + ": " + "ERROR SHORT DESCRIPTION: " + e.SHORT_DESCRIPTION);
                logger.error(logHeader + method + ": " + "ERROR LONG DESCRIPTION: " + e.LONG_DESCRIPTION);
                logger.error(logHeader + method + ": " + "ERROR exception message: " + e.getMessage());
            }//end catch initial checks Exception
            
            RoundRobinAuxiliary aux = new RoundRobinAuxiliary(this.connsTracker, this.resourcesManager, this.propertiesCache);
            try
            {
                aux.reContinuousPush(queueName, resultsQueue, false, autoAck, loadBalancing, clientOwnedConsumerTag);
            }
            finally
            {       
                // Runs on success and failure alike and drops the local reference to the
                // auxiliary.
                aux = null;
            }//end finally
        }
        catch(Exception e)
        {
            // Exceptions are classified by the text of their simple class name rather than by
            // type, so an exception class whose name contains neither string takes the last
            // branch.
            if(e.getClass().getSimpleName().contains("MessageBusDriverException"))
            {
                throw e;
            }//if it's a MessageBusDriverException
            else if(e.getClass().getSimpleName().contains("IllegalStateException"))
            {
                // An IllegalStateException is rethrown as a MessageBusDriverException carrying the
                // CREATING_CHANNEL_CULPRIT_CONN code and descriptions.
                MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade("There was a IllegalStateException when we tried to RE-start a push. " +
                                                                                                                         "Please, check it out. The exception message was: " + e.getMessage(), className, method);
                exception.CODE = Errors.CREATING_CHANNEL_CULPRIT_CONN.getCode();
                exception.SHORT_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getShortDescription();
                exception.LONG_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getLongDescription();
                throw exception;
            }//if it's an IllegalStateException
            else
            {
                // Any other exception is wrapped with the NULL_MESSAGE code and descriptions,
                // keeping the original message text.
                MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade("There was an undetermined exception when we tried to RE-start a push. " +
                                                                                                                         "The exception message is probably null, but just in case, here you have it: " + e.getMessage(), className, method);
                exception.CODE = Errors.NULL_MESSAGE.getCode();
                exception.SHORT_DESCRIPTION = Errors.NULL_MESSAGE.getShortDescription();
                exception.LONG_DESCRIPTION = Errors.NULL_MESSAGE.getLongDescription();
                throw exception;
            }//else undetermined exception
        }//end catch
    }//end method

    /**
     * Cancels a push started earlier, identified by the consumer tag that startPush returned.
     */
    public void stopPush(String consumerTag) throws MessageBusDriverException
    {
        String method = "stopPush";
        try
        {
            // The destination check is applied to the tag, so a tag that fails it throws before
            // anything is cancelled.
            this.kAux.checkDestination(consumerTag);

            //Remove and cancel consumer
            this.resourcesManager.removeAndCancelConsumerAndChannel(consumerTag);
        }
        catch(MessageBusDriverException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            // Failures during cancellation are logged and swallowed; the caller cannot tell
            // whether the consumer was removed.
            logger.error(logHeader + method + ": " + "There was an unknown exception, not controlled as a MessageBusDriverException. " +
                         "We must protect the executing thread of the user app, otherwise the user app could have problems. " + 
                         "Exception message: " + e.getMessage());
        }//end catch Exception
    }//end method

    /**
     * Acknowledges one delivery for a manual-ack subscription by delegating to a new
     * RoundRobinAuxiliary and returning its result; no argument checks are done here.
     */
    public boolean ackMessageProcessing(String clientOwnedConsumerTag, long deliveryTag) throws MessageBusDriverException
    {
        String method = "ackMessageProcessing";
        try
        {
            RoundRobinAuxiliary rAux = new RoundRobinAuxiliary(this.connsTracker, this.resourcesManager, this.propertiesCache);
            logger.trace(logHeader + method + ": " + "Round Robin Auxiliary created. We'll try to ack now... ");
            return rAux.ackMessageProcessing(clientOwnedConsumerTag, deliveryTag);
        }
        catch(MessageBusDriverException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            logger.error(logHeader + method + ": " + "There was an unknown exception, not controlled as a MessageBusDriverException. " +
                         "We must protect the executing thread of the user app, otherwise the user app could have problems. " + 
                         "Exception message: " + e.getMessage());
            // Unexpected failures report false, the same as an ack the auxiliary reports as
            // failed.
            return false;
        }//end catch Exception
    }//end method
    
}//end class
