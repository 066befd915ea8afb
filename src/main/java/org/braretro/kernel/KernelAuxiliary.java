package org.braretro.kernel;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.errors.Errors;
import org.braretro.exceptions.CriticalObjectException;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.pojos.MessageBean;
import org.braretro.utils.ValidationUtils;

/**
 * This is a stateless helper for the kernel. It holds argument checks that raise
 * MessageBusDriverException carrying an Errors entry, channel creation with fallback, passive
 * existence checks, and registration of consumers whose subscription is deferred. The class is
 * final and its constructor protected, so only code in this package creates instances.
 */
public final class KernelAuxiliary {
	
	/**
	 * This class name.
	 */
	private static String className = KernelAuxiliary.class.getSimpleName();

	/**
	 * To log out (and centralize) all messages relative to this class.
	 */
	private static Logger logger = Logger.getLogger(KernelAuxiliary.class);
	/**
	 * Well-known header to identify messages.
	 */
	private static String logHeader = new StringBuilder("MESSAGING MANAGEMENT LIBRARY: ").append(className).append("#").toString(); 

	/**
	 * Auxiliary constructor.
	 */
    protected KernelAuxiliary() {

	}

	/**
	 * Performs some validation of the target destination parameter, if simple strings are delivered.
	 * 
	 * @param destination	the destination to validate.
	 * @throws MessageBusDriverException if the destination is not usable.
	 */
	protected void checkDestination(String destination) throws MessageBusDriverException {
		String method = "checkDestination";
        ValidationUtils valUtil = new ValidationUtils();
        // usableString alone decides. A null destination is reported too and shows as "null" in
        // the message, since StringBuilder appends null that way.
        if (!valUtil.usableString(destination))
        {
			//Prevent an unusable destination to be used. Probably a programming error.
			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade(new StringBuilder("The destination provided is not valid: ").
					append(destination).toString(), className, method);
			// The facade builds the exception from the message and origin only. Code and
			// descriptions are then set on its public fields, and callers such as giveMeAnyChannel
			// read them back from there.
			exception.CODE = Errors.ILLEGAL_DESTINATION.getCode();
			exception.SHORT_DESCRIPTION = Errors.ILLEGAL_DESTINATION.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.ILLEGAL_DESTINATION.getLongDescription();
			
           	throw exception; 
        }
	}
	
	/**
	 * Performs some validation of the routing key or topics pattern parameter, if simple strings are
	 * delivered.
	 * 
	 * @param keyOrTopics	the key or topics pattern to validate.
	 * @throws MessageBusDriverException if the key or topics pattern is not usable.
	 */
	protected void checkKeyOrTopicsPattern(String keyOrTopics) throws MessageBusDriverException {
		String method = "checkKeyOrTopicsPattern";
        ValidationUtils valUtil = new ValidationUtils();
        // The same usableString rule applies here, reported as
        // ILLEGAL_ROUTING_KEY_OR_ROUTING_TOPICS_PATTERN.
        if (!valUtil.usableString(keyOrTopics))
        {
			//Prevent an unusable key or topics pattern to be used. Probably a programming error.
			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade(new StringBuilder("The key or topics pattern provided is not valid: ").
					append(keyOrTopics).toString(), className, method);
			exception.CODE = Errors.ILLEGAL_ROUTING_KEY_OR_ROUTING_TOPICS_PATTERN.getCode();
			exception.SHORT_DESCRIPTION = Errors.ILLEGAL_ROUTING_KEY_OR_ROUTING_TOPICS_PATTERN.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.ILLEGAL_ROUTING_KEY_OR_ROUTING_TOPICS_PATTERN.getLongDescription();
			
           	throw exception; 
        }
	}
	
