package org.braretro.kernel;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.errors.Errors;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.pojos.MessageBean;
import org.braretro.properties.PropertiesCache;

/**
 * This auxiliary class is used to house the "PubSubBroadcast" operations.
 */

final class PubSubBroadcastAuxiliary {

	/* General Info */
	private static String className = PubSubBroadcastAuxiliary.class
			.getSimpleName();

	/**
	 * The logger is static, so all instances share it and its configured level.
	 */
	private static Logger logger = Logger
			.getLogger(PubSubBroadcastAuxiliary.class);
	/**
	 * For example, a trace line from NonDurableQueue_ContinuousPush starts with "MESSAGING
	 * MANAGEMENT LIBRARY: PubSubBroadcastAuxiliary#: NonDurableQueue_ContinuousPush: ".
	 */
	private static String logHeader = "MESSAGING MANAGEMENT LIBRARY: "
			+ className + "#: ";

	/* Collaborators */

	private ConnectionsTracker connsTracker = null;

	/**
	 * The resources manager creates channels and stores the continuous-push consumers, so the same
	 * instance must be used wherever those consumers are cancelled later.
	 */
	private ResourcesManager resourcesManager = null;

	/**
	 * Only the default per-message TTL is read from this cache, once for each publication.
	 */
	private PropertiesCache propertiesCache = null;

	/**
	 * Constructor.
	 * 
	 * @param cTracker
	 *            the collaborator that keeps track of all client-received
	 *            connections
	 * @param rManager
	 *            the collaborator that manages the channels and consumers
	 *            repository
	 * @param pCache
	 *            the collaborator that caches the configuration properties
	 */

	PubSubBroadcastAuxiliary(ConnectionsTracker cTracker,
			ResourcesManager rManager, PropertiesCache pCache) {

		/* prepare the connections tracker to use it later */
		this.connsTracker = cTracker;

		/* prepare the resources manager to use it later */
		this.resourcesManager = rManager;

		/* prepare the properties cache to use it later */
		this.propertiesCache = pCache;

	}

	/**
	 * Performs a channel.exchangeDeclare operation without an "exchange-type"
	 * parameter (whose fixed value is "fanout").
	 * This is an auxiliary method that the "mother methods" can use to declare
	 * an exchange through the current channel. It declares an exchange of type
	 * "fanout" and names with the given exchangeName.
	 * 
	 * <p>
	 * It will be used by producers and consumers of the "PubSub-Broadcast"
	 * pattern.
	 * </p>
	 * 
	 * @param channel
	 *            a com.rabbitmq.client.Channel to use in the operation
	 * @param exchangeName
	 *            the string that we use to idenfity the exchange in Rabbit
	 *            middleware
	 * @exception MessageBusDriverException
	 *                if there was some kind of error during the operation
	 */

	private void exchangeDeclare(Channel channel, String exchangeName)
			throws MessageBusDriverException {

		// exchangeDeclare(name, "fanout") declares a non-durable, non-auto-delete exchange.
		// Redeclaring an existing exchange with these same settings succeeds and changes nothing,
		// so calling this for an exchange that already exists is harmless.
		String method = "exchangeDeclare";

		/* try to declare the exchange */
		try {

			/* Declare the exchange (without "durable" property and its friends) */
			channel.exchangeDeclare(exchangeName, "fanout");

		}

		/* if there is some kind of problem during the operation */

		/* if the channel was shutdown... */
		catch (ShutdownSignalException sse) {

			// ShutdownSignalException is unchecked in the RabbitMQ client. It is caught explicitly
			// so that a closed channel maps to the CHANNEL culprit, while the checked IOException
			// maps to SERVER_OR_NET. Only the message text of the cause is carried into the new
			// exception.
			MessageBusDriverException exception = MBDExceptionAccessor
					.getDefault()
					.MessageBusDriverExceptionFacade(
							"There was a ShutdownSignalException when we tried to declare a exchange. The exception message was: "
									+ sse.getMessage(), className, method);

			// CODE and both descriptions come from the same Errors constant, so a caller that
			// branches on CODE always sees matching texts.
			exception.CODE = Errors.DECLARING_EXCHANGE_CULPRIT_CHANNEL
					.getCode();
			exception.SHORT_DESCRIPTION = Errors.DECLARING_EXCHANGE_CULPRIT_CHANNEL
					.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.DECLARING_EXCHANGE_CULPRIT_CHANNEL
					.getLongDescription();

			throw exception;

		}
		/* if the connection or an I/O exception took place */
		catch (IOException ioe) {

			// This is also where a broker rejection arrives when an exchange with the same name
			// but another type or durability already exists.
			MessageBusDriverException exception = MBDExceptionAccessor
					.getDefault()
					.MessageBusDriverExceptionFacade(
							"There was a IOException when we tried to declare a exchange. The exception message was: "
									+ ioe.getMessage(), className, method);

			exception.CODE = Errors.DECLARING_EXCHANGE_CULPRIT_SERVER_OR_NET
					.getCode();
			exception.SHORT_DESCRIPTION = Errors.DECLARING_EXCHANGE_CULPRIT_SERVER_OR_NET
					.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.DECLARING_EXCHANGE_CULPRIT_SERVER_OR_NET
					.getLongDescription();

			throw exception;

		}

	}

