package org.braretro.kernel;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.exceptions.CriticalObjectException;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.pojos.BoxBean;
import org.braretro.pojos.MessageBean;
import org.braretro.properties.PropertiesCache;

/* Resources manager is in charge of maintaining the publish and consume connections and the
 * repository of consumers (and their channels) created at runtime.
 */

public final class ResourcesManager {


    private static Logger logger = Logger.getLogger(ResourcesManager.class);

    // Class name
    private static String className = ResourcesManager.class.getSimpleName();
    
    // Log header
    private static String logHeader = new StringBuilder(" MESSAGING MANAGEMENT LIBRARY: ").append(className).append("#").toString();
    
    
    /* ******************** INSTANCE'S PROPERTIES ******************** */   
    
    // Heart beat period in seconds requested 
    private int requestedHeartbeat = 20;
    
    // Repository of connectivity data to all known nodes
    private ConnectionsTracker connsTracker = null;
    
    // Messaging management properties cache
    private PropertiesCache propertiesCache = null;
    
    /* Connections Factories created from the boxes read from the properties cache.
     */
    
    // To open Publishing Connections
    private HashMap<String, ConnectionFactory> publishConnsFactoriesMap = null;
    
    // To open Consuming Connections
    private HashMap<String, ConnectionFactory> consumeConnsFactoriesMap = null;
	
    /* Collection of Publish Connection objects created at runtime.
     * Key: this is composed of: <host address> + "-" + <port value>. It's the same name 
     * 		used as key in the repository of connectivity data.
     * 
     * Value: connection object.
     */
    private ConcurrentHashMap<String,Connection> realTimePublishContainer = null;
    
    /* Collection of Consume Connection objects created at runtime.
     * Key: this is composed of: <host address> + "-" + <port value>. It's the same name 
     * 		used as key in the repository of connectivity data.
     * 
     * Value: connection object.
     */
    private ConcurrentHashMap<String,Connection> realTimeConsumeContainer = null;
    
    /* Collection of consumers and their channels created at runtime.
     * Key: the client-owned consumer tag assigned to the consumer, which is supposed to be
     * 		unique for each object.
     * 
     * Value: consumer and channel object.
     */
    private ConcurrentHashMap<String,DefaultConsumer> realTimeConsumersRepository = null;
    
    
    /* ******************** LOCK OBJECTS ******************** */
    
    // Lock to make re-subscriptions or cancelations to be mutually exclusive
    private final Object generalReSubscriptionLock = new Object();
    
    
    
    
    
    /* ******************** CONSUMERS & CHANNELS MANAGEMENT ******************** */
    
    /* Adds the consumer to the repository under its client-owned consumer tag.
     * 
     * @returns The previous attached value or null if there wasn't
     */
    DefaultConsumer putConsumerAndChannelInRepository(DefaultConsumer consumer) {
    	
    	// putIfAbsent keeps the first consumer stored under a tag. A second consumer with the same
    	// tag is not stored, and the first one is returned. The cast requires every consumer
    	// passed here to be a CustomConsumer, and a null tag makes ConcurrentHashMap throw
    	// NullPointerException.
    	return realTimeConsumersRepository.putIfAbsent(((CustomConsumer)consumer).getClientOwnedConsumerTag(), consumer);
    	
    }
    

    /* Obtains the consumer that is already subscribed, given its client-owned consumer tag.
     * 
     * @returns The associated consumer, or null if the tag is null or empty
     */
    DefaultConsumer getConsumerAndChannelFromRepository(String clientOwnedConsumerTag) {
    	
    	if ((clientOwnedConsumerTag == null) || (clientOwnedConsumerTag.trim().isEmpty())) return null;
    	
    	return realTimeConsumersRepository.get(clientOwnedConsumerTag);
    	
    }
    
    
    /* Removes and cancels the consumer with the given client-owned consumer tag.
     * 
     * NOTICE: note in the code here that we do synchronize over the SAME lock used by the
     * re-subscriptions. That allows us to be sure that only one of them is running at any time.
     */
    void removeAndCancelConsumerAndChannel(String clientOwnedConsumerTag) {
    	
    	// Only the outer lock is taken here. That is enough to stop a cancelation from
    	// interleaving with a single or global re-subscription, since both of those also hold it.
    	synchronized (generalReSubscriptionLock) {
        	
    		doRemoveAndCancel(clientOwnedConsumerTag);
        	
		}
    	
    }
    

	/* ******************** RE-SUBSCRIPTIONS ******************** */
	
