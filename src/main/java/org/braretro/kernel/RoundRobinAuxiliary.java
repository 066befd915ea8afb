package org.braretro.kernel;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.errors.Errors;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.pojos.MessageBean;
import org.braretro.properties.PropertiesCache;

/**
 * Provide auxiliary methods for round-robin messaging over single queues.
 * 
 * Notice: This class is not thread-safe.
 */

final class RoundRobinAuxiliary{

	private static String className    = RoundRobinAuxiliary.class.getSimpleName();
	private static Logger logger       = Logger.getLogger(RoundRobinAuxiliary.class);
	private static String logHeader    = new StringBuilder("MESSAGING MANAGEMENT LIBRARY: ").append(className).append("#: ").toString();

	private ConnectionsTracker connsTracker  = null;
	private ResourcesManager resourcesManager = null;
	private PropertiesCache propertiesCache = null;
	 
	
	/**
	 *Creates a new instance of the RoundRobinAuxiliary class.
	 *                 
	 * @param cTracker - the connections tracker
	 *
	 * @param rManager - the resources manager
	 *
	 * @param pCache - the properties cache
	 */
	RoundRobinAuxiliary(	ConnectionsTracker cTracker,
							ResourcesManager rManager,
							PropertiesCache pCache){
		
		connsTracker = cTracker;
		resourcesManager = rManager;
		propertiesCache  = pCache;
		
	}
	
	
	