	/**
	 * Declares and creates a non-durable queue with a name that will be
	 * generated by the Rabbit server. The operation returns this generated
	 * name, to facilitate the work of any caller method to consume data from
	 * the queue. It will return the new queue name as part of the method
	 * result.
	 * 
	 * <p>
	 * It will be used by consumers of the "PubSub-Broadcast" pattern.
	 * </p>
	 * 
	 * @param channel
	 *            a com.rabbitmq.client.Channel to use in the operation
	 * @return a String with the queue name generated by the server. The caller
	 *         can use this same name. For instance, to consume from that same
	 *         queue.
	 * @exception MessageBusDriverException
	 *                if there was some kind of error during the operation
	 */

	private String declareAndGetAutonamedQueue(Channel channel)
			throws MessageBusDriverException {

		// queueDeclare() with no arguments asks the broker for a server-named queue that is
		// exclusive to this connection, auto-deleted and non-durable. Every call therefore yields
		// a new private queue, and its name is known only from the reply.
		String method = "declareAndGetAutonamedQueue";

		/* Will be returned as part of this method result */
		String autoGeneratedQueueName = null;

		/* try to declare the new queue */
		try {

			/* Create a queue that: non-durable and with autodelete property. */
			autoGeneratedQueueName = channel.queueDeclare().getQueue();

		}

		/* if there is some kind of problem during the operation */

		/* if the channel was shutdown... */
		catch (ShutdownSignalException sse) {

			// A channel closed by the broker or by the client shows up here, and the queue is not
			// created.
			MessageBusDriverException exception = MBDExceptionAccessor
					.getDefault()
					.MessageBusDriverExceptionFacade(
							"There was a ShutdownSignalException when we tried to declare a queue in the channel and get its server-generated name. The exception message was: "
									+ sse.getMessage(), className, method);

			// This uses the queue-declaration codes, not the exchange ones, so a failure can be
			// traced to the step that raised it.
			exception.CODE = Errors.DECLARING_QUEUE_CULPRIT_CHANNEL.getCode();
			exception.SHORT_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_CHANNEL
					.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_CHANNEL
					.getLongDescription();

			throw exception;

		}
		/* if the connection or an I/O exception took place */
		catch (IOException ioe) {

			MessageBusDriverException exception = MBDExceptionAccessor
					.getDefault()
					.MessageBusDriverExceptionFacade(
							"There was a IOException when we tried to declare a queue in the channel and get its server-generated name. The exception message was: "
									+ ioe.getMessage(), className, method);

			exception.CODE = Errors.DECLARING_QUEUE_CULPRIT_SERVER_OR_NET
					.getCode();
			exception.SHORT_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_SERVER_OR_NET
					.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_SERVER_OR_NET
					.getLongDescription();

			throw exception;

		}

		/* return the queue name to let the caller to use it */
		return autoGeneratedQueueName;

	}

	/**
	 * Take an already created queue and binds it to an already created exchange
	 * using the current channel.
	 * 
	 * <p>
	 * It will be used by consumers of the "PubSub-Broadcast" pattern.
	 * </p>
	 * 
	 * @param channel
	 *            a com.rabbitmq.client.Channel to use in the operation
	 * @param queueName
	 *            the string that we use to idenfity the queue in Rabbit
	 *            middleware
	 * @param exchangeName
	 *            the string that we use to idenfity the exchange in Rabbit
	 *            middleware
	 * @exception MessageBusDriverException
	 *                if there was some kind of error during the operation
	 */