    /*
	 * It finds the consumer and channel given the 'clientOwnedConsumerTag'
	 * and re-subscribes it (them).
	 *      
	 * NOTICE: note in the code here that we do synchronize over the SAME lock 
	 * ('generalReSubscriptionLock') to run a global re-subscription. That allows
	 * us to be sure that only one re-subscription is running at any time.
	 */    
	void reSubscribe(String clientOwnedConsumerTag)
			throws MessageBusDriverException, CriticalObjectException {
		
		// The lock order is generalReSubscriptionLock first, then
		// connsTracker.consumeConnsModificationLock, and reSubscribeAll takes them in the same
		// order. Any code that takes both must keep this order, or two threads each holding one
		// lock can deadlock.
		synchronized (generalReSubscriptionLock) {
        	
			synchronized (connsTracker.consumeConnsModificationLock) {
				
				doReSubscribe(clientOwnedConsumerTag, false);
				
			}
        	
		}
		
	}
	
    
    /*
	 * It takes all the consumers and re-starts their subscriptions. Each one
	 * is removed from 'realTimeConsumersRepository' before its subscription
	 * is re-started.
	 * 
	 * The parameter 'cancelThemToo' tells whether to cancel the current 
	 * subscriptions or not, since we usually invoke this method at the moment
	 * when one or more connections are down and cancelations would be pointless.
	 * 
	 * NOTICE: note in the code here that we do synchronize over the SAME lock 
	 * ('generalReSubscriptionLock') to run a global re-subscription. That allows
	 * us to be sure that only one re-subscription is running at any time.
	 */
	void reSubscribeAll(boolean cancelThemToo) throws MessageBusDriverException,
			CriticalObjectException {
        
		String method = "reSubscribeAll";
		
    	CustomConsumer tmpConsumer = null;
    	
    	logger.trace(new StringBuilder(logHeader).append(method).append(": about to the resubscribe them all. ")
		.append("cancelThemToo? ").append(cancelThemToo).toString());

    	synchronized (generalReSubscriptionLock) {
        	
    		logger.trace(new StringBuilder(logHeader).append(method).append(": inside the sync block controlled by '")
    		.append("generalReSubscriptionLock'. ").toString());

    		synchronized (connsTracker.consumeConnsModificationLock) {
    			
	    		// ConcurrentHashMap iterators are weakly consistent. doReSubscribe can remove the
	    		// current entry during the loop without a ConcurrentModificationException, and an
	    		// entry put back under the same tag may or may not be visited again in this pass.
	    		for (Map.Entry<String, DefaultConsumer> entry : realTimeConsumersRepository.entrySet()) {
	    			
	    			tmpConsumer = (CustomConsumer) entry.getValue();
	
	    			logger.trace(new StringBuilder(logHeader).append(method).append(": we retrieved the consumer with key '")
	    			.append(entry.getKey()).append("':").append(tmpConsumer).toString());
	
	    			// The consumer's own tag equals the entry key, because
	    			// putConsumerAndChannelInRepository stores each consumer under
	    			// getClientOwnedConsumerTag(). A CriticalObjectException from doReSubscribe
	    			// leaves the loop, and the consumers not yet visited keep their old entries.
	    			doReSubscribe(tmpConsumer.getClientOwnedConsumerTag(), cancelThemToo);
	
	    		} // for
	    		
    		} // synchronized
    		
			logger.trace(new StringBuilder(logHeader).append(method).append(": we surpassed the loop that works ")
			.append("through the real-time consumers repository.").toString());

    		// Destroy references
    		tmpConsumer = null;
    		
    	} // synchronized

    }
	
    
    /*
	 * It aborts the Channel associated with the consumer regardless of whether 
	 * its Connection is dead (probably) or not.
	 */
	private void abortChannel(DefaultConsumer consumer, String clientOwnedConsumerTag) {

		String method = "abortChannel";

		try {

			// getChannel() can return null for a faked subscription. Every exception here,
			// including that NullPointerException, is logged and swallowed so the caller can go
			// on.
			consumer.getChannel().abort();

		} catch (IOException e) {

			logger.warn(new StringBuilder(logHeader).append(method).append(": there was a IOException ")
			.append("when we tried to abort() the channel. ").append("The exception message was: ")
			.append(e.getMessage()).toString());

		} catch (NullPointerException nullException) {

			logger.warn(new StringBuilder(logHeader).append(method).append(": ATTENTION: we're probably ")
			.append("subscribing for the first time a subscription that was FAKED because").append(" there weren't ")
			.append("consume connections available when the user app tried to subcribe. Its client-owned consumer ")
			.append("tag, marked with the word 'TEMPORARY' is: ").append(clientOwnedConsumerTag).toString());

			logger.warn(new StringBuilder(logHeader).append(method).append(": if the tag doesn't include the ")
			.append("'TEMPORARY' word we have something different going on. The").append("exception message ")
			.append("was: ").append(nullException.getMessage()).toString());

		} catch (Exception e) {

			logger.warn(new StringBuilder(logHeader).append(method).append(": there was a ")
			.append(e.getClass().getSimpleName()).append(" when we tried to abort() the channel. ")
			.append("The exception message was: ").append(e.getMessage()).toString());

		}

	}

    
    /*
	 * It cancels the Channel associated with the consumer. It
	 * doesn't remove the consumer from the Consumers Repository.
	 */
	private void doCancel(DefaultConsumer consumer) {

		String method = "doCancel";

		logger.trace(new StringBuilder(logHeader).append(method).append(": entering cancelConsumer... ").toString());

		// sanity check
		if (consumer != null)
			try {

				// Cancel the associated channel
				consumer.getChannel().basicCancel(consumer.getConsumerTag());

			} catch (IOException e) {

				logger.warn(new StringBuilder(logHeader).append(method).append(": there was a IOException ")
				.append("when we tried to cancel the channel associated with").append(" the consumer.").toString());

				logger.warn(new StringBuilder(logHeader).append(method).append(": the exception message was: ")
				.append(e.getMessage()).toString());

				// Let's try to abort the channel
				try {

					// This is the fallback after a failed cancel. Errors from abort are only
					// logged.
					consumer.getChannel().abort();

				} catch (Exception abortException) {

					logger.warn(new StringBuilder(logHeader).append(method).append(": there was a ")
					.append(abortException.getClass().getSimpleName()).append(" when we tried to abort() the channel. ")
					.append("The exception message was: ").append(abortException.getMessage()).toString());

				}

			} catch (NullPointerException nullException) {

				// getChannel() is read again only to show in the log whether it was null.
				logger.warn(new StringBuilder(logHeader).append(method).append(": there was a ")
				.append("NullPointerException when we tried to cancel the channel. Was it null? ")
				.append(consumer.getChannel()).append(" .The exception message was: ")
				.append(nullException.getMessage()).toString());

			} catch (Exception unexpectedException) {

				logger.warn(new StringBuilder(logHeader).append(method).append(": there was a ")
				.append(unexpectedException.getClass().getSimpleName()).append(" when we tried to cancel the channel. The message ")
				.append("was: ").append(unexpectedException.getMessage()).toString());

				logger.warn(new StringBuilder(logHeader).append(method).append(": the stacktrace is: ").toString());
				unexpectedException.printStackTrace();

			} // catch

		logger.trace(new StringBuilder(logHeader).append(method).append(": leaving cancelConsumer... ").toString());

	}

    
    /*
	 * It removes the entry from the Consumers Repository and then cancels the
	 * consumer's channel. This method is invoked
	 * 		- From the re-subscriptions: we want it remove the old references before 
	 * 			creating the new entry.
	 *      - From removeAndCancelConsumerAndChannel: a cancelation was explicitly
	 *          requested.
	 *          
	 * It returns a reference to the consumer removed (if it finds it). This is used, for example,
	 * by re-subscriptions where we capture which queue or exchange is the consumer working on.
	 */
	private DefaultConsumer doRemoveAndCancel(String clientOwnedConsumerTag) {

		String method = "doRemoveAndCancel";

		DefaultConsumer tmpConsumer = null;
		
		// Retrieve the associated consumer
		try {

			// ConcurrentHashMap.remove throws NullPointerException for a null tag. That exception
			// is caught, and the method returns null, just as for an unknown tag.
			tmpConsumer = realTimeConsumersRepository.remove(clientOwnedConsumerTag);

		} catch (NullPointerException nullException) {

			logger.warn(new StringBuilder(logHeader).append(method).append(": there was a ")
			.append("NullPointerException when we tried to retrieve the Consumer associated with")
			.append(" this client-owned consumer tag: '").append(clientOwnedConsumerTag)
			.append("' Usually, this should not happen. ").toString());

			logger.warn(new StringBuilder(logHeader).append(method).append(": the exception message was: ")
			.append(nullException.getMessage()).toString());

		}

		if (tmpConsumer != null) { // We have found it

			// Cancel the associated channel
			try {

				// basicCancel takes the server-side consumer tag, not the client-owned tag used as
				// the repository key.
				tmpConsumer.getChannel().basicCancel(tmpConsumer.getConsumerTag());

			} catch (IOException e) {

				logger.warn(new StringBuilder(logHeader).append(method).append(": there was a IOException ")
				.append("when we tried to cancel the channel associated with").append(" the consumer with ")
				.append("this client-owned consumer tag: '").append(clientOwnedConsumerTag)
				.append("' ,and this server side consumer tag: '").append(tmpConsumer.getConsumerTag())
				.append("' . It could be either a unexpected error or that the server side consumer ")
				.append("tag is unknown. ").toString());

				logger.warn(new StringBuilder(logHeader).append(method).append(": the exception message was: ")
				.append(e.getMessage()).toString());

				// If the cancel fails with IOException, the channel is aborted instead. The
				// consumer stays out of the repository either way.
				abortChannel(tmpConsumer, clientOwnedConsumerTag);

			} catch (NullPointerException nullException) {

				logger.warn(new StringBuilder(logHeader).append(method).append(": ATTENTION: we're probably ")
				.append("subscribing for the first time a subscription that was FAKED because").append(" there weren't ")
				.append("consume connections available when the user app tried to subcribe. Its client-owned consumer ")
				.append("tag, marked with the word 'TEMPORARY' is: ").append(clientOwnedConsumerTag).toString());

				logger.warn(new StringBuilder(logHeader).append(method).append(": if the tag doesn't include the ")
				.append("'TEMPORARY' word we have a subscription that was FAKED because ")
				.append("it's previous try of re-starting the push failed. The exception ")
				.append("message is probably null: ").append(nullException.getMessage()).toString());

			} catch (Exception unexpectedException) {

				logger.warn(new StringBuilder(logHeader).append(method).append(": there was a ")
				.append(unexpectedException.getClass().getSimpleName()).append(" when we tried to cancel the channel. The message ")
				.append("was: ").append(unexpectedException.getMessage()).toString());

				logger.warn(new StringBuilder(logHeader).append(method).append(": the stacktrace is: ").toString());
				unexpectedException.printStackTrace();

			} // catch

		} // if

		return tmpConsumer;

	}
	
	
    /*
	 * Analogous to the 'doRemoveAndCancel' method, but it only removes the 
	 * consumer from the repository, because this method is invoked
	 *      - From the re-subscriptions: because the Channels are already dead,
	 *          and cancelations would be pointless.
	 *          
	 * It returns a reference to the consumer removed (if it finds it). This is used, for example,
	 * by re-subscriptions where we capture which queue or exchange is the consumer working on.
	 */
	private DefaultConsumer doRemove(String clientOwnedConsumerTag) {

		String method = "doRemove";

		DefaultConsumer tmpConsumer = null;
		
		try {

			// Nothing is canceled here, because the channels are expected to be dead already. A
			// null tag is caught and gives null.
			tmpConsumer = realTimeConsumersRepository.remove(clientOwnedConsumerTag);

		} catch (NullPointerException e) {

			logger.warn(new StringBuilder(logHeader).append(method).append(": there was a ")
			.append("NullPointerException when we tried to retrieve the Consumer associated with")
			.append(" this client-owned consumer tag: '").append(clientOwnedConsumerTag)
			.append("' Usually, this should not happen. ").toString());

			logger.warn(new StringBuilder(logHeader).append(method).append(": the exception message was: ")
			.append(e.getMessage()).toString());

		}
		
		return tmpConsumer;

	}
    
    
    /*
     * Method for logging purposes only.
     */
    private void logReSubscribe(String code) {
    	
    	String method = "logReSubscribe";
    	
    	StringBuilder sb = new StringBuilder();

		sb.append(logHeader).append(method).append(
				new StringBuilder(": ATTENTION: WE'RE RESUBSCRIBING... KIND ")
				.append("OF SUBSCRIPTION: ").append(code).toString());

		logger.info(sb.toString());
    	
    }

	
    /*
	 * It finds the consumer and channel given the 'clientOwnedConsumerTag',
	 * removes it (cancelling it too if asked) and re-subscribes it (them).
	 *      
	 * NOTICE: note that we don't synchronize against anything in this method.
	 * We expect you to do it at the place where you invoke this method. 
	 */
	private void doReSubscribe(String clientOwnedConsumerTag, boolean cancelToo)
			throws MessageBusDriverException, CriticalObjectException {

		String method = "doReSubscribe";

		logger.trace(new StringBuilder(logHeader).append(method).append(": entering 'doReSubscribe'...").toString());
	
		// Drivers used to re-start the subscription
		RRNonDurables rrLoadBalanceManual = null;
		RRNonDurables rrLoadBalanceAuto = null;
		RRNonDurables rrWorkBalanceManual = null;
		RRNonDurables rrWorkBalanceAuto = null;
		BrCastNonDurables brCast = null;
		RouterNonDurables topicsRouter = null;
		RouterNonDurables keysRouter = null;
		CustomConsumer tmpConsumer = null;
	
		// Holder for the data we'll use to rebuild the subscription
		String exchangeName = null;
		String queueName = null;
		String creationMethod = null;
		LinkedBlockingQueue<MessageBean> resultsQueue = null;
		ArrayList<String> keysOrTopicsList = null;
	
		try {

			// Retrieve the data we'll use later
			if (cancelToo) {

				// The old entry is removed before the new subscription is started.
				// putConsumerAndChannelInRepository uses putIfAbsent, so a stale entry left under
				// the same client-owned tag would keep a new consumer for that tag out of the
				// repository.
				tmpConsumer = (CustomConsumer) doRemoveAndCancel(clientOwnedConsumerTag);

			} else {

				tmpConsumer = (CustomConsumer) doRemove(clientOwnedConsumerTag);

			}
			
			// If the consumer object was in the repo, we grab the data from it
			if (tmpConsumer != null) {

				queueName = tmpConsumer.getQueueName();

				exchangeName = tmpConsumer.getExchangeName();

				creationMethod = tmpConsumer.getCreationMethod();

				resultsQueue = tmpConsumer.getResultsQueue();

				keysOrTopicsList = tmpConsumer.getKeysOrTopicsList();

			} else {

				logger.error(new StringBuilder(logHeader).append(method)
						.append(": we tried to re-subscribe the subscription with this client-owned consumer tag: '")
						.append(clientOwnedConsumerTag)
						.append("' ,but could not find it in the consumers repository. This should not happen ever. ")
						.append("Please, check it out. ").toString());

				// Returning without an exception lets reSubscribeAll go on with the next consumer.
				return;

			} // if/else

			// Sanity checks
			if (((exchangeName == null) || exchangeName.trim().isEmpty())
					&& ((queueName == null) || queueName.trim().isEmpty())) {

				throw COExceptionAccessor
						.getDefault()
						.CriticalObjectExceptionFacade(
								"The 'exchangeName' and 'queueName' obtained from the old Consumer "
										+ "are null or empty. We cannot re-subscribe. Please, check this error out.",
								className, method);

			}
			// This check also guards the switch below, since a switch on a null String throws
			// NullPointerException.
			if ((creationMethod == null) || creationMethod.trim().isEmpty()) {

				throw COExceptionAccessor
						.getDefault()
						.CriticalObjectExceptionFacade(
								"The 'creationMethod' obtained from the old Consumer is null or empty. "
										+ "We cannot re-subscribe. Please, check this error out.",
								className, method);

			}
			// The old consumer's results queue is handed over, so the rebuilt subscription
			// delivers into the same queue object.
			if (resultsQueue == null) {

				throw COExceptionAccessor
						.getDefault()
						.CriticalObjectExceptionFacade(
								"The results queue grabbed from the old Consumer is null. That should not happen. "
										+ "We cannot resubscribe. Please, check this error out.",
								className, method);

			}

			// Re-subscribe
			try {
				switch (creationMethod) {
	
				// The two flags follow the case name, for the constructor and reStartPush alike.
				// The first is true for autoAck and false for manualAck; the second is true for
				// LoadBalance and false for WorkBalance. Each case string must match the creation
				// method stored in the consumer exactly.
				case "RoundRobin_LoadBalance_NonDurableQueue_manualAck_ContinuousPush":
	
					rrLoadBalanceManual = new RRNonDurables(connsTracker, this, propertiesCache, false, true);
	
					logReSubscribe(creationMethod);
	
					rrLoadBalanceManual.reStartPush(queueName, resultsQueue, 
							false, true, clientOwnedConsumerTag);

					rrLoadBalanceManual = null;
	
					break;
	
				case "RoundRobin_LoadBalance_NonDurableQueue_autoAck_ContinuousPush":
	
					rrLoadBalanceAuto = new RRNonDurables(connsTracker, this, propertiesCache, true, true);
	
					logReSubscribe(creationMethod);
					
					rrLoadBalanceAuto.reStartPush(queueName, resultsQueue, 
							true, true, clientOwnedConsumerTag);

					rrLoadBalanceAuto = null;
	
					break;
					
				case "RoundRobin_WorkBalance_NonDurableQueue_manualAck_ContinuousPush":
	
					rrWorkBalanceManual = new RRNonDurables(connsTracker, this, propertiesCache, false, false);
	
					logReSubscribe(creationMethod);
	
					rrWorkBalanceManual.reStartPush(queueName, resultsQueue, 
							false, false, clientOwnedConsumerTag);

					rrWorkBalanceManual = null;
	
					break;			
					
				case "RoundRobin_WorkBalance_NonDurableQueue_autoAck_ContinuousPush":
	
					rrWorkBalanceAuto = new RRNonDurables(connsTracker, this, propertiesCache, true, false);
	
					logReSubscribe(creationMethod);
					
					rrWorkBalanceAuto.reStartPush(queueName, resultsQueue, 
							true, false, clientOwnedConsumerTag);

					rrWorkBalanceAuto = null;
	
					break;
										
				case "PubSubBroadcast_NonDurableQueue_ContinuousPush":
	
					brCast = new BrCastNonDurables(connsTracker, this, propertiesCache);
	
					logReSubscribe(creationMethod);

					// Broadcast is rebuilt from the exchange name alone; queueName is not used
					// here.
					brCast.reStartPush(exchangeName, resultsQueue, clientOwnedConsumerTag);
	
					brCast = null;
	
					break;
					
				case "Routing_NonDurableQueue_ContinuousPush_topicsMode":
	
					topicsRouter = new RouterNonDurables(connsTracker, this, propertiesCache, "topics");
	
					logReSubscribe(creationMethod);
	
					// The routing modes also need the stored keys or topics list. The "topics" or
					// "keys" constructor argument selects how that list is used.
					topicsRouter.reStartPush(exchangeName, keysOrTopicsList, 
							resultsQueue, clientOwnedConsumerTag);
	
					topicsRouter = null;
	
					break;
					
				case "Routing_NonDurableQueue_ContinuousPush_keysMode":
	
					keysRouter = new RouterNonDurables(connsTracker, this, propertiesCache, "keys");
	
					logReSubscribe(creationMethod);
	
					keysRouter.reStartPush(exchangeName, keysOrTopicsList, resultsQueue, clientOwnedConsumerTag);
	
					keysRouter = null;
	
					break;
					
				default:
					
					// This exception is not caught below, and neither are the sanity-check
					// exceptions above. Each reaches the caller after the consumer has already
					// been removed from the repository.
					throw COExceptionAccessor.getDefault().CriticalObjectExceptionFacade(
							new StringBuilder("We don't recognize this subscription method: '").append(creationMethod)
							.append("' ,therefore, we cannot re-subscribe. Please, check this error out.").toString(), 
							className, method);
	
				} // switch
			} catch (MessageBusDriverException e) {

				logger.warn(new StringBuilder(logHeader)
						.append(method)
						.append(": there was a MessageBusDriverException when we tried to resuscribe. ")
						.append("We'll put a copy of the consumer back in the real time repository, since it was already removed. We will cancel the previous one just in case.")
						.append("This way we will allow the subscription to be resumed. Otherwise, it could be lost.")
						.toString());

				logger.warn(new StringBuilder(logHeader).append(method)
						.append(": exception's info: ").toString());
				logger.warn(new StringBuilder(logHeader).append(method)
						.append(": CODE: ").append(e.CODE).toString());
				logger.warn(new StringBuilder(logHeader).append(method)
						.append(": SHORT_DESCRIPTION: ")
						.append(e.SHORT_DESCRIPTION).toString());
				logger.warn(new StringBuilder(logHeader).append(method)
						.append(": LONG_DESCRIPTION: ")
						.append(e.LONG_DESCRIPTION).toString());
				logger.warn(new StringBuilder(logHeader).append(method)
						.append(": Message: ").append(e.getMessage()).toString());

				// Fake the subscription so that it can be resumed later
				KernelAuxiliary kAux = new KernelAuxiliary();

				// According to the warning above, this puts a faked subscription back under the
				// same client-owned tag, so a later re-subscription can resume it instead of
				// losing it. Such a faked subscription may have no channel, which is the
				// NullPointerException case logged in doRemoveAndCancel and abortChannel.
				kAux.fakeAPriorContinuousPush(queueName, exchangeName, creationMethod, resultsQueue,
						clientOwnedConsumerTag, this);

			} // try/catch

		} finally {

			// Let the garbage collector do its job
			tmpConsumer = null;
			
		} // try/finally
			
	} // doReSubscribe
    
	
	

	
	