	/**
	 * Performs some validation of the key or topics list parameter, if simple strings are
	 * delivered.
	 * 
	 * @param keyOrTopicsList	the list of keys or topics patterns to validate.
	 * @throws MessageBusDriverException if any of the keys or topics patterns is not usable.
	 */
	protected void checkKeysOrTopicsList(ArrayList<String> keyOrTopicsList) throws MessageBusDriverException {
		String method = "checkKeysOrTopicsList";
        ValidationUtils valUtil = new ValidationUtils();
        // An empty list passes with no checks. A null list fails here with a NullPointerException
        // rather than a MessageBusDriverException. The first unusable element stops the loop, so
        // later elements are not inspected.
        for (String keyOrTopics : keyOrTopicsList)
    	{
            if (!valUtil.usableString(keyOrTopics))
            {
    			//Prevent an unusable key or topics pattern to be used. Probably a programming error.
    			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
    					MessageBusDriverExceptionFacade(new StringBuilder("One of the key or topics patterns provided is not valid: ").
    					append(keyOrTopics).toString(), className, method);
    			exception.CODE = Errors.ILLEGAL_ROUTING_KEY_OR_ROUTING_TOPICS_PATTERN.getCode();
    			exception.SHORT_DESCRIPTION = Errors.ILLEGAL_ROUTING_KEY_OR_ROUTING_TOPICS_PATTERN.getShortDescription();
    			exception.LONG_DESCRIPTION = Errors.ILLEGAL_ROUTING_KEY_OR_ROUTING_TOPICS_PATTERN.getLongDescription();
    			
    	   	throw exception; 
    	   }
    	}
	}
	
	
	/**
	 * This method checks whether the Array of bytes passed as
	 * a parameter, intended to be sent as a message, is not null.
	 * 
	 * @param	message	the array of bytes to validate.
	 * @throws MessageBusDriverException if the message is null.
	 */
	protected void checkMessage(byte[] message)
			throws MessageBusDriverException {
		String method = "checkMessage";

		// Only null is rejected; a zero-length array passes this check.
		if (message == null) {

			//Prevent an empty message to be sent. Probably a programming error.
			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade("The message about to send is null. We won't send it. ", className, method);
			exception.CODE = Errors.NULL_MESSAGE.getCode();
			exception.SHORT_DESCRIPTION = Errors.NULL_MESSAGE.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.NULL_MESSAGE.getLongDescription();
			
           	throw exception; 
		}
		
	}

	
	/**
	 * It checks whether the passed LinkedBlockingQueue to be used as a callback object for the fetched messages
	 * has been provided, which is mandatory. I case it wouldn't be, there's a flaw in
	 * the client application and a proper exception is thrown, indicating the code involved.
	 * 
	 * @param	queue	the queue to check.
	 * @throws MessageBusDriverException if the callback object queue is null.
	 */
	protected void checkCallbackQueue(LinkedBlockingQueue<MessageBean> queue) throws MessageBusDriverException {
		String method = "checkCallbackQueue";

		// Only null is rejected; the queue's capacity and contents are not checked.
		if (queue == null) {

			//Prevent the lack of a queue as a callback object to be assigned. Probably a programming error.
			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade("The queue passed as a callback object is null. We won't use it. ", className, method);
			exception.CODE = Errors.NULL_QUEUE.getCode();
			exception.SHORT_DESCRIPTION = Errors.NULL_QUEUE.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.NULL_QUEUE.getLongDescription();
			
           	throw exception; 
		}
	
	}



	
	