	private void bindQueueToExchange(Channel channel, String queueName,
			String exchangeName) throws MessageBusDriverException {

		// A fanout exchange ignores the empty binding key, so every bound queue receives every
		// message. The queue gets only messages published after this binding; earlier ones are not
		// replayed.
		String method = "bindQueueToExchange";

		/* try to bind the queue to the exchange */
		try {

			/* Bind the queue to the exchange through the current channel */
			channel.queueBind(queueName, exchangeName, "");

		}

		/* if there is some kind of problem during the operation */

		/* if the channel was shutdown... */
		catch (ShutdownSignalException sse) {

			// This path is taken, for example, when the exchange named in the bind does not exist
			// at that moment.
			MessageBusDriverException exception = MBDExceptionAccessor
					.getDefault()
					.MessageBusDriverExceptionFacade(
							"There was a ShutdownSignalException when we tried to bind a queue to a exchange using the current channel. The exception message was: "
									+ sse.getMessage(), className, method);

			// Binding failures get their own codes, distinct from the declaration ones, even
			// though both run on the same channel.
			exception.CODE = Errors.BINDING_QUEUE_CULPRIT_CHANNEL.getCode();
			exception.SHORT_DESCRIPTION = Errors.BINDING_QUEUE_CULPRIT_CHANNEL
					.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.BINDING_QUEUE_CULPRIT_CHANNEL
					.getLongDescription();

			throw exception;

		}
		/* if the connection or an I/O exception took place */
		catch (IOException ioe) {

			MessageBusDriverException exception = MBDExceptionAccessor
					.getDefault()
					.MessageBusDriverExceptionFacade(
							"There was a IOException when we tried to bind a queue to a exchange using the current channel. The exception message was: "
									+ ioe.getMessage(), className, method);

			exception.CODE = Errors.BINDING_QUEUE_CULPRIT_SERVER_OR_NET
					.getCode();
			exception.SHORT_DESCRIPTION = Errors.BINDING_QUEUE_CULPRIT_SERVER_OR_NET
					.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.BINDING_QUEUE_CULPRIT_SERVER_OR_NET
					.getLongDescription();

			throw exception;

		}

	}

	/**
	 * This method is used to implement the "PubSubBroadcast" pattern. This
	 * method type (BasicSend) is convenient when we want to implement
	 * producer-style calls to the Middleware. In this case, the 'productions'
	 * are sent to an exchange, which may have been previously declared through
	 * this same middleware library or through an external tool.
	 * 
	 * <p>
	 * <br>
	 * The 'exchange' is just a special entity that receives 'productions'
	 * through its producer sockets, and then it dispatches those published
	 * productions to each of its bound 'queues'. In order to publish to any
	 * exchange, it is needed only a declared exchange (here, assumed to be of
	 * type fanout) and its name.
	 * </p>
	 * 
	 * <p>
	 * This method first checks if the exchange exists. If it does not exist,
	 * this method creates it. Then it creates a channel (in order to publish to
	 * the Rabbit server) and performs the publication.
	 * </p>
	 * 
	 * <p>
	 * It will be used by producers of the "PubSub-Broadcast" pattern, through
	 * the middleware client facade.
	 * </p>
	 * 
	 * @param exchangeName
	 *            the string that we use to idenfity the exchange in Rabbit
	 *            middleware
	 * @param message
	 *            the array of bytes to be sent to the exchange
	 * @throws MessageBusDriverException
	 *             if there was some kind of error during the operation
	 */