	/**
	 * Take part in declaring a queue, and in creating and configuring the queue channel, properly.
	 * If the queue is already declared, then nothing happens.
	 * 
	 * @param channel
	 * @param queueName
	 * @param durableQueue
	 * @param autoDeleteQueue
	 * @throws MessageBusDriverException
	 */
	private void declareQueue(Channel channel, String queueName, boolean durableQueue, boolean autoDeleteQueue) throws MessageBusDriverException{
		
		// The existence check runs on a separate publish channel, so the caller's channel is used
		// only for the declaration itself; an existing queue is left as it is and is never
		// redeclared.
		String method = "declareQueue";
		KernelAuxiliary kAux	= new KernelAuxiliary();
		Channel channelAux = null;
		channelAux         = kAux.createPublishChannel(resourcesManager, connsTracker);
				
		if (!kAux.checkQueue(channelAux,queueName)) {
		    
			//the queues declared here are not exclusive (private to a channel).
					    
			Map<String, Object> args = new HashMap<String, Object>();
					   
			//the TTL will be the default set in the properties file (global param) or -1 if not set.
			if (propertiesCache.getDefaultPerQueueMessageTTL()!=-1){					 
				// These are standard RabbitMQ queue arguments in milliseconds: x-message-ttl
				// limits how long each message may wait in the queue, and x-expires deletes the
				// queue after it has been unused that long. A value of -1 means the setting is
				// absent.
				args.put("x-message-ttl", propertiesCache.getDefaultPerQueueMessageTTL());		
			}
			
			if (propertiesCache.getDefaultQueueTTL()!=-1){					 
				args.put("x-expires", propertiesCache.getDefaultQueueTTL());		
			}
				  
			// An empty map is replaced by null, so the queue is declared with no extra arguments.
			if(args.isEmpty()){
				args = null;
			    
			}
					
			 	    
			try {
				// Arguments are queue name, durable, exclusive (always false here), auto-delete
				// and extra arguments. If the queue already exists with different settings, the
				// server rejects this and closes the channel, which surfaces as one of the
				// exceptions below.
				channel.queueDeclare(queueName, durableQueue, false, autoDeleteQueue, args);
			} 
			    catch (ShutdownSignalException sse) {
			    	
					// A shutdown signal is blamed on the channel, while an IOException is blamed
					// on the server or the network; callers can tell them apart by CODE.
					MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(new StringBuilder("There was a ShutdownSignalException when we tried to declare a queue in the channel and get its server-generated name. ")
		                              .append("The exception message was: ").append(sse.getMessage()).toString(),className,method);
					exception.CODE = Errors.DECLARING_QUEUE_CULPRIT_CHANNEL.getCode();
					exception.SHORT_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_CHANNEL.getShortDescription();
					exception.LONG_DESCRIPTION  = Errors.DECLARING_QUEUE_CULPRIT_CHANNEL.getLongDescription();
				    throw exception;
					}
			catch (IOException ioe) {
			    	
								
					MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(new StringBuilder("There was a IOException when we tried to declare a queue in the channel and get its server-generated name. ")
	                              .append("The exception message was: ").append(ioe.getMessage()).toString(),className,method);
					exception.CODE = Errors.DECLARING_QUEUE_CULPRIT_SERVER_OR_NET.getCode();
					exception.SHORT_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_SERVER_OR_NET.getShortDescription();
					exception.LONG_DESCRIPTION  = Errors.DECLARING_QUEUE_CULPRIT_SERVER_OR_NET.getLongDescription();
				    throw exception;
					
				}
		} //end if		
	
	} //closes declareQueue
	
	
	/**
	 * Take part in consuming from a (single) queue, and in creating and configuring the consumer channel properly. 
	 * 
	 * @param queueName
	 * @param resultsQueue
	 * @param durableQueue
	 * @param autoAck
	 * @param loadBalancing
	 * @return the subscribed consumer
	 * @throws MessageBusDriverException
	 */
	private CustomConsumer ContinuousPushLinking(String queueName, LinkedBlockingQueue<MessageBean> resultsQueue, boolean durableQueue,
			boolean autoAck,  boolean loadBalancing) throws MessageBusDriverException {
		
		String method = "ContinuousPushLinking";
		
		KernelAuxiliary kAux	= new KernelAuxiliary();
				
		Channel channel         = null;
		channel                 = kAux.createConsumeChannel(resourcesManager,connsTracker);
		
		CustomConsumer consumer = null;
		
		// Consumed queues are never auto-delete, so they outlive this consumer's subscription. A
		// failure up to the subscription closes the new channel before it is rethrown.
		try {
		declareQueue(channel,queueName,durableQueue,false);
		
		// A consumer is built only for non-durable queues. The four branches differ only in the
		// label passed to CustomConsumer, which encodes balancing mode and ack mode.
		if (loadBalancing){	
			if (autoAck && (!durableQueue)){	
			consumer = new CustomConsumer(queueName,null,"RoundRobin_LoadBalance_NonDurableQueue_autoAck_ContinuousPush" ,  channel,resultsQueue,resourcesManager);	
			}
		
			if ((!autoAck) && (!durableQueue)){				
				consumer = new CustomConsumer(queueName,null,"RoundRobin_LoadBalance_NonDurableQueue_manualAck_ContinuousPush" ,  channel,resultsQueue,resourcesManager);	
			}				
		}
		else{	
			if (autoAck && (!durableQueue)){					
				consumer = new CustomConsumer(queueName,null,"RoundRobin_WorkBalance_NonDurableQueue_autoAck_ContinuousPush"  ,  channel,resultsQueue,resourcesManager);	
			}
			
			if ((!autoAck) && (!durableQueue)){				
				consumer = new CustomConsumer(queueName,null,"RoundRobin_WorkBalance_NonDurableQueue_manualAck_ContinuousPush" ,  channel,resultsQueue,resourcesManager);	
			}	
		}

			// Prefetch must be set before basicConsume so it applies to the deliveries of this
			// subscription. It limits only unacknowledged messages, so with autoAck it has no
			// practical effect.
			try {
				if (!loadBalancing) {
					channel.basicQos(1);  //for work balance, we must instruct the MQ server(s) to deliver only one unacknowledged message to this consumer
				}
				else{
					channel.basicQos(0); //no limit
				}
			} 
			catch (IOException e) {
				MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(new StringBuilder("There was a IOException when we tried to change the basicQos property. The exception message was: ")
	                              .append(e.getMessage()).toString(),className,method);
					exception.CODE = Errors.CHANNEL_CONFIG_BASICQOS_PROBLEM.getCode();
					exception.SHORT_DESCRIPTION = Errors.CHANNEL_CONFIG_BASICQOS_PROBLEM.getShortDescription();
					exception.LONG_DESCRIPTION  = Errors.CHANNEL_CONFIG_BASICQOS_PROBLEM.getLongDescription();
				    throw exception;
			}
	 		
			kAux.basicConsume(channel,queueName,autoAck,consumer);	
		} catch (MessageBusDriverException e) {
			kAux.closeChannel(channel);
			throw e;
		}

		// The check runs after basicConsume because the server assigns the consumer tag only once
		// consumption has started.
		ConsumersReadyChecker checker = new  ConsumersReadyChecker();
		checker.checkConsumerTag(consumer);
 		return consumer; //null when the queue is durable
		
	}//ends ContinuousPushLinking

	
	/**
	 * Take part in pushing a message in a single queue.
	 * 
	 * @param queueName
	 * @param durableQueue
	 * @param message
	 * @throws MessageBusDriverException
	 */
	void BasicSend(String queueName, boolean durableQueue, byte[] message) throws MessageBusDriverException {
		
		String method                     = "BasicSend";	
		KernelAuxiliary kAux	          = new KernelAuxiliary();		
				
		Channel channel         = null;
		channel                 = kAux.createPublishChannel(resourcesManager,connsTracker);
		
		// The queue is declared before publishing because the default exchange ("") routes by
		// queue name. If the queue did not exist, the message would be dropped.
		try {
		declareQueue(channel,queueName,durableQueue,false);
					
			AMQP.BasicProperties properties = null;
			AMQP.BasicProperties.Builder propertiesBuilder = new AMQP.BasicProperties.Builder(); 
			
			//note that if the user does not set anything related to per-message TTL, that means that the messages will
			//be posted with NO TTL.	
			if ( propertiesCache.getDefaultPerMessageTTL()!=-1 ){
				// Expiration is a string of milliseconds, so a TTL of 30000 is sent as "30000".
				// The other three properties match those of MessageProperties.BASIC, so the only
				// difference from the else branch is the expiration.
				propertiesBuilder.expiration(String.valueOf(propertiesCache.getDefaultPerMessageTTL()));	
				propertiesBuilder.contentType("application/octet-stream");	
				propertiesBuilder.deliveryMode(1); //non-persistent	 (which is the default anyway)
				propertiesBuilder.priority(0); //it is the default anyway	
				properties = propertiesBuilder.build();
			}
			else{
				properties    = MessageProperties.BASIC;			
			}
		
			    try {
					channel.basicPublish("", queueName, properties, message);
				}
			  	catch (ShutdownSignalException sse) {
			    	
					MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(new StringBuilder("There was a ShutdownSignalException when we tried to publish (PubSub-Broadcast). ")
                              .append("The exception message was: ").append(sse.getMessage()).toString(),className,method);
					exception.CODE = Errors.PUBLISHING_CULPRIT_CHANNEL.getCode();
					exception.SHORT_DESCRIPTION = Errors.PUBLISHING_CULPRIT_CHANNEL.getShortDescription();
					exception.LONG_DESCRIPTION  = Errors.PUBLISHING_CULPRIT_CHANNEL.getLongDescription();				
					throw exception;
				}
				
				catch (IOException ioe) {
					
					MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(new StringBuilder("There was a IOException when we tried to publish (PubSub-Broadcast). ")
                              .append("The exception message was: ").append(ioe.getMessage()).toString(),className,method);
					exception.CODE = Errors.PUBLISHING_CULPRIT_SERVER_OR_NET.getCode();
					exception.SHORT_DESCRIPTION = Errors.PUBLISHING_CULPRIT_SERVER_OR_NET.getShortDescription();
					exception.LONG_DESCRIPTION  = Errors.PUBLISHING_CULPRIT_SERVER_OR_NET.getLongDescription();
				    throw exception;
				}
					
		} finally {
			// Each send opens its own publish channel, and it is closed here once the publish has
			// returned or failed.
			kAux.closeChannel(channel);
		}
	
	}//ends BasicSend
	
	
	