	/**
	 * This method checks whether a certain exchange exists, using
	 * an auxiliary channel passively just to check that.
	 * After a successful checkup, it closes the channel.
	 * 
	 * @param	channel	the channel to be used to check the exchange.
	 * @param	exchangeName	the name of the exchange to check.
	 * @return	true if the exchange exists; false otherwise.
	 */
	protected boolean checkExchange(Channel channel, String exchangeName) {
		String method = "checkExchange";
		
		try {
			// A missing exchange makes the broker answer the passive declare with a channel error.
			// The client surfaces that as IOException, and the channel is closed by the broker,
			// which is why callers hand in a throwaway channel. Any other IOException also ends as
			// false, so a network failure reads as "does not exist". ShutdownSignalException is
			// unchecked and not caught here, so it reaches the caller.
			channel.exchangeDeclarePassive(exchangeName);
			logger.trace(new StringBuilder(logHeader).append(method).
					append(": it seems the exchange '").append(exchangeName).
					append("' already exists.").toString());
			//Any time a channel is used for an operation that shouldn't alter
			//the AMQP channel status, it is closed immediately so it isn't reused
			//for a next *effective* operation (I.e.: an attempt to publish, etc.).
			try
			{
				// Only the true path closes the channel here. After either outcome the caller must
				// not use the channel again.
				closeChannel(channel);
			}
			catch (Exception e)
			{
				logger.warn(new StringBuilder(logHeader).append(method).
						append(": there was a ").append(e.getClass().getSimpleName()).
						append(" when we tried to ").append("close the auxiliary channel. The exception message was: ").
						append(e.getMessage()).toString());
			}
			return true;
		} catch (IOException ioexcep) {
				logger.trace(new StringBuilder(logHeader).append(method).
						append(": it seems the exchange '").append(exchangeName).
						append("' does not exist yet.").toString());
		}
		return false;
	}
	
	
	/**
	 * This method checks whether a certain queue exists, using
	 * an auxiliary channel passively just to check that.
	 * After a successful checkup, it closes the channel.
	 * 
	 * @param	channel	the channel to be used to check the queue.
	 * @param	queueName	the name of the queue to check.
	 * @return	true if the queue exists; false otherwise.
	 */
	protected boolean checkQueue(Channel channel, String queueName) {
		String method = "checkQueue";
		
		try {
			// The same rules as in checkExchange apply. A missing queue comes back as IOException
			// and closes the channel on the broker side, and any IOException yields false.
			channel.queueDeclarePassive(queueName);
			logger.trace(new StringBuilder(logHeader).append(method).
					append(": it seems the queue '").append(queueName).
					append("' already exists.").toString());
			//Any time a channel is used for an operation that shouldn't alter
			//the AMQP channel status, it is closed immediately so it isn't reused
			//for a next *effective* operation (I.e.: an attempt to publish, etc.).
			try
			{
				closeChannel(channel);
			}
			catch (Exception e)
			{
				logger.warn(new StringBuilder(logHeader).append(method).
						append(": there was a ").append(e.getClass().getSimpleName()).
						append(" when we tried to ").append("close the auxiliary channel. The exception message was: ").
						append(e.getMessage()).toString());
			}
			return true;
		} catch (IOException ioexcep) {
				logger.trace(new StringBuilder(logHeader).append(method).
						append(": it seems the queue '").append(queueName).
						append("' does not exist yet.").toString());
		}
		return false;
	}
	
	
	/**
	 * This method tries to create a channel within the publish connection
	 * the connections tracker currently points to.
	 * 
	 * @param	rManager	the kernel-scoped resources manager instance.
	 * @param	cTracker	the main kernel data tracker.
	 * @throws MessageBusDriverException if 
	 * 		   {@link com.rabbitmq.client.Connection#createChannel() createChannel} raised 
	 * 		   a {@link com.rabbitmq.client.ShutdownSignalException ShutdownSignalException}
	 * 		   or a {@link java.io.IOException IOException}, or if there's no publish connection
	 * 		   available (org.braretro.exceptions.CriticalObjectException).
	 * @return The created channel.
	 */
	protected Channel createPublishChannel(ResourcesManager rManager, ConnectionsTracker cTracker) throws MessageBusDriverException {	
		String method = "createPublishChannel";
		try {
			// The connection is looked up through the tracker's current effective publish box. A
			// CriticalObjectException from the resources manager is reported as
			// PUBLISH_CONNECTIONS_EXHAUSTED.
			return rManager.getPublishConnection(cTracker.getEffectivePublishBox()).createChannel();
		} catch (ShutdownSignalException sse) {

			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade(new StringBuilder("There was a ShutdownSignalException when we tried to create a PUBLISH channel. The exception message was: ").
					append(sse.getMessage()).toString(), className, method);
			// A shutdown signal blames the connection and an IOException blames the server or
			// network. Callers can tell these cases apart only through CODE.
			exception.CODE = Errors.CREATING_CHANNEL_CULPRIT_CONN.getCode();
			exception.SHORT_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getLongDescription();
			
           	throw exception; 
		} catch (IOException e) {

			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade(new StringBuilder("There was a IOException when we tried to create a PUBLISH channel. The exception message was: ").
					append(e.getMessage()).toString(), className, method);
			exception.CODE = Errors.CREATING_CHANNEL_CULPRIT_SERVER_OR_NET.getCode();
			exception.SHORT_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_SERVER_OR_NET.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_SERVER_OR_NET.getLongDescription();
			
           	throw exception; 
		} catch (CriticalObjectException e) {

			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade(new StringBuilder("There was a CriticalObjectException when we tried to create a PUBLISH channel. The exception message was: ").
					append(e.getMessage()).toString(), className, method);
			exception.CODE = Errors.PUBLISH_CONNECTIONS_EXHAUSTED.getCode();
			exception.SHORT_DESCRIPTION = Errors.PUBLISH_CONNECTIONS_EXHAUSTED.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.PUBLISH_CONNECTIONS_EXHAUSTED.getLongDescription();
			
           	throw exception; 
		}
	}

	
	/**
	 * This method tries to create a channel within the consume connection
	 * the connections tracker currently points to.
	 * 
	 * @param	rManager	the kernel-scoped resources manager instance.
	 * @param	cTracker	the main kernel data tracker.
	 * @throws MessageBusDriverException if 
	 * 		   {@link com.rabbitmq.client.Connection#createChannel() createChannel} raised 
	 * 		   a {@link com.rabbitmq.client.ShutdownSignalException ShutdownSignalException}
	 * 		   or a {@link java.io.IOException IOException}, or if there's no consume connection
	 * 		   available (org.braretro.exceptions.CriticalObjectException).
	 * @return The created channel.
	 */
	protected Channel createConsumeChannel(ResourcesManager rManager, ConnectionsTracker cTracker) throws MessageBusDriverException {	
		String method = "createConsumeChannel";
		try {
			// This mirrors createPublishChannel on the consume side. A missing connection maps to
			// CONSUME_CONNECTIONS_EXHAUSTED instead.
			return rManager.getConsumeConnection(cTracker.getEffectiveConsumeBox()).createChannel();
		} catch (ShutdownSignalException sse) {

			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade(new StringBuilder("There was a ShutdownSignalException when we tried to create a CONSUME channel. The exception message was: ").
					append(sse.getMessage()).toString(), className, method);
			exception.CODE = Errors.CREATING_CHANNEL_CULPRIT_CONN.getCode();
			exception.SHORT_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getLongDescription();
			
           	throw exception; 
		} catch (IOException e) {

			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade(new StringBuilder("There was a IOException when we tried to create a CONSUME channel. The exception message was: ").
					append(e.getMessage()).toString(), className, method);
			exception.CODE = Errors.CREATING_CHANNEL_CULPRIT_SERVER_OR_NET.getCode();
			exception.SHORT_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_SERVER_OR_NET.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_SERVER_OR_NET.getLongDescription();
			
           	throw exception; 
		} catch (CriticalObjectException e) {

			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade(new StringBuilder("There was a CriticalObjectException when we tried to create a CONSUME channel. The exception message was: ").
					append(e.getMessage()).toString(), className, method);
			exception.CODE = Errors.CONSUME_CONNECTIONS_EXHAUSTED.getCode();
			exception.SHORT_DESCRIPTION = Errors.CONSUME_CONNECTIONS_EXHAUSTED.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.CONSUME_CONNECTIONS_EXHAUSTED.getLongDescription();
			
           	throw exception; 
		}
	}
	
	
	