	void BasicSend(String exchangeName, byte[] message)
			throws MessageBusDriverException {

		// The existence check runs on its own channel, separate from the one that declares and
		// publishes.
		String method = "BasicSend";

		/*
		 * Use a 'kernel auxiliary' object to perform operations with exchanges,
		 * from the middleware kernel
		 */
		KernelAuxiliary kAux = new KernelAuxiliary();

		/*
		 * Will check for the existence of the exchange. According to what the
		 * existence/non-existence, this method will decide later if it needs to
		 * declare the exchange or not.
		 */
		boolean exchangeExists;

		/*
		 * A channel part-time reference, to be used to rapidly ask if the
		 * exchange exists
		 */
		Channel channelAux = null;

		/* ... ask for a newly opened channel from my channels factory. */
		channelAux = kAux.createPublishChannel(this.resourcesManager,
				this.connsTracker);

		/*
		 * If we are the first producing clients that start the middleware
		 * system, the existence checking will return false, because we will be
		 * the first clients to create this exchange.
		 */
		exchangeExists = kAux.checkExchange(channelAux, exchangeName);

		/* now, create the working channel to execute the operation */
		Channel channel = null;

		/* ... ask for a newly created channel from my channels factory */
		channel = kAux.createPublishChannel(this.resourcesManager,
				this.connsTracker);

		/*
		 * Producers in the PubSub model must expect that other producers may
		 * have created the exchanges and queues. Therefore, they must check for
		 * them first.
		 */
		try {
		if (exchangeExists == false) {

			/*
			 * But if the exchange does not exist, then we create the exchange
			 * from our recently acquired channel
			 */
			exchangeDeclare(channel, exchangeName);

		}

		/*
		 * Build the message properties using the values from our
		 * configuration property cache
		 */
		AMQP.BasicProperties properties = null;
		// The builder is created on every call, but it is read only when a TTL other than -1 is
		// configured.
		AMQP.BasicProperties.Builder propertiesBuilder = new AMQP.BasicProperties.Builder();

		/*
		 * A default per-message TTL of -1 means 'NO TTL'. So, if the value is
		 * different from it, then build the 'properties object' that will be
		 * used in the publication
		 */
		if (this.propertiesCache.getDefaultPerMessageTTL() != -1) {

			// The broker reads the per-message TTL as a string of milliseconds. For example, a
			// cached value of 30000 becomes the expiration "30000", and the message is discarded
			// after thirty seconds in a queue.
			propertiesBuilder.expiration(String.valueOf(this.propertiesCache
					.getDefaultPerMessageTTL()));
			// These three values match those of MessageProperties.BASIC, which the else branch
			// uses. Messages with and without a TTL therefore differ only in the expiration field.
			// Delivery mode 1 means non-persistent.
			propertiesBuilder.contentType("application/octet-stream");
			propertiesBuilder.deliveryMode(1);
			propertiesBuilder.priority(0);

			// This branch runs only when the cached TTL is not -1. A value of -1 is the only one
			// treated as "no TTL".
			properties = propertiesBuilder.build();

		}

		else

			properties = MessageProperties.BASIC;

		try {

			// The routing key is empty because a fanout exchange ignores it and copies the message
			// to every queue bound at publish time. The publish is not mandatory, so if no
			// consumer queue is bound yet, the broker drops the message and no error reaches this
			// method.
			channel.basicPublish(exchangeName, "", properties, message);

		}
		/* if there is some kind of problem during the operation */

		/* if the channel was shutdown... */
		catch (ShutdownSignalException sse) {

			MessageBusDriverException exception = MBDExceptionAccessor
					.getDefault()
					.MessageBusDriverExceptionFacade(
							"There was a ShutdownSignalException when we tried to publish (PubSub-Broadcast). The exception message was: "
									+ sse.getMessage(), className, method);

			// The channel culprit is kept apart from the server-or-network culprit so that callers
			// can tell a closed channel from an I/O failure on publish.
			exception.CODE = Errors.PUBLISHING_CULPRIT_CHANNEL.getCode();
			exception.SHORT_DESCRIPTION = Errors.PUBLISHING_CULPRIT_CHANNEL
					.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.PUBLISHING_CULPRIT_CHANNEL
					.getLongDescription();

			throw exception;

		}
		/* if the connection or an I/O exception took place */
		catch (IOException ioe) {

			MessageBusDriverException exception = MBDExceptionAccessor
					.getDefault()
					.MessageBusDriverExceptionFacade(
							"There was a IOException when we tried to publish (PubSub-Broadcast). The exception message was: "
									+ ioe.getMessage(), className, method);

			exception.CODE = Errors.PUBLISHING_CULPRIT_SERVER_OR_NET.getCode();
			exception.SHORT_DESCRIPTION = Errors.PUBLISHING_CULPRIT_SERVER_OR_NET
					.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.PUBLISHING_CULPRIT_SERVER_OR_NET
					.getLongDescription();

			throw exception;

		}

		} finally {
			/* Close the channel where the operation was performed, also after a failure */
			kAux.closeChannel(channel);
		}

	}

	/**
	 * 
	 * This method is used to implement the "PubSubBroadcast" pattern. It is
	 * convenient when we want to implement consumer-style calls to the
	 * Middleware: the consumer waits (blocking) for a single message delivered
	 * through the exchange.
	 * 
	 * <p>
	 * The received message, if any, will be presented in the result array of
	 * bytes.
	 * </p>
	 * 
	 * <p>
	 * This method first checks for the existence of the exchange specified by
	 * the caller. If it does not exist, then it is declared. Then the
	 * operation creates a new queue for the client (with a server-generated
	 * name), binds it to the exchange, subscribes a consumer to that queue and
	 * waits for one delivery. Finally the consumer is cancelled and the
	 * channel closed.
	 * </p>
	 * 
	 * <p>
	 * It will be used by consumers of the "PubSub-Broadcast" pattern, through
	 * the middleware client facade.
	 * </p>
	 * 
	 * @param exchangeName
	 *            the string that we use to idenfity the exchange in Rabbit
	 *            middleware
	 * @param timeout
	 *            the time (in milliseconds) that the consumer is willing to
	 *            wait for a delivery, or null to wait without limit
	 * @return bytes[] the body of the received message, or null if no message
	 *         arrived before the timeout
	 * @exception MessageBusDriverException
	 *                if there was some kind of error during the operation
	 */