	/**
	 * Subscribes a consumer to the queue indicated by 'queueName'.
	 *
	 * @param queueName
	 * @param resultsQueue
	 * @param durable
	 * @param autoAck
	 * @param loadBalancing
	 * @return the consumer tag of the subscription
	 * @throws MessageBusDriverException
	 */
	String ContinuousPush (String queueName, LinkedBlockingQueue<MessageBean>  resultsQueue, boolean durable, 
			 boolean autoAck, boolean loadBalancing) throws MessageBusDriverException {

		String method                     = "ContinuousPush";
		CustomConsumer consumer = null;

		// ContinuousPushLinking returns null for durable queues, and every call below dereferences
		// the result.
		consumer = ContinuousPushLinking( queueName,  resultsQueue, durable,  autoAck,  loadBalancing );		
		logger.trace(new StringBuilder(logHeader).append(method).append(": the consumer with server-side consumer tag '")
				.append(consumer.getConsumerTag()).append("' has been subscribed ")
				.append(" to the queue '").append(queueName).append("'. ").toString());
		
		//the client-owned consumer tag is set to the one conceived by the server.		
		consumer.setClientOwnedConsumerTag(consumer.getConsumerTag());
		resourcesManager.putConsumerAndChannelInRepository(consumer);				
		logger.trace(new StringBuilder(logHeader).append(method).append(": the consumer with consumer tag '")
				.append(consumer.getConsumerTag()).append("' has been stored in the ")
				.append("repository. It keeps the pointer to its parent channel.  We will return that same tag to the client app.").toString());
					
		return consumer.getConsumerTag();
	
	}//end ContinuousPush
	
	
	/**
	 *Re-starts a ContinuousPush in the queue indicated by 'queueName', for a 
	 * consumer that had been registered under the client-owned consumer tag.
	 * 
	 * @param queueName
	 * @param resultsQueue
	 * @param durable
	 * @param autoAck
	 * @param loadBalancing
	 * @param clientOwnedConsumerTag
	 * @return the client-owned consumer tag
	 * @throws MessageBusDriverException
	 */
	String reContinuousPush(String queueName, LinkedBlockingQueue<MessageBean>  resultsQueue,boolean durable, 
			 boolean autoAck, boolean loadBalancing, String clientOwnedConsumerTag) throws MessageBusDriverException{
		
		String method                     = "reContinuousPush";

		CustomConsumer consumer = null;

		// The server issues a new consumer tag for the new channel. Only the client-owned tag
		// carries over from the earlier subscription.
		consumer = ContinuousPushLinking( queueName,  resultsQueue, durable,  autoAck,  loadBalancing );		
		logger.trace(new StringBuilder(logHeader).append(method).append(": the consumer with client-owned consumer tag '").append(clientOwnedConsumerTag)
				.append("' has been RE-subscribed").append(" to the queue '").append(queueName).append("'. Its consumer tag in the server side is: ")
				.append(consumer.getConsumerTag()).toString());

		//This time, reuse the same tag issued by the client.		
		consumer.setClientOwnedConsumerTag(clientOwnedConsumerTag);
		
		resourcesManager.putConsumerAndChannelInRepository(consumer);			
		logger.trace(new StringBuilder(logHeader).append(method).append(": the consumer with client-owned consumer tag '").append(clientOwnedConsumerTag)
				.append("' has been stored in the ").append("repository. It keeps the pointer to its parent channel.").toString());
		
		return consumer.getClientOwnedConsumerTag();

	}
	
	
	
	
	/**
	 *Warns the server(s) that the message with delivery tag 'deliveryTag' was properly processed.
	 * 
	 * @param clientOwnedConsumerTag - the consumer tag that identifies our subscription.
	 * @param deliveryTag - the identifier of the message to acknowledge
	 * @return true if everything goes fine, false if this method could not find
	 *         the subscription in the repository
	 * @throws MessageBusDriverException
	 *             if any error occurs
	 */
	boolean ackMessageProcessing(String clientOwnedConsumerTag, long deliveryTag)
			throws MessageBusDriverException {		
		
		String method                     = "ackMessageProcessing";

				
		DefaultConsumer consumer =  null;
		// The repository is keyed by the client-owned tag, not by the server-side consumer tag.
		consumer = resourcesManager.getConsumerAndChannelFromRepository(clientOwnedConsumerTag);
		
		// An unknown tag is reported as false rather than thrown, so callers must check the return
		// value.
		if (consumer==null){
			logger.warn(new StringBuilder(logHeader).append(method).append(": we could not find any subscription (consumer+channel) associated to the tag: ")
					.append(clientOwnedConsumerTag).append(" .Please, check it out. Are you sure the tag is correct? ").toString());
			return false;
		}
		
	  	try {
	  		logger.trace(new StringBuilder(logHeader).append(method).append(": about to execute 'consumer.getChannel().basicAck(deliveryTag,false);' ").toString());
	  		//the first argument is the delivery tag we want to acknowledge processing. The second argument
	  		//specifies that we are not grouping several acknowledgements of several deliveries into one acknowledgement
	  		consumer.getChannel().basicAck(deliveryTag,false);
	  		logger.trace(new StringBuilder(logHeader).append(method).append(": the acknowledgement was sent.").toString());
	     }
	    
	  	catch ( IOException | AlreadyClosedException e) {  
	  		
	  		MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(new StringBuilder("SEVERE ERROR: There was a ")
                                               .append(e.getClass().getSimpleName()).append(" when we tried to acknowledge the correct processing of the message with delivery tag ('")
                                               .append(deliveryTag).append("') corresponding to the subscription ")
                                               .append("(consumer+channel) identified with this consumer tag: '")
                                               .append(clientOwnedConsumerTag).append("'. The exception message was: ").append(e.getMessage()).toString(),
                                               className, method);
					exception.CODE = Errors.ACKNOWLEDGING_MESSAGE_REASON_UNKNOWN.getCode();
					exception.SHORT_DESCRIPTION = Errors.ACKNOWLEDGING_MESSAGE_REASON_UNKNOWN.getShortDescription();
					exception.LONG_DESCRIPTION  = Errors.ACKNOWLEDGING_MESSAGE_REASON_UNKNOWN.getLongDescription();
	  		throw exception;
		}
	    
		logger.trace(new StringBuilder(logHeader).append(method).append(": we instructed the Rabbit server(s) to get rid of the message with delivery tag '")
				.append(deliveryTag).append("', corresponsing to the subscription (consumer+channel) identified by this consumer tag: ").append(clientOwnedConsumerTag).toString());
	    return true;		
		
	}//ends ackMessageProcessing
	
	
}//ends RoundRobinAuxiliary.