			/**
			 * It performs the basicConsume (subscribe) operation, checking normal exceptions
			 * and returning the subscribed consumer tag.
			 * 
			 * @param	channel	the channel to be used within the subscribe operation.
			 * @param	queueName	the queue name already declared.
			 * @param	autoAck	whether the messages fetched this way won't need to explicitly ack (leading to a loss of the message 
			 * 								during network problems while receiving it).
			 * @param	consumer	the consumer implementation.
			 * @throws MessageBusDriverException if the basicConsume operation 
			 * 		   raised a {@link java.io.IOException IOException} or a
			 * 		   {@link com.rabbitmq.client.ShutdownSignalException ShutdownSignalException}.
			 */
	protected String basicConsume(Channel channel,
								  String queueName,
								  boolean autoAck,
								  DefaultConsumer consumer)
			throws MessageBusDriverException {
		String method = "basicConsume";
		try
		{
			// The three-argument basicConsume lets the broker generate the consumer tag, and that
			// tag is returned. With autoAck true the broker treats each message as acknowledged
			// once it is delivered.
			return channel.basicConsume(queueName, autoAck, consumer);
		}
		catch (ShutdownSignalException sse)
		{

			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade(new StringBuilder("There was a ShutdownSignalException when we tried to execute a basicConsume using the current channel. The exception message was: ").
									  append(sse.getMessage()).toString(), className, method);
			exception.CODE = Errors.BASICCONSUME_CULPRIT_CHANNEL.getCode();
			exception.SHORT_DESCRIPTION = Errors.BASICCONSUME_CULPRIT_CHANNEL.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.BASICCONSUME_CULPRIT_CHANNEL.getLongDescription();
			
		   	throw exception; 
		}
		catch (IOException ioe)
		{

			MessageBusDriverException exception = MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade(new StringBuilder("There was a IOException when we tried to execute a basicConsume using the current channel. The exception message was: ").
									  append(ioe.getMessage()).toString(), className, method);
			exception.CODE = Errors.BASICCONSUME_CULPRIT_SERVER_OR_NET.getCode();
			exception.SHORT_DESCRIPTION = Errors.BASICCONSUME_CULPRIT_SERVER_OR_NET.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.BASICCONSUME_CULPRIT_SERVER_OR_NET.getLongDescription();
			
		   	throw exception; 
		}
	}
	
	
	
	
	