	byte[] NonDurableQueue_SinglePush(String exchangeName, Long timeout)
			throws MessageBusDriverException {

		// The order of steps matters. The exchange must exist before the bind, and the bind must
		// come before the subscription. A fanout copies only to queues bound at publish time, so a
		// message published before this queue is bound never reaches this caller, however long it
		// waits.
		String method = "NonDurableQueue_SinglePush";

		/*
		 * Use a 'kernel auxiliary' object to perform operations with exchanges,
		 * from the middleware kernel
		 */
		KernelAuxiliary kAux = new KernelAuxiliary();

		/*
		 * Will check for the existence of the exchange. According to what the
		 * existence/non-existence, this method will decide later if it needs to
		 * declare the exchange or not.
		 */
		boolean exchangeExists;

		/*
		 * A channel part-time reference, to be used to rapidly ask if the
		 * exchange exists
		 */
		Channel channelAux = null;

		/* ... ask for a newly opened channel from my channels factory. */
		channelAux = kAux.createConsumeChannel(this.resourcesManager,
				this.connsTracker);

		/*
		 * Check for the existence of the queue/exchange, it does not matter
		 * which one we choose
		 */
		exchangeExists = kAux.checkExchange(channelAux, exchangeName);

		/* now, create the working channel to execute the operation */
		Channel channel = null;

		/* ... ask for a newly created channel from my channels factory */
		channel = kAux.createConsumeChannel(this.resourcesManager,
				this.connsTracker);

		// Another client may create the same exchange between the existence check and this
		// declaration. The broker accepts a redeclaration with the same name and type, so this
		// race does no harm as long as every client declares the exchange as a non-durable fanout.
		// If the settings differ, the broker closes the channel and exchangeDeclare reports it as
		// an IOException.
		try {
		if (exchangeExists == false) {

			/*
			 * If the exchange does not exist, then we create it from our
			 * recently acquired channel
			 */
			exchangeDeclare(channel, exchangeName);

		}

		/*
		 * Having the destination exchange for the queue in place, then we must
		 * continue with the 'declare and generate a new autodeleted
		 * anonymous/non-durable queue' routine
		 */

		/* prepare a variable to store the name of the queue to create */
		String queueName = null;

		/*
		 * Create an anonymous autodelete non-durable queue and get its name
		 * from the middleware
		 */
		queueName = declareAndGetAutonamedQueue(channel);

		/* Bind this queue to an already existing exchange */
		bindQueueToExchange(channel, queueName, exchangeName);

		/*
		 * Consume operations need an 'auto-ack' field to know if it needs to
		 * wait for (manual) acknowledgement or NOT to confirm that the consumer
		 * 'read' that message from the queue (and then remove it from the
		 * server). We want to automatically 'give for read' the data
		 */

		boolean autoAck = true;

		/* prepare an empty consumer structure to collect the new data */
		QueueingConsumer consumer = new QueueingConsumer(channel);

		/* Subscribe the consumer to the queue */
		kAux.basicConsume(channel, queueName, autoAck, consumer);

		/*
		 * Now, check if the consumer has already a valid dynamic 'tag' to
		 * access its remote mailbox
		 */
		ConsumersReadyChecker checker = new ConsumersReadyChecker();

		// The tag must be set before the wait, because the cancellation after the delivery passes
		// consumer.getConsumerTag() to basicCancel.
		checker.checkConsumerTag(consumer);

		/*
		 * Use the nextDelivery() method of the QueueingConsumer. It allows
		 * for a single blocking 'pull' operation.
		 */
		QueueingConsumer.Delivery delivery = null;

		try {

			/* with the wait blocking forever option set */
			if (timeout == null) {

				// This blocks the calling thread until a delivery arrives, the consumer is
				// cancelled, the channel shuts down or the thread is interrupted. Each case other
				// than a delivery leaves through one of the catches below.
				delivery = consumer.nextDelivery();

			}

			/* wait at most the given time; null is returned on expiry */
			else {

				// This waits at most the given number of milliseconds. On expiry nextDelivery
				// returns null rather than throwing, and that null is why messageBody can stay
				// null below. A timeout of 0 does not wait at all.
				delivery = consumer.nextDelivery(timeout.longValue());

			}

		} catch (ShutdownSignalException e) {

			// This is raised when the channel or connection closes while the thread waits for a
			// delivery.
			MessageBusDriverException exception = MBDExceptionAccessor
					.getDefault()
					.MessageBusDriverExceptionFacade(
							"There was a ShutdownSignalException when we we were waiting for an item using the current channel and consumer. The exception message was: "
									+ e.getMessage(), className, method);

			exception.CODE = Errors.CONSUMER_NEXTDELIVERY_CULPRIT_CHANNEL
					.getCode();
			exception.SHORT_DESCRIPTION = Errors.CONSUMER_NEXTDELIVERY_CULPRIT_CHANNEL
					.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.CONSUMER_NEXTDELIVERY_CULPRIT_CHANNEL
					.getLongDescription();

			throw exception;

		} catch (ConsumerCancelledException e) {

			// This is raised when the consumer is cancelled while waiting, for instance when the
			// broker deletes its queue.
			MessageBusDriverException exception = MBDExceptionAccessor
					.getDefault()
					.MessageBusDriverExceptionFacade(
							"There was a ConsumerCancelledException when we we were waiting for an item using the current channel. The consumer was cancelled. The exception message was: "
									+ e.getMessage(), className, method);

			exception.CODE = Errors.CONSUMER_NEXTDELIVERY_CONSUMER_CANCELLED
					.getCode();
			exception.SHORT_DESCRIPTION = Errors.CONSUMER_NEXTDELIVERY_CONSUMER_CANCELLED
					.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.CONSUMER_NEXTDELIVERY_CONSUMER_CANCELLED
					.getLongDescription();

			throw exception;

		} catch (InterruptedException e) {

			// This is raised if the waiting thread is interrupted before any delivery or timeout.
			MessageBusDriverException exception = MBDExceptionAccessor
					.getDefault()
					.MessageBusDriverExceptionFacade(
							"There was a InterruptedException in the consumer when we were waiting for an item using the current channel. The exception message was: "
									+ e.getMessage(), className, method);

			exception.CODE = Errors.CONSUMER_NEXTDELIVERY_CONSUMER_INTERRUPTED
					.getCode();
			exception.SHORT_DESCRIPTION = Errors.CONSUMER_NEXTDELIVERY_CONSUMER_INTERRUPTED
					.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.CONSUMER_NEXTDELIVERY_CONSUMER_INTERRUPTED
					.getLongDescription();

			throw exception;

		}

		// This stays null when the timed wait expired without a delivery, and that null is what
		// the caller receives.
		byte[] messageBody = null;

		/* Get the message as an array of bytes, if one arrived in time */
		if (delivery != null) {
			// With auto-ack the broker counts the message as consumed as soon as it is handed
			// over, so nothing is requeued if the caller fails afterwards. Any further deliveries
			// already buffered in the consumer are dropped with it when it is cancelled.
			messageBody = delivery.getBody();
		}

		/*
		 * Since we are using the consumer in its 'manual' nextDelivery()-based
		 * blocking way, we must explicitly cancel the consumer after use of it
		 */
		try {

			/* Use the way of canceling with a basicCancel() method in RabbitMQ */
			channel.basicCancel(consumer.getConsumerTag());

		} catch (Exception e) {

			// Any exception is caught here, so the message names the actual class, for example
			// "There was a IOException when we tried to cancel the consumer...".
			MessageBusDriverException exception = MBDExceptionAccessor
					.getDefault()
					.MessageBusDriverExceptionFacade(
							"There was a "
									+ e.getClass().getSimpleName()
									+ " when "
									+ "we tried to cancel the consumer. It could be an unexpected error or maybe the 'consumerTag' was unknown. The exception message was: "
									+ e.getMessage(), className, method);

			// The same cancellation code covers every exception class, and the message text
			// carries the class name that tells them apart.
			exception.CODE = Errors.CONSUMER_CANCELLATION.getCode();
			exception.SHORT_DESCRIPTION = Errors.CONSUMER_CANCELLATION
					.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.CONSUMER_CANCELLATION
					.getLongDescription();

			throw exception;

		}

		/* and we will return the contents of the received message */
		return messageBody;

		} finally {
			/* Close the channel where the operation was performed, also when the wait or the
			 * cancel failed, so that the consumer does not stay subscribed */
			kAux.closeChannel(channel);
		}

	}