	/* ******************** CONNECTIONS OPERATIONS ******************** */
	
	private void initConnsFactories() {
		
		ConnectionFactory tmpConnFactory = null;
		
		Set<Map.Entry<String, BoxBean>> boxesSet = PCacheAccessor.getDefault().getPublishBoxesSet(propertiesCache);
		
		for (Map.Entry<String, BoxBean> boxEntry : boxesSet) {
			
			tmpConnFactory = new ConnectionFactory();
			tmpConnFactory.setUsername(boxEntry.getValue().getUsername());
			tmpConnFactory.setPassword(boxEntry.getValue().getPassword());
			tmpConnFactory.setVirtualHost(boxEntry.getValue().getVirtualHost());
			tmpConnFactory.setHost(boxEntry.getValue().getHost());
			tmpConnFactory.setPort(boxEntry.getValue().getPort());
			// A connection timeout of 0 makes the client wait without limit while opening a
			// connection. The heartbeat is requested every 20 seconds, the value of
			// requestedHeartbeat.
			tmpConnFactory.setConnectionTimeout(0);
			tmpConnFactory.setRequestedHeartbeat(requestedHeartbeat);
			
			// The map is keyed by box code, and openPublishConnection looks the factory up by the
			// same code.
			publishConnsFactoriesMap.put(boxEntry.getKey(), tmpConnFactory);
			
		}
		
		// Consume factories go into a separate map, so publish and consume sides open their own
		// connections even for a box listed in both sets.
		boxesSet = PCacheAccessor.getDefault().getConsumeBoxesSet(propertiesCache);
		
		for (Map.Entry<String, BoxBean> boxEntry : boxesSet) {
			
			tmpConnFactory = new ConnectionFactory();
			tmpConnFactory.setUsername(boxEntry.getValue().getUsername());
			tmpConnFactory.setPassword(boxEntry.getValue().getPassword());
			tmpConnFactory.setVirtualHost(boxEntry.getValue().getVirtualHost());
			tmpConnFactory.setHost(boxEntry.getValue().getHost());
			tmpConnFactory.setPort(boxEntry.getValue().getPort());
			tmpConnFactory.setConnectionTimeout(0);
			tmpConnFactory.setRequestedHeartbeat(requestedHeartbeat);

			consumeConnsFactoriesMap.put(boxEntry.getKey(), tmpConnFactory);
			
		}
				
	}
	
	
	/* Tries to open all the connections at one go. It doesn't need to clean the previous
	 * connections or the contents of the containers because we've only to invoke it at 
	 * the bootstrapping execution of constructor.
	 * 
	 * NOTICE: note that we don't synchronize against anything in this method.
	 */
	private void initAllConnections() throws CriticalObjectException {

		String method = "initAllConnections";

		StringBuilder exceptionsMessages = new StringBuilder();

		// Publish boxes
		Set<Map.Entry<String, BoxBean>> boxesSet = PCacheAccessor.getDefault().getPublishBoxesSet(propertiesCache);

		// One counter serves both loops, so the numbering continues across them. For example, two
		// failed publish boxes and one failed consume box give "#1", "#2" and "#3".
		int errors = 0;

		for (Map.Entry<String, BoxBean> boxEntry : boxesSet) {

			// A failing box does not stop the loop. Every box is tried before any exception is
			// thrown.
			try {

				openPublishConnection(boxEntry.getKey());

			} catch (Exception e) {

				errors++;

				exceptionsMessages.append(
								new StringBuilder(" | Exception #").append(errors).append(": ( ")
								.append(e.getClass().getSimpleName()).append(" ) ").append(e.getMessage()).toString());

			} // try/catch

		}

		// Consume boxes
		boxesSet = PCacheAccessor.getDefault().getConsumeBoxesSet(propertiesCache);

		for (Map.Entry<String, BoxBean> boxEntry : boxesSet) {

			try {

				openConsumeConnection(boxEntry.getKey());

			} catch (Exception e) {

				errors++;

				exceptionsMessages.append(
								new StringBuilder(" | Exception #").append(errors).append(": ( ")
								.append(e.getClass().getSimpleName()).append(" ) ").append(e.getMessage()).toString());

			} // try/catch

		}

		// Raise an exception if any of the above failed
		if (exceptionsMessages.length() != 0) {

			throw COExceptionAccessor.getDefault().CriticalObjectExceptionFacade(new StringBuilder(
					"There were exceptions when we tried to init all the connections. This is the info we gathered: ")
					.append(exceptionsMessages.toString()).toString(), className, method);

		} // if

	}
    
    
    /*
	 * Centralized method for log purposes.
	 */
	void logShutdownCause(ShutdownSignalException cause) {

		String method = "logShutdownCause";

		StringBuilder sb = new StringBuilder();

		sb.append(logHeader).append(method)
				.append(": The application DID NOT order the shutdown due to ");

		Object reason = cause.getReason();

		// String.valueOf prints "null" when the cause carries no reason.
		sb.append(" Stated reason[").append(String.valueOf(reason)).append("]");

		sb.append(" Exception message[").append(cause.getMessage()).append("]");

		logger.warn(sb.toString());

	}