		/**
		 * Fakes a continuous push: a consumer that is not subscribed yet is stored in the
		 * repository under a temporary client-owned consumer tag, so it can be actually
		 * subscribed as soon as there's a consume connection available.
		 * 
		 * @param	queueName	the queue name to be consumed.
		 * @param	exchangeName	the exchange name to be consumed.
		 * @param	creationMethod	the creation method (queue or exchange)
		 * @param	resultsQueue	the queue the messages will be collected into.
		 * @param	rManager	the kernel's resources manager.
		 * @return	the temporary consumer tag of the push command
		 */
	protected String fakeContinuousPush(String queueName, 
										String exchangeName,
										String creationMethod,
										LinkedBlockingQueue<MessageBean> resultsQueue,
										ResourcesManager rManager) {
		
		String method = "fakeContinuousPush";
		//We create the consumer to be faked.
		CustomConsumer consumer = new CustomConsumer(queueName,
													 exchangeName,
													 creationMethod,
													 null,
													 resultsQueue,
													 rManager);
		logger.trace(new StringBuilder(logHeader).append(method).
				append(": we're FAKING a push and we fake the consumer. It will be actually subscribed as soon as ").
				append("there's a consume connection available. We will subcribe then to the exchange '").append(exchangeName).
				append("' or queue '").append(queueName).append("'. ").
				append("(The non-null one) ").toString());
		String fakeCOConsumerTag = null;
		//The tag looks like: TEMPORARY_<queue or exchange>_<current millis>_<random UUID>
		StringBuilder fakeTagBuilder = new StringBuilder();	
		// For queueName "orders" and a null exchange the tag reads
		// TEMPORARY_orders_<millis>_<uuid>. If both names are non-null they are joined with no
		// separator, queue first. If both are null the tag starts with "TEMPORARY__". The UUID,
		// not the timestamp, keeps tags distinct for calls made within the same millisecond.
		fakeTagBuilder.append("TEMPORARY_");
		if (queueName != null) {
			fakeTagBuilder.append(queueName);
		}
		if (exchangeName != null) {
			fakeTagBuilder.append(exchangeName);
		}
		fakeTagBuilder.append("_");
		fakeTagBuilder.append(System.currentTimeMillis());
		fakeTagBuilder.append("_");
		fakeTagBuilder.append(UUID.randomUUID());
		fakeCOConsumerTag = fakeTagBuilder.toString();
		// The tag is set before the consumer is stored, so the stored entry already carries the
		// tag that is returned to the client app.
		consumer.setClientOwnedConsumerTag(fakeCOConsumerTag);
		//We store the temporary tag in the expected repository.
		rManager.putConsumerAndChannelInRepository(consumer);
		logger.trace(new StringBuilder(logHeader).append(method).
				append(": the temporary FAKED consumer with temporary client-owned consumer tag '").append(fakeCOConsumerTag).
				append("' has been stored in the repository. We will return that same tag to the client app.").toString());
		return fakeCOConsumerTag;
	}




	/**
		 * Fakes a continuous push with routing keys or topics: a consumer that is not subscribed
		 * yet is stored in the repository under a temporary client-owned consumer tag, so it can be
		 * actually subscribed as soon as there's a consume connection available.
		 * 
		 * @param	queueName	the queue name to be consumed.
		 * @param	exchangeName	the exchange name to be consumed.
		 * @param	creationMethod	the creation method (queue or exchange)
		 * @param	keysOrTopicsList	the routing keys or topics list
		 * @param	resultsQueue	the queue the messages will be collected into.
		 * @param	rManager	the kernel's resources manager.
		 * @return	the temporary consumer tag of the push command
		 */
	protected String fakeRoutingContinuousPush(String queueName, 
										String exchangeName,
										String creationMethod,
										ArrayList<String> keysOrTopicsList,
										LinkedBlockingQueue<MessageBean> resultsQueue,
										ResourcesManager rManager) {
		
		// keysOrTopicsList is handed to the consumer as given; this method does not run
		// checkKeysOrTopicsList on it.
		String method = "fakeRoutingContinuousPush";
		//We create the consumer to be faked.
		CustomConsumer consumer = new CustomConsumer(queueName,
													 exchangeName,
													 creationMethod,
													 null,
													 resultsQueue,
													 rManager,
													 keysOrTopicsList);
		logger.trace(new StringBuilder(logHeader).append(method).
				append(": we're FAKING a push and we fake the consumer. It will be actually subscribed as soon as ").
				append("there's a consume connection available. We will subcribe then to the exchange '").append(exchangeName).
				append("' or queue '").append(queueName).append("'. ").
				append("(The non-null one) ").toString());
		String fakeCOConsumerTag = null;
		//The tag looks like: TEMPORARY_<queue or exchange>_<current millis>_<random UUID>
		StringBuilder fakeTagBuilder = new StringBuilder();	
		// The tag is built exactly as in fakeContinuousPush; keep the two in step if the format
		// changes.
		fakeTagBuilder.append("TEMPORARY_");
		if (queueName != null) {
			fakeTagBuilder.append(queueName);
		}
		if (exchangeName != null) {
			fakeTagBuilder.append(exchangeName);
		}
		fakeTagBuilder.append("_");
		fakeTagBuilder.append(System.currentTimeMillis());
		fakeTagBuilder.append("_");
		fakeTagBuilder.append(UUID.randomUUID());
		fakeCOConsumerTag = fakeTagBuilder.toString();
		consumer.setClientOwnedConsumerTag(fakeCOConsumerTag);
		//We store the temporary tag in the expected repository.
		rManager.putConsumerAndChannelInRepository(consumer);
		logger.trace(new StringBuilder(logHeader).append(method).
				append(": the temporary FAKED consumer with temporary client-owned consumer tag '").append(fakeCOConsumerTag).
				append("' has been stored in the repository. We will return that same tag to the client app.").toString());
		return fakeCOConsumerTag;
	}
	
	