	/**
	 * Creates and basic-consumes a new (server-created) non-durable queue and
	 * bind it to the given exchange.
	 * 
	 * <p>
	 * It is used by consumers of the "PubSub-Broadcast" pattern.
	 * </p>
	 * 
	 * <p>
	 * It is typically called by the
	 * {@link #NonDurableQueue_ContinuousPush(String, LinkedBlockingQueue)} and
	 * by the
	 * {@link #NonDurableQueue_reContinuousPush(String, LinkedBlockingQueue, String)}
	 * methods.
	 * </p>
	 * 
	 * @param exchangeName
	 *            the string that we use to idenfity the exchange in Rabbit
	 *            middleware
	 * @param resultsQueue
	 *            a LinkedBlockingQueue to hold received messages
	 * @return the consumer that has been associated to the exchange
	 * @throws MessageBusDriverException
	 *             if there was some kind of error during the operation
	 */

	private CustomConsumer NDQContinuousPushBinding(String exchangeName,
			LinkedBlockingQueue<MessageBean> resultsQueue)
			throws MessageBusDriverException {

		/*
		 * Use a 'kernel auxiliary' object to perform operations with queues and
		 * channels, from the middleware kernel
		 */
		KernelAuxiliary kAux = new KernelAuxiliary();

		/*
		 * Will check for the existence of the exchange. According to what the
		 * existence/non-existence, this method will decide later if it needs to
		 * declare the exchange or not.
		 */
		boolean exchangeExists;

		/*
		 * A channel part-time reference, to be used to rapidly ask if the
		 * exchange exists
		 */
		Channel channelAux = null;

		/* ... ask for a newly opened channel from my channels factory. */
		channelAux = kAux.createConsumeChannel(this.resourcesManager,
				this.connsTracker);

		/*
		 * If we are the first consumer client that start the middleware system,
		 * the exist method will return false, because we will be the first
		 * client to create this exchange.
		 */
		exchangeExists = kAux.checkExchange(channelAux, exchangeName);

		/* now, create the working channel to execute the operation */
		Channel channel = null;

		/* ... ask for a newly created channel from my channels factory */
		channel = kAux.createConsumeChannel(this.resourcesManager,
				this.connsTracker);

		/*
		 * Consumers in the PubSub model must expect that other clients may
		 * have created the exchanges and queues. Therefore, they must check for
		 * them first. If the exchange that we are looking for does not exist,
		 * then we must create it first.
		 */
		if (exchangeExists == false) {

			/*
			 * If the exchange does not exist, then we create it from our
			 * recently acquired channel
			 */
			exchangeDeclare(channel, exchangeName);

		}

		/*
		 * At this stage, the 'exchangeName' exchange exists in the server,
		 * whether if we created it or the peer producer/consumer clients
		 * created it before us.
		 */

		/* prepare a variable to store the name of the queue to create */
		String queueName = null;

		/*
		 * Create the anonymous autodelete non-durable queue and get its name
		 * from the middleware
		 */
		queueName = declareAndGetAutonamedQueue(channel);

		/* Bind this queue to an already existing exchange */
		bindQueueToExchange(channel, queueName, exchangeName);

		/*
		 * Consume operations need an 'auto-ack' field to know if it needs to
		 * wait for (manual) acknowledgement or NOT to confirm that the consumer
		 * 'read' that message from the queue (and then remove it from the
		 * server). We want to automatically 'give for read' the data
		 */

		boolean autoAck = true;

		/*
		 * Prepare the consumer that puts the received messages into the
		 * results queue
		 */
		CustomConsumer consumer = new CustomConsumer(null, exchangeName,
				"PubSubBroadcast_NonDurableQueue_ContinuousPush", channel,
				resultsQueue, this.resourcesManager);

		/* Subscribe the consumer to the queue */
		kAux.basicConsume(channel, queueName, autoAck, consumer);

		/*
		 * Do not return until the consumer tag has a non-null and non-empty
		 * value.
		 */
		ConsumersReadyChecker checker = new ConsumersReadyChecker();

		// The tag is read as soon as this method returns, both for the trace line and as the
		// client-owned tag of a first subscription, so it has to be set here.
		checker.checkConsumerTag(consumer);

		/*
		 * Return the new custom consumer that is bound to the exchange through
		 * the anonymous queue
		 */
		return consumer;

	}

