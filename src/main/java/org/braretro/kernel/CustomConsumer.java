package org.braretro.kernel;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.exceptions.CriticalObjectException;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.pojos.MessageBean;

/** 
 * <p>MESSAGING MANAGEMENT LIBRARY: CustomConsumer.</p>
 * <p>Non-public class CustomConsumer that extends <code>com.rabbitmq.client.DefaultConsumer</code> to overwrite 
 * the callback handleDelivery, that resends the messages through a blocking queue to the application that 
 * is using our library and provide relevant information through logs when those unexpected circumstances 
 * happen (cancels actively or passively received from the server, shutdown signals received, etc).</p>
 * 
 * @see com.rabbitmq.client.DefaultConsumer
 */


final class CustomConsumer extends DefaultConsumer {


	/**
	 * <p>The Log4j logger.</p>
	 */
	private static Logger logger = Logger.getLogger(CustomConsumer.class);
	
	/**
	 * <p>The class name.</p>
	 */
	private static String className = CustomConsumer.class.getSimpleName();
	
	/** 
	* <p>The log header.</p>
	*/
	private static String logHeader = new StringBuilder(" MESSAGING MANAGEMENT LIBRARY: ")
		.append(className)
		.append("#")
		.toString();
	
	/**
	 * <p>This is the blocking queue that the method {@link #handleDelivery(String, Envelope, AMQP.BasicProperties, byte[]) handleDelivery}
	 * will use to hand the messages received over to the user app.</p>
	 */
	private LinkedBlockingQueue<MessageBean> resultsQueue = null;
	/**
	 * <p>This is the queue name of this consumer.</p>
	 */
	private String queueName = null;
	/**
	 * <p>This is the exchange name that we used to bind our queue ({@link #queueName "this"}).</p>
	 */
	private String exchangeName = null;
	/**
	 * <p>This is the creation method.</p>
	 */
	private String creationMethod = null;
	/**
	 * <p>The client-owned (local) identifier for this consumer.</p>
	 */
	private String clientOwnedConsumerTag = null;
	/**
	 * <p>The keys or topics that are used for the binding for this consumer.</p>
	 */
	private ArrayList<String> keysOrTopicsList = null;
	/**
	 * <p>The instance of the class <code>org.braretro.kernel.ResourcesManager</code>.</p>
	 * @see #reSubscribe() reSubscribe()
	 */
	private ResourcesManager resourcesManager = null;
	
	
	/**
	 * <p>MESSAGING MANAGEMENT LIBRARY: CustomConsumer.</p>
	 * <p>Non-public constructor for the class CustomConsumer.</p>
	 * @param queueName the queue name of the consumer that is subscribed to consume.
	 * @param exchangeName the exchange name to which this consumer was bound.
	 * @param creationMethod the creationMethod.
	 * @param channel the channel of the consumer that is subscribed to consume.
	 * @param resultsQueue the results queue used to hand the messages over to the user app.
	 * @param rManager the ResourcesManager.
	 * @see com.rabbitmq.client.Channel Channel
	 */
	 protected CustomConsumer(String queueName, String exchangeName, String creationMethod, Channel channel, LinkedBlockingQueue<MessageBean> resultsQueue, ResourcesManager rManager) {
		 // super(channel) must run first; DefaultConsumer keeps this channel for getChannel().
		 // This constructor leaves keysOrTopicsList null, so getKeysOrTopicsList() returns null
		 // for consumers built through it.
		 super(channel);	
		 this.queueName = queueName;
		 this.exchangeName = exchangeName;
		 this.creationMethod = creationMethod;
		 this.resultsQueue = resultsQueue;
		 this.resourcesManager = rManager;
	 }
	 
	 
	 /**
	  * <p>MESSAGING MANAGEMENT LIBRARY: CustomConsumer.</p>
	  * <p>Non-public constructor for the class CustomConsumer.</p>
	  * @param queueName the queue name of the consumer that is subscribed to consume.
	  * @param exchangeName the exchange name to which this consumer was bound.
	  * @param creationMethod the creation method.
	  * @param channel the channel of the consumer.
	  * @param resultsQueue the results queue.
	  * @param rManager the ResourcesManager.
	  * @param keysOrTopics the keys or topics used for the binding.
	  * @see com.rabbitmq.client.Channel Channel
	  */
	 protected CustomConsumer(String queueName, String exchangeName, String creationMethod, Channel channel, LinkedBlockingQueue<MessageBean> resultsQueue, ResourcesManager rManager, ArrayList<String> keysOrTopics) {
		 // The caller's list is stored by reference, not copied. Later changes to it by the caller
		 // show through getKeysOrTopicsList().
		 super(channel);
		 this.queueName = queueName;
		 this.exchangeName = exchangeName;
		 this.creationMethod = creationMethod;
		 this.resultsQueue = resultsQueue;
		 this.keysOrTopicsList = keysOrTopics;
		 this.resourcesManager = rManager;
	 }
	 
	
	 /**
	  * <p>Sets the client-owned consumer tag for this consumer.</p>
	  * @param COConsumerTag the client-owned consumer tag of this consumer.
	  * @see #getClientOwnedConsumerTag() getClientOwnedConsumerTag()
	  */
	 void setClientOwnedConsumerTag(String COConsumerTag) {
		 this.clientOwnedConsumerTag = COConsumerTag;
	 }

	 
	 /**
	  * <p>Returns the results queue.</p>
	  * @return the results queue.
	  * @see #resultsQueue resultsQueue (instance variable)
	  */
	 LinkedBlockingQueue<MessageBean> getResultsQueue() {
		 return this.resultsQueue;
	 }
	 
	 
	 /**
	  * <p>Returns the keysOrTopicList.</p>
	  * @return the keysOrTopicList
	  * @see #keysOrTopicsList keysOrTopicsList (instance variable) 
	  */
	 ArrayList<String> getKeysOrTopicsList() {
		 return this.keysOrTopicsList;
	 }
	 
	 
	 /**
	  * <p>Returns the queueName.</p>
	  * @return the queue name.
	  * @see #queueName queueName (instance variable)
	  */
	 String getQueueName() {
		 return this.queueName;
	 }
	 
	 
	 /**
	  * <p>Returns the exchangeName.</p>
	  * @return the exchange name.
	  * @see #exchangeName exchangeName (instance variable)
	  */
	 String getExchangeName() {
		 return this.exchangeName;
	 }
	 
	 
	 /**
	  * <p>Gets the creationMethod.</p>
	  * @return the creationMethod.
	  * @see #creationMethod creationMethod (instance variable)
	  */
	 String getCreationMethod() {
		 return this.creationMethod;
	 }
	 
	
	/**
	 * <p>Gets the client-owned consumer tag of this consumer.</p>
	 * @return the client-owned consumer tag of this consumer.
	 * @see #clientOwnedConsumerTag clientOwnedConsumerTag (instance variable)
	 */
	String getClientOwnedConsumerTag() {
		return this.clientOwnedConsumerTag;
	}
	
	
	/**
	 * <p>Re-subscribes this consumer through the {@link org.braretro.kernel.ResourcesManager ResourcesManager}
	 * and then drops the reference to the results queue.</p>
	 * @throws MessageBusDriverException if the re-subscription fails.
	 * @throws CriticalObjectException if any of the objects necessary to subscribe is unavailable.
	 * @see ResourcesManager#reSubscribe(String) reSubscribe(String)
	 */
	private void reSubscribe() throws MessageBusDriverException, CriticalObjectException {
		
		// The re-subscription runs before the queue reference is dropped. If it throws,
		// resultsQueue stays set and deliveries still reach it. Once it succeeds, any further
		// delivery to this instance hits a NullPointerException in handleDelivery and is only
		// logged.
		this.resourcesManager.reSubscribe(this.clientOwnedConsumerTag);
		this.resultsQueue = null;
	}
	
	
	/**
	 * <p>This callback method is invoked for each message delivered to this consumer.</p>
	 * <p>The instance variable {@link #resultsQueue resultsQueue} is added this way 
	 * with each new message that we receive, to leave it readily available for the client application to consume it.</p>
	 * @param consumerTag the consumer tag of this CustomConsumer.
	 * @param envelope the packaged data for the message.
	 * @param properties the properties sent by the client along with the message.
	 * @param body the message itself.
	 * @throws IOException if we get a problem when trying to handle the delivery of a message for
	 * this consumer.
	 */	
	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		
		String method = "handleDelivery";
		