	/**
		 * Fakes a prior continuous push: a consumer that is not subscribed yet is stored in the
		 * repository under the client-owned consumer tag the client app already holds.
		 * 
		 * @param	queueName	the queue name to be consumed.
		 * @param	exchangeName	the exchange name to be consumed.
		 * @param	creationMethod	the creation method (queue or exchange)
		 * @param	resultsQueue	the queue the messages will be collected into.
		 * @param	clientOwnedConsumerTag	the consumer tag of the former push.
		 * @param	rManager	the kernel's resources manager.
		 */
	protected void fakeAPriorContinuousPush(String queueName,
										   String exchangeName,
										   String creationMethod,
										   LinkedBlockingQueue<MessageBean> resultsQueue,
										   String clientOwnedConsumerTag,
										   ResourcesManager rManager) {
		
		// No new tag is generated here. The caller's existing tag is reused so that a tag the
		// client app already holds keeps naming this consumer. This consumer is built without a
		// routing keys or topics list.
		String method = "fakeAPriorContinuousPush";

		logger.trace(new StringBuilder(logHeader).append(method).
				append(": entering the fakeAPriorContinuousPush method...").toString());
		
		//We create the consumer to be faked.
		CustomConsumer consumer = new CustomConsumer(queueName,
													 exchangeName,
													 creationMethod,
													 null,
													 resultsQueue,
													 rManager);
		logger.trace(new StringBuilder(logHeader).append(method).
				append(": we're FAKING a prior push ").
				append("(clientOwnedConsumerTag: '").
				append(clientOwnedConsumerTag).
				append("') and we fake the consumer. It will be actually subscribed as soon as ").
				append("there's a consume connection available. We will subcribe then to the exchange '").
				append(exchangeName).
				append("' or queue '").append(queueName).append("'. ").
				append("(The non-null one) ").toString());
		//We set the previous consumer tag in the consumer bean.
		consumer.setClientOwnedConsumerTag(clientOwnedConsumerTag);
		//We store the temporary tag in the expected repository.
		rManager.putConsumerAndChannelInRepository(consumer);
		logger.trace(new StringBuilder(logHeader).append(method).
				append(": the temporary FAKED consumer with previous (and current) client-owned consumer tag '").
				append(clientOwnedConsumerTag).
				append("' has been stored in the repository. The client app should be keeping the same tag.").toString());
	}

	
	
	

	
	/**
	 * This method closes a certain channel, handling any possible
	 * IOException or ShutdownSignalException that could be thrown, since
	 * none of them are mandatory.
	 * 
	 * As the result is quite irrelevant, no return is coded.
	 * @param	channel	the channel to close.
	 */
	protected void closeChannel(Channel channel)
	{
		String method = "closeChannel";
		try
		{
			// Only these two exceptions are absorbed; anything else thrown by close propagates.
			// That is why callers that must not fail wrap this call in a further catch.
			channel.close();
		}
		catch (ShutdownSignalException sse)
		{
			logger.warn(new StringBuilder(logHeader).append(method).
					append(": there was a ShutdownSignalException when we tried to close the current channel. Probably,").
					append("it was already closed, or maybe the connection failed. ").
					append("The exception message was: ").
					append(sse.getMessage()).toString());
		}
		catch (IOException ioe)
		{
			logger.warn(new StringBuilder(logHeader).append(method).
					append(": there was a IOException when we tried to close the current channel. Probably,").
					append("it was already closed, or maybe the connection failed. Maybe there was a network issue. ").
					append("The exception message was: ").
					append(ioe.getMessage()).toString());
		}		
	}



/**
 * Creates a channel within the publish connection or, if that fails, within the consume connection.
 * 
 * @param	cTracker	the main kernel data tracker.
 * @param	rManager	the kernel-scoped resources manager instance.
 * @param	channelMarker	a label for the channel, used in the log messages.
 * @return	the created channel, or null if it couldn't be created within any connection.
 */
private Channel giveMeAnyChannel(ConnectionsTracker cTracker, ResourcesManager rManager, String channelMarker) {

	String method = "giveMeAnyChannel";	
	Channel channel = null;
	
	try {
		// The publish connection is tried first and the consume connection only as a fallback.
		// Errors are logged, not rethrown, so the only failure signal to the caller is a null
		// return.
		channel = this.createPublishChannel(rManager, cTracker);
	} catch (MessageBusDriverException e) {
		logger.error(new StringBuilder(logHeader).append(method).
				append(": There was a MessageBusDriver exception when we tried to create a '").append(channelMarker).
				append("' Channel within the *publish* connection. ").
				append("We'll try now with the consume connection. In any case, please check this error out. ").
				append("This is the info we gathered: ").toString());
		logger.error(new StringBuilder(logHeader).append(method).
				append(": ERROR CODE: ").append(e.CODE).toString());
		logger.error(new StringBuilder(logHeader).append(method).
				append(": ERROR SHORT DESCRIPTION: ").append(e.SHORT_DESCRIPTION).toString());
		logger.error(new StringBuilder(logHeader).append(method).
				append(": ERROR LONG DESCRIPTION: ").append(e.LONG_DESCRIPTION).toString());
		logger.error(new StringBuilder(logHeader).append(method).
				append(": ERROR exception message: ").append(e.getMessage()).toString());	
		logger.warn(new StringBuilder(logHeader).append(method).
				append(": it seems there have been problem while trying to create ").
				append("a channel within the publish connection. We'll try now to do the same within ").
				append("the consumption connection. ").toString());
		try {
			// If this fails too, the publish-side error has already been logged, so both causes
			// appear in the log.
			channel = this.createConsumeChannel(rManager, cTracker);
		} catch (MessageBusDriverException e2) {
			logger.error(new StringBuilder(logHeader).append(method).
					append(": There was a MessageBusDriver exception when we tried to create a '").append(channelMarker).
					append("' Channel within the *consume* connection. ").
					append("Please check this error out. We cannot go ahead. ").
					append("This is the info we gathered: ").toString());
			logger.error(new StringBuilder(logHeader).append(method).
					append(": ERROR CODE: ").append(e2.CODE).toString());
			logger.error(new StringBuilder(logHeader).append(method).
					append(": ERROR SHORT DESCRIPTION: ").append(e2.SHORT_DESCRIPTION).toString());
			logger.error(new StringBuilder(logHeader).append(method).
					append(": ERROR LONG DESCRIPTION: ").append(e2.LONG_DESCRIPTION).toString());
			logger.error(new StringBuilder(logHeader).append(method).
					append(": ERROR exception message: ").append(e2.getMessage()).toString());	
			return null;
		}
	}

	return channel;
}
	/**
	 * Declares a master exchange together with its alternate exchange, provided that
	 * neither of them exists yet.
	 * 
	 * @param	cTracker	the main kernel data tracker.
	 * @param	rManager	the resources manager
	 * @param	masterExchange	the name of the master exchange.
	 * @param	alterExchange	the name of the alternate exchange.
	 * @param	typeOfMaster	the type of the master exchange.
	 * @param	typeOfAlter	the type of the alternate exchange.
	 * @param	durabilityOfMaster	whether the master exchange is durable.
	 * @param	durabilityOfAlter	whether the alternate exchange is durable.
	 * @return 	true if both exchanges were declared; false otherwise.
	 */
protected boolean defineAlterExchange (ConnectionsTracker cTracker,
									   ResourcesManager rManager,
									   String masterExchange,
									   String alterExchange,
									   String typeOfMaster,
									   String typeOfAlter,
									   boolean durabilityOfMaster,
									   boolean durabilityOfAlter) {

	String method = "defineAlterExchange";	
	
	Channel channel = null;
	
	// Three separate channels are needed because a failed passive check can leave its channel
	// closed. Each existence check gets its own channel, and the declares run on one that no check
	// has touched. A null from any of the three ends the method with false.
	channel = this.giveMeAnyChannel(cTracker, rManager, "main working");
	if (channel == null) {
		return false;
	}
	
	Channel channelAux1 = null;
	
	channelAux1 = this.giveMeAnyChannel(cTracker, rManager, "auxiliary1");
	if (channelAux1 == null) {
		this.closeChannel(channel);
		return false;
	}
	
	Channel channelAux2 = null;
	
	channelAux2 = this.giveMeAnyChannel(cTracker, rManager, "auxiliary2");
	if (channelAux2 == null) {
		this.closeChannel(channel);
		this.closeChannel(channelAux1);
		return false;
	}

	
	// Both checks run before either result is examined, so both auxiliary channels are spent even
	// when the master check alone would decide the outcome.
	boolean masterExchangeExists = this.checkExchange(channelAux1, masterExchange);
	boolean alterExchangeExists = this.checkExchange(channelAux2, alterExchange);	//checkExchange already closes the auxiliary channel

	// Refusing when either exchange exists avoids a redeclare with possibly different attributes,
	// which the broker rejects with a channel error. Nothing is declared in that case, so an
	// existing exchange of the pair is left exactly as found.
	if (masterExchangeExists) {
		logger.warn(new StringBuilder(logHeader).
				append(method).
				append(": it seems there's already an exchange with the same name as ").
				append("the master exchange you're trying to declare ('").
				append(masterExchange).
				append("'). Please, keep in mind that it's not allowed by ").
				append("the Rabbit brokers to re-declare exchanges ").
				append("unless every possible attribute coincides with the current ").
				append("ones, which perhaps wouldn't be the case. ").
				append("If the attributes were not defined identically, ").
				append("that would provoke a channel exception ").
				append("which in turn would make the connection close. In order to protect the ").
				append("connection we won't go ahead. ").toString());
		this.closeChannel(channel);
		return false;
	}

	if (alterExchangeExists) {
		logger.warn(new StringBuilder(logHeader).
				append(method).
				append(": it seems there's already an exchange with the same name as ").
				append("the alternate exchange you're trying to declare ('").
				append(alterExchange).
				append("'). Please, keep in mind that it's not allowed by ").
				append("the Rabbit brokers to re-declare exchanges ").
				append("unless every possible attribute coincides with the current ").
				append("ones, which perhaps wouldn't be the case. ").
				append("Were the attributes not defined identically, ").
				append("that would provoke a channel exception ").
				append("which in turn would make the connection close. In order to protect the ").
				append("connection we won't go ahead. ").toString());
		this.closeChannel(channel);
		return false;
	}
	
	// This names the declare in progress so the error log can report the one that threw. It
	// becomes "alternate" only after the master declare has returned.
	String theFailedOne = "master";
	
	Map<String, Object> args = new HashMap<String, Object>();	
	// The master is declared with the "alternate-exchange" argument naming alterExchange before
	// that exchange itself is declared. The master is not auto-delete (the fourth argument is
	// false), and the alternate is declared without extra arguments.
	args.put("alternate-exchange", alterExchange);
	
	try {
		// If this declare succeeds and the alternate one then fails, the master stays declared and
		// the method returns false. A later call with the same names then stops at the
		// masterExchangeExists check.
		channel.exchangeDeclare(masterExchange, typeOfMaster, durabilityOfMaster, false, args);
		theFailedOne = "alternate";
		channel.exchangeDeclare(alterExchange, typeOfAlter, durabilityOfAlter);
	}  catch (ShutdownSignalException sse) {
		logger.error(new StringBuilder(logHeader).append(method).
				append(": there was a ShutdownSignalException exception when we tried to ").
				append(" declare the ").
				append(theFailedOne).
				append(" exchange. The exception message was: ").
				append(sse.getMessage()).toString());
		logger.error(new StringBuilder(logHeader).append(method).
				append(": we cannot go ahead. ").toString());
		return false;
	} catch (IOException ioe) {
		logger.error(new StringBuilder(logHeader).append(method).
				append(": there was a IOException exception when we tried to ").
				append(" declare the ").
				append(theFailedOne).
				append(" exchange. The exception message was: ").
				append(ioe.getMessage()).toString());
		logger.error(new StringBuilder(logHeader).append(method).
				append(": we cannot go ahead. ").toString());
		return false;
	} 
	
	this.closeChannel(channel);
	
	return true;
}




}