	/**
	 * Declares the exchange named 'exchangeName' if needed, creates a
	 * server-generated queue, binds it to the given exchange and subscribes a
	 * consumer to it. This consumer is stored into the resources repository in
	 * order to be later cancelled by the client.
	 * 
	 * <p>
	 * It will be used by consumers of the "PubSub-Broadcast" pattern.
	 * </p>
	 * 
	 * @param exchangeName
	 *            the string that we use to idenfity the exchange in Rabbit
	 *            middleware
	 * @param resultsQueue
	 *            a LinkedBlockingQueue to hold received messages. The receiver
	 *            of these received messages is a method usually implemented by
	 *            the middleware facade.
	 * @return the server-side consumer tag that has been assigned into the
	 *         CustomConsumer (Consumer) associated with the exchangeName
	 * @throws MessageBusDriverException
	 *             if there was some kind of error during the operation
	 */

	String NonDurableQueue_ContinuousPush(String exchangeName,
			LinkedBlockingQueue<MessageBean> resultsQueue)
			throws MessageBusDriverException {

		// On a first subscription the client-owned tag is set to the server-side tag, so the two
		// are equal and returning getConsumerTag() also returns the client-owned tag. The tag is
		// set before the consumer is stored, so the repository only ever receives a consumer that
		// already carries it.
		String method = "NonDurableQueue_ContinuousPush";

		/* the consumer we will use to get data from the exchange */
		CustomConsumer consumer = null;

		/*
		 * Perform the work of create-bind a new consumer to an exchange through
		 * an anonymous queue
		 */
		consumer = this.NDQContinuousPushBinding(exchangeName, resultsQueue);

		/* info line about the current new consumer */
		logger.trace(logHeader
				+ method
				+ ": the consumer with server-side consumer tag '"
				+ consumer.getConsumerTag()
				+ "' has been subscribed "
				+ " to the exchange '"
				+ exchangeName
				+ "'. ");

		/*
		 * The client-owned tag of a first subscription is the server-side
		 * consumer tag
		 */
		consumer.setClientOwnedConsumerTag(consumer.getConsumerTag());

		/*
		 * store the consumer (which keeps the pointer to its channel) in the
		 * repository, so that the client can reference it in later
		 * cancellation methods
		 */

		this.resourcesManager.putConsumerAndChannelInRepository(consumer);

		/* info line about the current new consumer */
		logger.trace(logHeader
				+ method
				+ ": the consumer with consumer tag '"
				+ consumer.getConsumerTag()
				+ "' has been stored in the "
				+ "repository. It keeps the pointer to its parent channel.  We will return that same tag to the client app.");

		/*
		 * return the consumer tag to the client application. This given tag
		 * will be used later to cancel the consumer.
		 */
		return consumer.getConsumerTag();

	}