	/*
	 * It deals with the fact that a Publish Connection has been shutdown. We do
	 * not re-start channels here.
	 * 
	 * @param origin the place where this method was called: either from the 
	 * Connection ('connection') or from the Channel ('channel').
	 */
	void managePublishConnectionShutdown(String origin, ShutdownSignalException cause) {

		String method = "managePublishConnectionShutdown";

		// The reference attribute, depending on where the shutdown occurred, returns a
		// Channel or a Connection.
		Connection conn = null;
		// Any origin other than "connection" is treated as a Channel; a reference of the other
		// type gives ClassCastException.
		if (origin.equals("connection")) {

			// The key built below from host address and port, such as the host address followed by
			// "-5672", must match the key used in openPublishConnection. Otherwise the remove
			// finds nothing.
			conn = (Connection) cause.getReference();

		} else {

			conn = ((Channel) cause.getReference()).getConnection();

		}
		
		// Close the connection as brute as possible first (not too elegantly)
		conn.abort();
		
		// To remove it from the repository of connectivity data and real time connections
		String connId = new StringBuilder(conn.getAddress().getHostAddress()).append("-").append(conn.getPort()).toString();

		// Let's mark it as not available in the repository of connectivity data
		connsTracker.publishConnectionIsDead(connId);

		// Remove the (already aborted) connection from the real time container
		realTimePublishContainer.remove(connId);			

		// conn has already been aborted, but its address is still read for the log lines below.
		logger.warn(new StringBuilder(logHeader).append(method).append(": ").toString());

		logger.warn(new StringBuilder(logHeader).append(method)
				.append(": A PUBLISH Connection shut down. Its data are as follows: ")
				.append(" ------------- ").toString());

		logger.warn(new StringBuilder(logHeader).append(method).append(": => Canonical Host Name: ")
				.append(conn.getAddress().getCanonicalHostName()).toString());

		logger.warn(new StringBuilder(logHeader).append(method).append(": => Host Address: ")
				.append(conn.getAddress().getHostAddress()).toString());

		logger.warn(new StringBuilder(logHeader).append(method).append(": => Host Name: ")
				.append(conn.getAddress().getHostName()).toString());

		logger.warn(new StringBuilder(logHeader).append(method).append(": => String representation: ")
				.append(conn.getAddress().toString()).toString());

		logger.warn(new StringBuilder(logHeader).append(method).append(": => The custom id we defined: ")
				.append(connId).toString());

		logger.warn(new StringBuilder(logHeader).append(method)
				.append(": --------------------------------------------------------------- ").toString());

		logShutdownCause(cause);
		
	}
	
	
	/*
	 * It deals with the fact that a Consume Connection has been shutdown, re-subscribing
	 * all the consumers if the connectivity repository asks for it.
	 * 
	 * @param origin the place where this method was called: either from the 
	 * Connection ('connection') or from the Channel ('channel').
	 */
	void manageConsumeConnectionShutdown(String origin, ShutdownSignalException cause) 
	throws CriticalObjectException, MessageBusDriverException {

		String method = "manageConsumeConnectionShutdown";

		// The reference attribute, depending on where the shutdown occurred, returns a
		// Channel or a Connection.
		Connection conn = null;
		// Any origin other than "connection" is treated as a Channel; a reference of the other
		// type gives ClassCastException. The key built below must match the one used in
		// openConsumeConnection.
		if (origin.equals("connection")) {

			conn = (Connection) cause.getReference();

		} else {

			conn = ((Channel) cause.getReference()).getConnection();

		}
		
		// Close the connection as brute as possible first
		conn.abort();
		
		// To remove it from the repository of connectivity data and real time connections
		String connId = new StringBuilder(conn.getAddress().getHostAddress()).append("-").append(conn.getPort()).toString();
		
       	// It returns a flag indicating a total re-subscription
        boolean resubscribeAll = false;
    	
        // The tracker marks the connection as dead and answers whether all consumers must be
        // re-subscribed.
        resubscribeAll = connsTracker.consumeConnectionIsDead(connId);
		
		// Remove the (already aborted) connection from the real time container before the
		// re-subscription, so that a failed one cannot leave it there to refuse the reconnects.
		realTimeConsumeContainer.remove(connId);			

		// No cancelation is done, because the channels on the aborted connection are already gone.
		// An exception here skips the logs below.
		if (resubscribeAll) reSubscribeAll(false);

		logger.warn(new StringBuilder(logHeader).append(method).append(": ").toString());

		logger.warn(new StringBuilder(logHeader).append(method)
				.append(": A CONSUME Connection shut down. Its data are as follows: ")
				.append(" ------------- ").toString());

		logger.warn(new StringBuilder(logHeader).append(method).append(": => Canonical Host Name: ")
				.append(conn.getAddress().getCanonicalHostName()).toString());

		logger.warn(new StringBuilder(logHeader).append(method).append(": => Host Address: ")
				.append(conn.getAddress().getHostAddress()).toString());

		logger.warn(new StringBuilder(logHeader).append(method).append(": => Host Name: ")
				.append(conn.getAddress().getHostName()).toString());

		logger.warn(new StringBuilder(logHeader).append(method).append(": => String representation: ")
				.append(conn.getAddress().toString()).toString());

		logger.warn(new StringBuilder(logHeader).append(method).append(": => The custom id we defined: ")
				.append(connId).toString());

		logger.warn(new StringBuilder(logHeader).append(method)
				.append(": --------------------------------------------------------------- ").toString());

		logShutdownCause(cause);
		
	}
	
	
    /*
     * It adds a publish ShutdownListener to the connection passed.
     * 
     * @param conn Connection to add the listener to
     * 
     * @return The connection we received with the shutdown listener attached.
     */
    private Connection addShutdownListenerToPublishConn(Connection conn) {
        
    	// Create a Shutdown Listener and add it
        PubShutdownListenerCustomImpl listener = new PubShutdownListenerCustomImpl(this);
        conn.addShutdownListener(listener);
    	
        return conn;
        
    }
    
    
    /*
     * It returns a Connection with a shutdown listener attached to it.
     * This method is only a wrapper.
     * 
     * @param conn Connection to add the listener to
     * 
     * @return The connection we received with the shutdown listener attached.
     */
    private Connection addShutdownListenerToConsumeConn(Connection conn) {
            
    	// Create a Shutdown Listener and add it
        SubShutdownListenerCustomImpl listener = new SubShutdownListenerCustomImpl(this);
        conn.addShutdownListener(listener);
    	
        return conn;
        
    }
	
	
    /* Open a connection to the specified box, storing the new
     * connection in the map of publish real-time connections and marking it
     * as available in the repository of connectivity data, only if there is no other
     * connection stored to the same node (host and port).
     * 
     * @param boxCode The code that maps to the connection we want to open.
     * @returns nothing
     */
    void openPublishConnection(String boxCode) throws CriticalObjectException {

    	String method = "openPublishConnection";

    	Connection newConn = null;

    	// Proceed to open the new connection
    	try {

    		// An unknown boxCode makes get() return null, and newConnection() then throws a
    		// NullPointerException that is not wrapped. Past the catch, newConn is never null,
    		// since the IOException path throws.
    		newConn = publishConnsFactoriesMap.get(boxCode).newConnection();

    	} catch (IOException e) {

    		throw COExceptionAccessor
    				.getDefault()
    				.CriticalObjectExceptionFacade(
    						new StringBuilder(
    								"There was a IOException when we tried to open a new ")
    								.append("publish connection to the box '")
    								.append(boxCode)
    								.append("'. The exception message was: ")
    								.append(e.getMessage()).toString(), className,
    						method);

    	}

    	/*
    	 * If another connection to the same node is already stored, we close
    	 * the just created one.
    	 */
    	String connId = new StringBuilder(newConn.getAddress().getHostAddress())
        	.append("-").append(newConn.getPort()).toString();
    	
    	// If there already exists a connection to the node in the repository
        if (realTimePublishContainer.putIfAbsent(connId, newConn) != null) {
              
              // Proceed to close it
              try {

  				// A failure to close the duplicate is thrown, so in that case no shutdown listener
  				// is added to it.
  				newConn.close();
  				
  			} catch (IOException e) {
  				
  	    		throw COExceptionAccessor
  				.getDefault()
  				.CriticalObjectExceptionFacade(
  						new StringBuilder(
  								"There was a IOException when we tried to close ")
  								.append("the new publish connection opened to the box '")
  								.append(boxCode)
  								.append("'. The exception message was: ")
  								.append(e.getMessage()).toString(), className,
  						method);
  				
  			} catch (NullPointerException e) {

		            logger.warn(new StringBuilder(logHeader).append(method).append(": ")
		                    .append("the connection we were trying to close didn't ")
		                    .append("exist yet.").toString());
		        	
		        } // try/catch
        
        } else {
        
        	// Mark the connection as available in the repository of connectivity data
    		connsTracker.publishConnectionIsAvailable(connId);
    		
        } // if/else

    	/*
    	 * We add the shutdown listener to the connection regardless of 
    	 * whether it was put in the repository or not.
    	 */ 
		addShutdownListenerToPublishConn(newConn);

    }
    
    
    /* Open a connection to the specified box, storing the new
     * connection in the map of consume real-time connections and marking it
     * as available in the repository of connectivity data, only if there is no other
     * connection stored to the same node (host and port). Then it re-subscribes
     * the consumers if the repository of connectivity data asks for it.
     * 
     * @param boxCode The code that maps to the connection we want to open.
     * @returns nothing
     */
    void openConsumeConnection(String boxCode) 
    throws CriticalObjectException, MessageBusDriverException {
    	
		String method = "openConsumeConnection";
		
    	logger.trace(new StringBuilder(logHeader).append(method)
    	.append(": we're about to try to open a connection for this 'boxCode': ")
    	.append(boxCode).toString());
        
        Connection newConn = null;
        
        // Proceed to open the new connection
        try {
        
        	// Same rule as for publish: an unknown boxCode gives an unwrapped
        	// NullPointerException, and newConn is never null after the catch.
        	newConn = consumeConnsFactoriesMap.get(boxCode).newConnection();
        	
        } catch (IOException e) {
        	
            throw COExceptionAccessor.getDefault().CriticalObjectExceptionFacade(
                    new StringBuilder("There was a IOException when we tried to open a new ")
                    .append("consume connection to the box '").append(boxCode)
                    .append("'. The exception message was: ")
                    .append(e.getMessage()).toString(),
                    className, method);
            
        }
        
        logger.trace(new StringBuilder(logHeader).append(method)
        	.append(": supposedly, we have a new connection open. We will store it. IsOpen? ")
        	.append(newConn.isOpen()).toString());
        
    	/*
    	 * If another connection to the same node is already stored, we close
    	 * the just created one.
    	 */
    	String connId = new StringBuilder(newConn.getAddress().getHostAddress())
        	.append("-").append(newConn.getPort()).toString();
    	
    	// If there already exists a connection to the node in the repository
        if (realTimeConsumeContainer.putIfAbsent(connId, newConn) != null) {
              
              // Proceed to close it
              try {

  				newConn.close();
  				
  			} catch (IOException e) {
  				
  	    		throw COExceptionAccessor
  				.getDefault()
  				.CriticalObjectExceptionFacade(
  						new StringBuilder(
  								"There was a IOException when we tried to close ")
  								.append("the new consume connection opened to the box '")
  								.append(boxCode)
  								.append("'. The exception message was: ")
  								.append(e.getMessage()).toString(), className,
  						method);
  				
  			} catch (NullPointerException e) {

		            logger.warn(new StringBuilder(logHeader).append(method).append(": ")
		                    .append("the connection we were trying to close didn't ")
		                    .append("exist yet.").toString());
		        	
		        } // try/catch
        
        } else { // There wasn't any connection to that node stored
    		
    		/*
    		 * We retrieve which kind of re-subscription is needed for
    		 * this node
    		 */

    		String subscriptionAndMode = null;
    		// The returned string selects the re-subscription mode for this node. Only the three
    		// values below are handled, and any other value does nothing. A null value makes the
    		// switch throw NullPointerException, which the generic catch logs.
    		subscriptionAndMode = connsTracker.consumeConnectionIsAvailable(connId);
    		
    		logger.trace(new StringBuilder(logHeader).append(method)
    				.append(": subscription and mode: ").append(subscriptionAndMode).toString());

    		// We'd be trying resubscriptions in those situations
    		try {

	    		switch (subscriptionAndMode) {
	    		
	    			case "dontReSubscribe":
	
	    				// There was no re-subscription to be executed
	    				break;
	    				
	    			case "reSubscribeAll-cancelThem":
	    				
	        			reSubscribeAll(true);
	        			
	    				break;
	    				
	    			case "reSubscribeAll-dontCancelThem":
	    				
	        			reSubscribeAll(false);
	        			
	    				break;    			
	    			
	    		} // switch
				
			} catch (MessageBusDriverException e) {

				// Re-subscription errors are logged and not rethrown. The new connection therefore
				// stays stored and still gets its shutdown listener below.
				logger.warn(new StringBuilder(logHeader).append(method)
						.append(": there was a ")
						.append("MessageBusDriverException when we tried to resuscribe ")
						.append(" all the current subscriptions (remember: pairs of consumers and channels), ")
						.append("perhaps because the new connection just created has been broken ")
						.append(" immediately afterwards. The actual information follows: ")
						.toString());

				logger.warn(new StringBuilder(logHeader).append(method)
						.append(": CODE: ").append(e.CODE).toString());
				logger.warn(new StringBuilder(logHeader).append(method)
						.append(": SHORT_DESCRIPTION: ").append(e.SHORT_DESCRIPTION).toString());
				logger.warn(new StringBuilder(logHeader).append(method)
						.append(": LONG_DESCRIPTION: ").append(e.LONG_DESCRIPTION).toString());
				logger.warn(new StringBuilder(logHeader).append(method)
						.append(": Message: ").append(e.getMessage()).toString());

			} catch (Exception e) {
				
				// This also catches CriticalObjectException from reSubscribeAll and the
				// NullPointerException raised by a null mode.
				logger.warn(new StringBuilder(logHeader).append(method)
						.append(": there was a ")
						.append(e.getClass().getSimpleName()).append(" when we tried to resuscribe ")
						.append(" all the current subscriptions (remember: pairs of consumers and channels), ")
						.append("very likely because the new connection just created has been broken ")
						.append(" immediately afterwards. The actual information follows: ")
						.append(e.getMessage()).toString());
				
				logger.warn(new StringBuilder(logHeader).append(method)
						.append(": the stacktrace was: ").toString());
				
				e.printStackTrace();
				
			} // try/catch
    		
        } // if/else
        
    	/* We add the shutdown listener to the connection regardless of whether it was
    	 * put in the repository or not.
    	 */ 
		addShutdownListenerToConsumeConn(newConn);
    	
    }
    
    
    /* 
     * It retrieves a publish connection from the real-time connections repository.
     * If it fails for whatever reason, it will trigger an exception since we can't
     * do much if it occurs.
     */
    Connection getPublishConnection(String connId) throws CriticalObjectException {
    	
    	String method = "getPublishConnection";
    	
    	try {
    		
    		// An unknown id returns null. Only a null id throws here, and that is wrapped in
    		// CriticalObjectException.
    		return realTimePublishContainer.get(connId);
    		
    	} catch (Exception e) {
    		
    		throw COExceptionAccessor.getDefault().CriticalObjectExceptionFacade(new StringBuilder(
					"There was a ").append(e.getClass().getSimpleName())
					.append(" when we tried to get . ").append("a publish connection. The ")
					.append("exception message was: ").append(e.getMessage()).toString(), className,
					method);
    		
    	}
    	
    }

    
    /* 
     * It retrieves a consume connection from the real-time connections repository.
     * If it fails for whatever reason, it will trigger an exception since we can't
     * do much if it occurs.
     */
    Connection getConsumeConnection(String connId) throws CriticalObjectException {
    	
    	String method = "getConsumeConnection";
    	
    	try {
    		
    		// Same rule as getPublishConnection: an unknown id returns null, and a null id gives a
    		// wrapped CriticalObjectException.
    		return realTimeConsumeContainer.get(connId);
    		
    	} catch (Exception e) {
    		
    		throw COExceptionAccessor.getDefault().CriticalObjectExceptionFacade(new StringBuilder(
					"There was a ").append(e.getClass().getSimpleName())
					.append(" when we tried to get . ").append("a consume connection. The ")
					.append("exception message was: ").append(e.getMessage()).toString(), className,
					method);
    		
    	}
    	
    }    
    
    
    
