package org.braretro.kernel;

import com.rabbitmq.client.DefaultConsumer;

import org.apache.log4j.Logger;
import org.braretro.errors.Errors;
import org.braretro.exceptions.MessageBusDriverException;

/**
 * Waits until a consumer has received its 'consumerTag' from the broker.
 */
final class ConsumersReadyChecker {

    /**************************************
    * 
    * TRACE MANAGEMENT            
    * 
    //*************************************/
    
    private static Logger logger = Logger.getLogger(ConsumersReadyChecker.class);
    private static String className = ConsumersReadyChecker.class.getSimpleName();
    private static String logHeader = " MESSAGING MANAGEMENT LIBRARY: " + className + "#";
    
    /**************************************
    * 
    * PROPERTIES           
    * 
    //*************************************/
    
    private int tries = 200;
    /**
     * With these values each sleep lasts 4000 / 200 = 20 ms, so the broker gets about 4000 ms in
     * total to assign a tag.
     */
    private long wait = 4000;
    
    /**************************************
    * 
    * ERROR MANAGEMENT & UTILITY 
    * 
    //*************************************/
    
    private MessageBusDriverException unavailableConsumerTag(long givingUpTime, String header, long timeWaiting, InterruptedException ie) {
        final String method = "unavailableConsumerTag";
        
        String message = "We couldn't obtain a 'consumerTag' from the servers-brokers (via the basicConsume method) in " + timeWaiting + " milliseconds. " + 
                "There could be some issue with the network, or the brokers, which might be overloaded or suffering from some problem. " + 
                "We gave up at " + givingUpTime + " epoch, in milliseconds.";
        
        if (ie != null) {
            message += " Besides, there was a InterruptedException while we were waiting for the server to return the 'consumerTag'. The exception "
                    + "message was: " + ie.getMessage();
        }
        
        MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(message, className, method);
        exception.CODE = Errors.UNAVAILABLE_CONSUMER_TAG.getCode();
        exception.SHORT_DESCRIPTION = Errors.UNAVAILABLE_CONSUMER_TAG.getShortDescription();
        exception.LONG_DESCRIPTION = Errors.UNAVAILABLE_CONSUMER_TAG.getLongDescription();

        return exception;
    }
    
    /**************************************
    * 
    *  MAIN METHOD          
    * 
    //*************************************/
    
    /**
     * Polls the consumer for its 'consumerTag', sleeping 'wait / tries' milliseconds between up to 'tries' checks.
     * Throws a MessageBusDriverException if the tag is still unavailable, or if the wait is interrupted.
     */
    void checkConsumerTag(DefaultConsumer consumer) throws MessageBusDriverException {       
        // The tag is polled at most 'tries' times. A tag that appears early ends the loop at once.
        final String method = "checkConsumerTag";

        int rounds = 0;
        long timeWaiting = 0;
        
        while (consumer.getConsumerTag() == null && rounds < tries) {
            // wait / tries uses integer division. If wait is not a multiple of tries, the real
            // total falls short of 'wait', for example 1000 / 300 gives 3 ms per sleep and 900 ms
            // in all.
            timeWaiting += wait/tries;
            
            ++rounds;
            
            try {
                Thread.sleep(wait/tries);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once and is reported with the elapsed time so far
                // and the interrupt's message.
                throw unavailableConsumerTag(System.currentTimeMillis(), logHeader + method, timeWaiting, e);
            }
        }
        
        // Some aproximations here and there with the times on the 'WAIT' (and 'tries') property values and so..., but well,... 
        if (consumer.getConsumerTag() == null) {
            // This check runs after the loop because the tag may arrive during the last sleep.
            // Only a tag still missing after every round is an error.
            throw unavailableConsumerTag(System.currentTimeMillis(), logHeader + method, timeWaiting, null);
        }
        
        return;
    }
}