	/**
	 * Subscribes again a consumer to the given exchange through a new
	 * server-generated queue, keeping the client-owned consumer tag that the
	 * client already holds.
	 * <p>
	 * It will be used by consumers of the "PubSub-Broadcast" pattern.
	 * </p>
	 * 
	 * @param exchangeName
	 *            the string that we use to idenfity the exchange in Rabbit
	 *            middleware
	 * @param resultsQueue
	 *            a LinkedBlockingQueue to hold received messages. The receiver
	 *            of these received messages is a method usually implemented by
	 *            the middleware facade.
	 * @param clientOwnedConsumerTag
	 *            the tag that is stored in the client facade to identify its
	 *            corresponding server-side instance of the consumer that did
	 *            the operation at start moment
	 * @return a client-owned consumer tag associated with the exchangeName that
	 *         was put as part of the client facade's client-owned consumerTag
	 * @throws MessageBusDriverException
	 *             if there was some kind of error during the operation
	 */

	String NonDurableQueue_reContinuousPush(String exchangeName,
			LinkedBlockingQueue<MessageBean> resultsQueue,
			String clientOwnedConsumerTag) throws MessageBusDriverException {

		// The new consumer gets its own server-side tag from this subscription. The method returns
		// the client-owned tag passed in, not that server-side tag. The client keeps one
		// identifier across any number of resubscriptions, while the repository holds the new
		// consumer and its channel.
		String method = "NonDurableQueue_reContinuousPush";

		/* the consumer we will use to get data from the exchange */
		CustomConsumer consumer = null;

		/*
		 * Perform the work of create-bind a new consumer to an exchange through
		 * an anonymous queue
		 */
		consumer = this.NDQContinuousPushBinding(exchangeName, resultsQueue);

		/* info line about the current new consumer */
		logger.trace(logHeader
				+ method
				+ ": the consumer with client-owned consumer tag '"
				+ clientOwnedConsumerTag
				+ "' has been RE-subscribed"
				+ " to the exchange '"
				+ exchangeName
				+ "'. "
				+ "Its consumer tag in the server side is: "
				+ consumer.getConsumerTag());

		/*
		 * Keep the tag that the client already holds for this consumer
		 */
		consumer.setClientOwnedConsumerTag(clientOwnedConsumerTag);

		/*
		 * store the consumer (which keeps the pointer to its channel) in the
		 * repository, so that the client can reference it in later
		 * cancellation methods
		 */

		this.resourcesManager.putConsumerAndChannelInRepository(consumer);

		/* info line about the current new consumer */
		logger.trace(logHeader + method + ": the consumer with "
				+ "client-owned consumer tag '" + clientOwnedConsumerTag
				+ "' has been stored in the "
				+ "repository. It keeps the pointer to its parent channel.");

		/*
		 * return the same client-owned consumer tag to the client
		 * application. This same given tag will be used again to cancel and
		 * resubscribe the consumer.
		 */
		return consumer.getClientOwnedConsumerTag();

	}

}