    /* ******************** CONSTRUCTORS ******************** */

    // Class constructor, initialize the connections. It may not
    // have initialized them all.
    protected ResourcesManager(ConnectionsTracker connsTracker, PropertiesCache pCache) {
        
    	String method = "ResourcesManager";
    	
        this.connsTracker = connsTracker;
        
        propertiesCache = pCache;
        
        // These maps must exist before initConnsFactories and initAllConnections fill them.
        publishConnsFactoriesMap = new HashMap<String, ConnectionFactory>();
        consumeConnsFactoriesMap = new HashMap<String, ConnectionFactory>();
        
        realTimePublishContainer = new ConcurrentHashMap<String,Connection>();
        realTimeConsumeContainer = new ConcurrentHashMap<String,Connection>();
        
        // Consumers & channels repository        
        realTimeConsumersRepository = new ConcurrentHashMap<String, DefaultConsumer>();
        
        initConnsFactories();
        
        logger.trace(new StringBuilder(logHeader).append(method).append(
        		": the connection factories have been created.").toString());

    	// Tries to open all the connections it can
		try {
			
			// Failures are only logged, so construction always completes, even when no box is
			// reachable. The checks below report that case.
			initAllConnections();
			
		} catch (CriticalObjectException e) {
			
			logger.error(new StringBuilder(logHeader).append(method).append(
					": there has been a exception while initializing the " +
					"connections: ").append(e.getMessage()).toString());
			
		}
	
        /**
         * Let's warn the system administrators of a grave failure if the Java library
         * cannot connect to ANY box.
         */
        if (realTimePublishContainer.size() == 0) {
        	
        	logger.fatal(new StringBuilder(logHeader).append(method)
        			.append(": we could not open ").append("any publish connection to the boxes. ")
        			.append("This is really grave. We'll keep periodically trying to open the ")
        			.append("connections but, please, take a look at it.").toString());
        	
        }

        if (realTimeConsumeContainer.size() == 0) {
        	
        	logger.fatal(new StringBuilder(logHeader).append(method)
        			.append(": we could not open ").append("any consume connection to the boxes. ")
        			.append("This is really grave. We'll keep periodically trying to open the ")
        			.append("connections but, please, take a look at it.").toString());
        	
        }
                
        logger.trace(new StringBuilder(logHeader).append(method)
        		.append(": we finished initializing the connections.").toString());
        
    }
	
	
} // ResourcesManager
