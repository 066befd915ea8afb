/*
 * Sends messages to an exchange by routing key or topic pattern, and starts, restarts and stops
 * continuous push subscriptions on non-durable queues that deliver into a caller-supplied blocking
 * queue. Each send or push operation first validates its arguments through a KernelAuxiliary, then
 * builds a fresh RoutingAuxiliary from the same three collaborators and mode string and hands it
 * the real work, while stopping a push goes straight to the ResourcesManager. In the public
 * methods, a failed argument check surfaces as a MessageBusDriverException, while many failures of
 * the delegated work are only logged so the calling thread keeps running. reStartPush instead
 * turns whatever escapes into a MessageBusDriverException.
 */
package org.braretro.kernel;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.errors.Errors;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.pojos.MessageBean;
import org.braretro.properties.PropertiesCache;

/**
 * <p>
 * SYNOPSIS:
 * </p>
 * 
 *   This class is responsible for working with Routing using non-durable message queues.<br>
 * 
 * <p>
 * SCOPE:
 * </p>
 * 
 *   This is a local-library scope class.<br>
 * 
 */
public final class RouterNonDurables
{
    /**
     * Serves as the source class name when reStartPush builds its exceptions, besides feeding the
     * log prefix below.
     */
    private static String className = RouterNonDurables.class.getSimpleName();
    private static Logger logger = Logger.getLogger(RouterNonDurables.class);
    /**
     * Prefix of every log line, so a line reads "MESSAGING MANAGEMENT LIBRARY: RouterNonDurables#:
     * " followed by the method name.
     */
    private static String logHeader = new StringBuilder("MESSAGING MANAGEMENT LIBRARY: "+RouterNonDurables.className+"#: ").toString();
    
    /**
     * These three collaborators are stored as given and passed on unchanged to every
     * RoutingAuxiliary; the resources manager is also used directly by stopPush and by the faked
     * push.
     */
    private ConnectionsTracker connsTracker = null;
    private ResourcesManager resourcesManager = null;
    private PropertiesCache propertiesCache = null;
    
    /**
     * Passed to each RoutingAuxiliary and appended to the subscription label, so a mode of keys
     * yields "Routing_NonDurableQueue_ContinuousPush_keysMode".
     */
    private String mode = null;
    
    /**
     * One instance per router, used for every argument check and for the faked push fallback.
     */
    private KernelAuxiliary kAux = null;
    
    
    /**
     * References are stored without null checks, so a null collaborator only shows up when an
     * operation first uses it.
     */
    protected RouterNonDurables(ConnectionsTracker cTracker, ResourcesManager rManager, PropertiesCache pCache, String mode)
    {
        this.connsTracker = cTracker;
        this.resourcesManager = rManager;
        this.propertiesCache = pCache;
        
        this.mode = mode;
        
        this.kAux = new KernelAuxiliary();
    }
    
    /**
     * Writes an info-level banner naming the kind of subscription being opened, where code is the
     * subscription label built by the caller.
     */
    private void logSubscribe(String code)
    {
        String method = "logSubscribe";
        
        logger.info(new StringBuilder(logHeader).append(method).append(": ").toString());
        logger.info(new StringBuilder(logHeader).append(method).append(": ******************************************** ").toString());
        logger.info(new StringBuilder(logHeader).append(method).append(": ATTENTION: WE'RE SUBSCRIBING [BRAND NEW] ... ").toString());
        logger.info(new StringBuilder(logHeader).append(method).append(": KIND OF SUBSCRIPTION: ").append(code).toString());
        logger.info(new StringBuilder(logHeader).append(method).append(": ******************************************** ").toString());
        logger.info(new StringBuilder(logHeader).append(method).append(": ").toString());
    }
    