		try {
			
			// add() never blocks the delivery thread. The queue passed in at construction is
			// shared with the application, which reads messages from it.
			this.resultsQueue.add(new MessageBean(envelope.getDeliveryTag(), body));
		/*
		 * A NullPointerException here means either that the resultsQueue was set to null (e.g. after a
		 * re-subscription) or that the message was rejected by the queue; an IllegalArgumentException
		 * means that something inside the message made the queue fail.
		 */
		} catch (NullPointerException | IllegalArgumentException e) {
			
			// A null body makes the log line say only that the message was null, with no content
			// to print.
			if (body == null) {
				
				logger.error(new StringBuilder(logHeader)
					.append(method)
					.append(": the message received was NULL.")
					.toString());
				
			} else {

				logger.error(new StringBuilder(logHeader)
					.append(method)
					.append(": there was something ")
					.append("within the message just received that made the queue fail. The exception message was: ")
					.append(e.getMessage())
					.toString());
				
				// The bytes are decoded with the platform default charset, so non-ASCII content
				// may print differently on other hosts.
				String message = new String(body);
				
				logger.error(new StringBuilder(logHeader)
					.append(method)
					.append(": ")
					.toString());
				
				logger.error(new StringBuilder(logHeader)
					.append(method)
					.append(": the content of the message is: ")
					.toString());
				
				logger.error(new StringBuilder(logHeader)
					.append(method)
					.append(": ")
					.append(message)
					.toString());
			}

        } catch (ClassCastException e) {
        	
			// Failures here are only logged. The message is neither handed to the application nor
			// retried, and no exception leaves this callback.
			logger.error(new StringBuilder(logHeader)
				.append(method)
				.append(": the message just received hadn't the appropriate format (byte[]). ")
				.append("Please, check this problem with the administrator of the broker(s)/server(s).")
				.toString());
        }
	}
	
	
	/**
	 * <p>Invoked when a consumer receives a <code>CancelOk</code> message from the server.
	 * This happens when we cancel a consumer.</p>
	 * @param consumerTag a <code>String</code> value that contains the consumer tag identifying this 
	 * <code>CustomConsumer</code>.
	 */
	@Override
	public void handleCancelOk(String consumerTag) {
		
		// The superclass runs first; the cancellation is then only traced, with no
		// re-subscription, because the cancel was requested.
		super.handleCancelOk(consumerTag);
		
		logger.trace(new StringBuilder(logHeader)
			.append("handleCancelOk: the ")
			.append(className)
			.append(" with this consumer tag: '")
			.append(consumerTag)
			.append("' was voluntarily cancelled.")
			.toString());
	}
	
	
	/**
	 * <p>Invoked when a consumer is cancelled by the server without our intervention. The cancellation
	 * is logged and this consumer is re-subscribed.</p>
	 * @param consumerTag a <code>String</code> value that contains the consumer tag identifying this 
	 * <code>CustomConsumer</code>.
	 * @throws IOException if the superclass' handling of the cancellation fails.
	 */
	@Override
	public void handleCancel(String consumerTag) throws IOException {
		
		// The superclass handler runs before logging and re-subscription. Only an IOException from
		// it can leave this method.
		super.handleCancel(consumerTag);
		
		String method = "handleCancel";

		logger.error(new StringBuilder(logHeader)
			.append(method)
			.append(": the ")
			.append(className)
			.append(" with this server side consumer tag: '")
			.append(consumerTag)
			.append("' was UNEXPECTEDLY cancelled")
			.append(" without our intervention. We will nullify all the driver's pointers, ")
			.append("will remove the consumer and its parent channel from the repository and then, we")
			.append("will resubscribe the user app. The client-owned consumer tag is: ")
			.append(this.clientOwnedConsumerTag)
			.toString());
		
		// Only this consumer drops its reference to the results queue. A reference held by the
		// application still points at the same queue object.
		logger.warn(new StringBuilder(logHeader)
			.append(method)
			.append(": if the user app kept a pointer to the queue of results, it should still be available.")
			.toString());
		
		// Re-subscription failures are logged and swallowed, so the client library never sees
		// them.
		try {
			
			this.reSubscribe();
			
		} catch (MessageBusDriverException | CriticalObjectException e) {
			
			logger.error(new StringBuilder(logHeader)
				.append(method)
				.append(": there was a ")
				.append(e.getClass().getSimpleName())
				.append(" when we tried to re-subscribe. The exception message")
				.append(" was: ")
				.append(e.getMessage())
				.toString());
		}
	}
	
	
	/**
	 * <p>Invoked when this consumer's channel, or the entire connection in which it operates
	 * is shut down. It only logs the event.</p>
	 * @param consumerTag a <code>String</code> value that contains the consumer tag identifying this 
	 * <code>CustomConsumer</code>.
	 * @param sig the ShutdownSignalException received.
	 */
	@Override
	public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
		
		// Unlike handleCancel, a shutdown triggers no re-subscription here; recovery is left to
		// the connection's listener.
		super.handleShutdownSignal(consumerTag, sig);
		
		String method = "handleShutdownSignal";
		
		logger.error(new StringBuilder(logHeader)
			.append(method)
			.append(": this consumer's channel, or the underlying connection, has been shut down.")
			.toString());
		
		logger.warn(new StringBuilder(logHeader)
			.append(method)
			.append(": the connection's listener should manage the original shut down. Anyway, the ShutdownSignalException was: ")
			.append(sig.getMessage())
			.toString());	
	}
	
	
	/**
	 * <p>Invoked in response to a <code>Basic.ConsumeOk</code> received
	 * from the server. It logs the consumer tag received before and after
	 * the superclass stores it.</p>
	 * <p>Important: this method has the form of an event handler. 
	 * Don't use this method for your own purposes.</p>
	 * @param consumerTag a <code>String</code> value that contains the consumer tag identifying this 
	 * <code>CustomConsumer</code> that just subscribed.
	 */
	@Override
	public void handleConsumeOk(final String consumerTag) {
		
		String method = "handleConsumeOk";
		
		// Before super.handleConsumeOk runs, getConsumerTag() still returns the previous value,
		// null on a first subscription. The two traces bracket the update.
		logger.trace(new StringBuilder(logHeader)
			.append(method)
			.append(": [")
			.append(System.currentTimeMillis())
			.append("] the consumer tag asynchronouslly received from the server is: ")
			.append(consumerTag)
			.toString());
		
		super.handleConsumeOk(consumerTag);
		
		// From here on getConsumerTag() returns the server tag, which differs from
		// clientOwnedConsumerTag.
		logger.trace(new StringBuilder(logHeader)
			.append(method)
			.append(": [")
			.append(System.currentTimeMillis())
			.append("] the consumer tag set in this consumer after the super.handleConsumeOk invocation: ")
			.append(this.getConsumerTag())
			.toString());
	}
}