    /**
     * Fire-and-forget send. The checks run in the order destination, message, key or pattern, and
     * the first one that fails throws a MessageBusDriverException that the outer catch rethrows. A
     * MessageBusDriverException from the send itself is logged by the inner catch and not
     * rethrown, so the caller cannot tell that the send failed.
     */
    public void basicSend(String exchangeName, String keyOrTopics, byte[] message)
        throws MessageBusDriverException
    {
        String method = "basicSend";
        
        try
        {
            kAux.checkDestination(exchangeName);
            kAux.checkMessage(message);
            kAux.checkKeyOrTopicsPattern(keyOrTopics);
            
            try
            {
                // A new RoutingAuxiliary is built for every call, so nothing is kept between
                // sends.
                RoutingAuxiliary aux = new RoutingAuxiliary(this.connsTracker, this.resourcesManager, this.propertiesCache, this.mode);
                
                aux.BasicSend(exchangeName, keyOrTopics, message);
            }
            catch (MessageBusDriverException e)
            {
                // Logs the code and both descriptions carried by the exception, then returns
                // normally.
                logger.error(new StringBuilder(logHeader).append(method).append(": There was a MessageBusDriver exception when we tried to perform a basicSend. Please, check it out. This is the info we gathered: ").toString());
                logger.error(new StringBuilder(logHeader).append(method).append(": ERROR CODE: ").append(e.CODE).toString());
                logger.error(new StringBuilder(logHeader).append(method).append(": ERROR SHORT DESCRIPTION: ").append(e.SHORT_DESCRIPTION).toString());
                logger.error(new StringBuilder(logHeader).append(method).append(": ERROR LONG DESCRIPTION: ").append(e.LONG_DESCRIPTION).toString());
                logger.error(new StringBuilder(logHeader).append(method).append(": ERROR exception message: ").append(e.getMessage()).toString());
            }
        }
        catch (MessageBusDriverException e)
        {
            // Only the argument checks can reach this rethrow, because the inner catch already
            // handles the send's MessageBusDriverException.
            throw e;
        }
        catch (Exception e)
        {
            /*
             * We catch the exception, but won't do anything.
             * We must protect the threads of the user app.
             */
            logger.error(new StringBuilder(logHeader).append(method).append(": There was an unknown exception, ").append("not controlled as a MessageBusDriverException. We must protect the executing ").append("thread of the user app, otherwise the user app could have problems. Exception message: ").append(e.getMessage()).toString());
        }
    }
    
    
    /**
     * Same flow as basicSend, but the outcome is reported. It returns true only when BasicSend
     * returns normally, and false when the send throws a MessageBusDriverException or any other
     * exception is caught. Invalid arguments still throw.
     */
    public boolean extendedSend(String exchangeName, String keyOrTopics, byte[] message)
            throws MessageBusDriverException
        {
            String method = "extendedSend";
            
            try
            {
                kAux.checkDestination(exchangeName);
                kAux.checkMessage(message);
                kAux.checkKeyOrTopicsPattern(keyOrTopics);
                
                try
                {
                    RoutingAuxiliary aux = new RoutingAuxiliary(this.connsTracker, this.resourcesManager, this.propertiesCache, this.mode);
                    
                    aux.BasicSend(exchangeName, keyOrTopics, message);
                    
                    return true;
                }
                catch (MessageBusDriverException e)
                {
                    logger.error(new StringBuilder(logHeader).append(method).append(": There was a MessageBusDriver exception when we tried to perform a basicSend. Please, check it out. This is the info we gathered: ").toString());
                    logger.error(new StringBuilder(logHeader).append(method).append(": ERROR CODE: ").append(e.CODE).toString());
                    logger.error(new StringBuilder(logHeader).append(method).append(": ERROR SHORT DESCRIPTION: ").append(e.SHORT_DESCRIPTION).toString());
                    logger.error(new StringBuilder(logHeader).append(method).append(": ERROR LONG DESCRIPTION: ").append(e.LONG_DESCRIPTION).toString());
                    logger.error(new StringBuilder(logHeader).append(method).append(": ERROR exception message: ").append(e.getMessage()).toString());
                    
                    return false;
                }
            }
            catch (MessageBusDriverException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                /*
                 * We catch the exception, but won't do anything.
                 * We must protect the threads of the user app.
                 */
                logger.error(new StringBuilder(logHeader).append(method).append(": There was an unknown exception, ").append("not controlled as a MessageBusDriverException. We must protect the executing ").append("thread of the user app, otherwise the user app could have problems. Exception message: ").append(e.getMessage()).toString());
                
                return false;
            }
        }
    
    
    /**
     * Returns the string produced by the real push, or by the faked fallback when the real push
     * fails, and null when an exception other than MessageBusDriverException escapes.
     */
    public String startPush(String exchangeName, ArrayList<String> keysOrTopicsList, LinkedBlockingQueue<MessageBean> resultsQueue)
        throws MessageBusDriverException
    {
        String method = "startPush";
        
        // Set only by the two inner catches, so the fallback runs only when the real subscription
        // threw IllegalStateException or MessageBusDriverException.
        boolean fakeThePush = false;
        
        try
        {
            this.kAux.checkDestination(exchangeName);
            this.kAux.checkCallbackQueue(resultsQueue);
            this.kAux.checkKeysOrTopicsList(keysOrTopicsList);
            // Built outside the inner try, so a failure here is never faked: a
            // MessageBusDriverException is rethrown and anything else ends in a logged null.
            RoutingAuxiliary aux = new RoutingAuxiliary(this.connsTracker, this.resourcesManager, this.propertiesCache, this.mode);
            try
            {
                logSubscribe(new StringBuilder("Routing_NonDurableQueue_ContinuousPush_").append(this.mode).append("Mode").toString());
                // The banner is logged before the attempt, so a failed push leaves both a real and
                // a faked banner in the log.
                return aux.NonDurableQueue_ContinuousPush(exchangeName, keysOrTopicsList, resultsQueue);
            }
            catch (IllegalStateException e)
            {
                logger.error(new StringBuilder(logHeader).append(method).append(": There was a IllegalStateException exception when we tried to start a push. Please, check it out. The exception message was: ").append(e.getMessage()).toString());
                
                // The failure is absorbed here and replaced by the faked push below.
                fakeThePush = true;
            }
            catch (MessageBusDriverException e)
            {
                logger.error(new StringBuilder(logHeader).append(method).append(": There was a MessageBusDriver exception when we tried to start a push. Please, check it out. This is the info we gathered: ").toString());
                logger.error(new StringBuilder(logHeader).append(method).append(": ERROR CODE: ").append(e.CODE).toString());
                logger.error(new StringBuilder(logHeader).append(method).append(": ERROR SHORT DESCRIPTION: ").append(e.SHORT_DESCRIPTION).toString());
                logger.error(new StringBuilder(logHeader).append(method).append(": ERROR LONG DESCRIPTION: ").append(e.LONG_DESCRIPTION).toString());
                logger.error(new StringBuilder(logHeader).append(method).append(": ERROR exception message: ").append(e.getMessage()).toString());
                
                fakeThePush = true;
            }
            
            // The real subscription failed, so fall back to a faked push
            if (fakeThePush)
            {
                logSubscribe(new StringBuilder("[FAKED!] Routing_NonDurableQueue_ContinuousPush_").append(this.mode).append("Mode").toString());
                
                // The fallback receives null as its first argument, plus the same exchange, label,
                // key list, results queue and resources manager; a MessageBusDriverException it
                // throws reaches the caller through the outer catch.
                return kAux.fakeRoutingContinuousPush(null, exchangeName, new StringBuilder("Routing_NonDurableQueue_ContinuousPush_").append(this.mode).append("Mode").toString(), keysOrTopicsList, resultsQueue, this.resourcesManager);
            }
            else
            {
                return null;
            }
        }
        catch (MessageBusDriverException e1)
        {
            throw e1;
        }
        catch (Exception e)
        {
            /*
             * We catch the exception, but won't do anything.
             * We must protect the threads of the user app.
             */
            logger.error(new StringBuilder(logHeader).append(method).append(": There was an unknown exception, ").append("not controlled as a MessageBusDriverException. We must protect the executing ").append("thread of the user app, otherwise the user app could have problems. Exception message: ").append(e.getMessage()).toString());
        }
        
        // Reached only after a non-MessageBusDriverException has been logged.
        return null;
    }
    
    
    /**
     * Re-subscribes a push using the consumer tag the client already owns.
     * Failures of the initial checks are only logged.
     * 
     * @param exchangeName
     * @param keysOrTopicsList
     * @param resultsQueue
     * @param clientOwnedConsumerTag
     * @throws MessageBusDriverException
     */
    void reStartPush(String exchangeName, ArrayList<String> keysOrTopicsList, LinkedBlockingQueue<MessageBean> resultsQueue, String clientOwnedConsumerTag)
        throws MessageBusDriverException
    {
        String method = "reStartPush";
        
        try
        {
            try
            {
                // Because failed checks are not rethrown, a null or invalid argument still reaches
                // NonDurableQueue_reContinuousPush unchanged.
                this.kAux.checkDestination(exchangeName);
                this.kAux.checkCallbackQueue(resultsQueue);
                this.kAux.checkKeysOrTopicsList(keysOrTopicsList);
            }
            catch (MessageBusDriverException e1)
            {
                logger.error(new StringBuilder(logHeader).append(method).append(": There was a MessageBusDriver exception when we tried to RE-start a push, during the initial checks. Please, check it out. This is the info we gathered: ").toString());
                logger.error(new StringBuilder(logHeader).append(method).append(": ERROR CODE: ").append(e1.CODE).toString());
                logger.error(new StringBuilder(logHeader).append(method).append(": ERROR SHORT DESCRIPTION: ").append(e1.SHORT_DESCRIPTION).toString());
                logger.error(new StringBuilder(logHeader).append(method).append(": ERROR LONG DESCRIPTION: ").append(e1.LONG_DESCRIPTION).toString());
                logger.error(new StringBuilder(logHeader).append(method).append(": ERROR exception message: ").append(e1.getMessage()).toString());
            }
            
            RoutingAuxiliary aux = new RoutingAuxiliary(this.connsTracker, this.resourcesManager, this.propertiesCache, this.mode);
            try
            {
                // Reuses the consumer tag supplied by the caller instead of letting the push
                // produce a new one.
                aux.NonDurableQueue_reContinuousPush(exchangeName, keysOrTopicsList, resultsQueue, clientOwnedConsumerTag);
            }
            finally
            {
                // Drops the reference whether the restart succeeds or throws.
                aux = null;
            }
        }
        catch (Exception e)
        {
            // Exceptions are sorted by a substring of their simple class name, so any exception
            // whose simple name contains this text is rethrown as it is.
            if (e.getClass().getSimpleName().contains("MessageBusDriverException"))
            {
                throw e;
            }
            else
            {
                if (e.getClass().getSimpleName().contains("IllegalStateException"))
                {
                    // An IllegalStateException is wrapped in a MessageBusDriverException carrying
                    // the CREATING_CHANNEL_CULPRIT_CONN code and descriptions, with className and
                    // method marking where it came from.
                    MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(new StringBuilder("There was a IllegalStateException when we tried to RE-start a push. Please, check it out. The exception message was: ").append(e.getMessage()).toString(), className, method);
                    
                    exception.CODE = Errors.CREATING_CHANNEL_CULPRIT_CONN.getCode();
                    
                    exception.SHORT_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getShortDescription();
                    
                    exception.LONG_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getLongDescription();
                    
                    throw exception;
                }
                else
                {
                    // Any other exception is wrapped with the NULL_MESSAGE entry, so every
                    // exception reaching this catch leaves reStartPush as a
                    // MessageBusDriverException.
                    MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(new StringBuilder("There was an undetermined exception when we tried to RE-start a push. The exception message is probably null, but just in case, here you have it: ").append(e.getMessage()).toString(), className, method);
                    
                    exception.CODE = Errors.NULL_MESSAGE.getCode();
                    
                    exception.SHORT_DESCRIPTION = Errors.NULL_MESSAGE.getShortDescription();
                    
                    exception.LONG_DESCRIPTION = Errors.NULL_MESSAGE.getLongDescription();
                    
                    throw exception;
                }
            }
        }
    }
    
    
    /**
     * The consumer tag is validated with the same check used for destinations, and then the
     * resources manager cancels the consumer and removes it along with its channel. A
     * MessageBusDriverException from either step is rethrown, while any other exception is logged
     * and the method returns normally.
     */
    public void stopPush(String consumerTag)
        throws MessageBusDriverException
    {
        String method = "stopPush";
        
        try
        {
            this.kAux.checkDestination(consumerTag);
            this.resourcesManager.removeAndCancelConsumerAndChannel(consumerTag);
        }
        catch (MessageBusDriverException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            /*
             * We catch the exception, but won't do anything.
             * We must protect the threads of the user app.
             */
            logger.error(new StringBuilder(logHeader).append(method).append(": There was an unknown exception, ").append("not controlled as a MessageBusDriverException. We must protect the executing ").append("thread of the user app, otherwise the user app could have problems. Exception message: ").append(e.getMessage()).toString());
        }
    }
}
