/*
 * Publishes messages to RabbitMQ exchanges and subscribes consumers to them in a routing style.
 * The mode string decides the exchange type: "keys" gives a direct exchange and "topics" gives a
 * topic exchange. BasicSend checks whether the exchange exists on one publish channel, declares it
 * on a second channel if it is missing, builds the message properties from the cached TTL, and
 * publishes. The subscribe path does the same check and declare on consume channels, then declares
 * a server-named queue, binds it once per key or topic, and attaches an auto-ack CustomConsumer.
 * The two public subscribe methods store that consumer in the ResourcesManager under either the
 * server tag or a tag the caller supplies. Each ShutdownSignalException or IOException from the
 * client becomes a MessageBusDriverException whose Errors code marks the culprit as the channel or
 * as the server/network.
 */
package org.braretro.kernel;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.errors.Errors;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.pojos.MessageBean;
import org.braretro.properties.PropertiesCache;

/**
 * Holds no mutable state of its own after construction, so each call works only from the four
 * references given to the constructor.
 */
final class RoutingAuxiliary {

    private static String className = RoutingAuxiliary.class.getSimpleName();
    private static Logger logger = Logger.getLogger(RoutingAuxiliary.class);
    /**
     * Prefix for every trace line. For example, the subscribe method logs "MESSAGING MANAGEMENT
     * LIBRARY: RoutingAuxiliary#: NonDurableQueue_ContinuousPush: ...".
     */
    private static String logHeader = new StringBuilder("MESSAGING MANAGEMENT LIBRARY: ")
                                                            .append(className)
                                                            .append("#: ")
                                                            .toString();

//-------------------------------REFERENCES--SHARED--BETWEEN--METHODS--IN--THIS--CLASS--------------------------------//
    private ConnectionsTracker connsTracker = null;
    /**
     * Supplies the publish and consume channels together with the connections tracker, and holds
     * the repository where subscribed consumers are kept.
     */
    private ResourcesManager resourcesManager = null;

    /**
     * Read only in BasicSend, for the default per-message TTL. There, -1 means no expiration.
     */
    private PropertiesCache propertiesCache = null;

    /**
     * Expected to be "keys" or "topics". It also becomes part of the consumer type label, for
     * example "Routing_NonDurableQueue_ContinuousPush_keysMode". It must not be null, because a
     * switch on a null String throws NullPointerException.
     */
    private String mode = null;

//-----------------------------------------------STANDARD-------------------------------------------------------------//
    RoutingAuxiliary(ConnectionsTracker cTracker, ResourcesManager rManager,
                     PropertiesCache pCache, String mode)
    {
        // Stores the shared references as given, without copying them. Every method below works
        // with these same objects.
        this.connsTracker = cTracker;
        this.resourcesManager = rManager;
        this.propertiesCache = pCache;

        this.mode = mode;
    }

//------------------------------------------INSTANCE-METHODS----------------------------------------------------------//
    private void exchangeDeclare(Channel channel,
                                 String exchangeName) throws MessageBusDriverException
    {
        // Passed to the exception facade so the MessageBusDriverException records where it was
        // raised.
        String method = "exchangeDeclare";
        try {
            // Any mode other than "keys" or "topics" matches no case, so the method returns
            // without declaring anything and without error.
            switch (mode) {
            case "keys":
                // A direct exchange delivers a message only to the queues bound with exactly the
                // same routing key.
                channel.exchangeDeclare(exchangeName, "direct");
                break;
            case "topics":
                // A topic exchange matches dot-separated routing keys against binding patterns,
                // where * stands for one word and # for zero or more words.
                channel.exchangeDeclare(exchangeName, "topic");
                break;
            }

        } catch (ShutdownSignalException sse) {
            // ShutdownSignalException is unchecked and means the channel was already shut down. It
            // is mapped to the CHANNEL-culprit error so callers can tell it apart from server or
            // network failures.
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault()
                                                                      .MessageBusDriverExceptionFacade(
                                                                                          new StringBuilder(
                                                                                                            "There was a ShutdownSignalException when we tried to declare a exchange. " +
                                                                                                            "The exception message was: "
                                                                                                          )
                                                                                                          .append(sse.getMessage())
                                                                                                          .toString(),
                                                                                          className,
                                                                                          method
                                                                                          );

            // The facade returns a bare exception, and these three public fields are filled from
            // the same Errors constant so the code and both descriptions stay consistent.
            exception.CODE = Errors.DECLARING_EXCHANGE_CULPRIT_CHANNEL.getCode();
            exception.SHORT_DESCRIPTION = Errors.DECLARING_EXCHANGE_CULPRIT_CHANNEL.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.DECLARING_EXCHANGE_CULPRIT_CHANNEL.getLongDescription();
            throw exception;

        } catch (IOException ioe) {
            // IOException from the declare is treated as a broker or network failure and receives
            // the SERVER_OR_NET code instead.
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault()
                                                                      .MessageBusDriverExceptionFacade(
                                                                                          new StringBuilder(
                                                                                                            "There was a IOException when we tried to declare a exchange. " +
                                                                                                            "The exception message was: "
                                                                                                            )
                                                                                                            .append(ioe.getMessage())
                                                                                                            .toString(),
                                                                                           className,
                                                                                           method
                                                                                           );

            exception.CODE = Errors.DECLARING_EXCHANGE_CULPRIT_SERVER_OR_NET.getCode();
            exception.SHORT_DESCRIPTION = Errors.DECLARING_EXCHANGE_CULPRIT_SERVER_OR_NET.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.DECLARING_EXCHANGE_CULPRIT_SERVER_OR_NET.getLongDescription();
            throw exception;
        }
    }

    /**
     * The no-argument queueDeclare in the RabbitMQ client creates a non-durable, exclusive,
     * auto-delete queue with a broker-generated name. The queue therefore lasts only as long as
     * the connection that declared it.
     */
    private String declareAndGetAutonamedQueue(Channel channel) throws MessageBusDriverException {
        String method = "declareAndGetAutonamedQueue";
        try {
            // The generated name is read from the DeclareOk reply. It is needed afterwards for
            // binding and for basicConsume.
            return channel.queueDeclare().getQueue();

        } catch (ShutdownSignalException sse) {
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault()
                                                                      .MessageBusDriverExceptionFacade(
                                                                                          new StringBuilder(
                                                                                                            "There was a ShutdownSignalException when we " +
                                                                                                            "tried to declare a queue in the channel and get " +
                                                                                                            "its server-generated name. " +
                                                                                                            "The exception message was: "
                                                                                                          )
                                                                                                          .append(sse.getMessage())
                                                                                                          .toString(),
                                                                                          className,
                                                                                          method
                                                                                          );

            // Uses the same channel-versus-server split as exchangeDeclare, with the
            // DECLARING_QUEUE codes.
            exception.CODE = Errors.DECLARING_QUEUE_CULPRIT_CHANNEL.getCode();
            exception.SHORT_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_CHANNEL.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_CHANNEL.getLongDescription();
            throw exception;

        } catch (IOException ioe) {
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault()
                                                                      .MessageBusDriverExceptionFacade(
                                                                                          new StringBuilder(
                                                                                                            "There was a IOException when we tried to declare a " +
                                                                                                            "queue in the channel and get its server-generated name." +
                                                                                                            " The exception message was: "
                                                                                                          )
                                                                                                          .append(ioe.getMessage())
                                                                                                          .toString(),
                                                                                          className,
                                                                                          method
                                                                                          );

            exception.CODE = Errors.DECLARING_QUEUE_CULPRIT_SERVER_OR_NET.getCode();
            exception.SHORT_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_SERVER_OR_NET.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_SERVER_OR_NET.getLongDescription();
            throw exception;
        }
    }

    /**
     * Adds one binding for each entry, using the entry as the routing key or topic pattern. An
     * empty list leaves the queue unbound, so it receives nothing. If a later bind fails, the
     * bindings made before it stay in place.
     */
    private void bindQueueToExchange(Channel channel,
                                     String queueName,
                                     String exchangeName,
                                     ArrayList<String> keysOrTopicsList) throws MessageBusDriverException
    {
        String method = "bindQueueToExchange";
        try {
            // Binding the same key twice is accepted by the broker and adds no second binding.
            for (String keyOrTopics: keysOrTopicsList)
                channel.queueBind(queueName, exchangeName, keyOrTopics);

        } catch (ShutdownSignalException sse) {
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault()
                                                                      .MessageBusDriverExceptionFacade(
                                                                                          new StringBuilder(
                                                                                                            "There was a ShutdownSignalException when we " + 
                                                                                                            "tried to bind a queue to a exchange using the " +
                                                                                                            "current channel. " +
                                                                                                            "The exception message was: "
                                                                                                          )
                                                                                                          .append(sse.getMessage())
                                                                                                          .toString(),
                                                                                          className,
                                                                                          method
                                                                                          );

            // Reached when the channel is already shut down partway through the loop.
            exception.CODE = Errors.BINDING_QUEUE_CULPRIT_CHANNEL.getCode();
            exception.SHORT_DESCRIPTION = Errors.BINDING_QUEUE_CULPRIT_CHANNEL.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.BINDING_QUEUE_CULPRIT_CHANNEL.getLongDescription();
            throw exception;

        } catch (IOException ioe) {
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault()
                                                                      .MessageBusDriverExceptionFacade(
                                                                                          new StringBuilder(
                                                                                                            "There was a IOException when we tried to bind " +
                                                                                                            "a queue to a exchange using the current channel. " +
                                                                                                            "The exception message was: "
                                                                                                          )
                                                                                                          .append(ioe.getMessage())
                                                                                                          .toString(),
                                                                                          className,
                                                                                          method
                                                                                          );

            exception.CODE = Errors.BINDING_QUEUE_CULPRIT_SERVER_OR_NET.getCode();
            exception.SHORT_DESCRIPTION = Errors.BINDING_QUEUE_CULPRIT_SERVER_OR_NET.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.BINDING_QUEUE_CULPRIT_SERVER_OR_NET.getLongDescription();
            throw exception;
        }
    }	

    /**
     * Sends one message to exchangeName with the given routing key or topic. It creates the
     * exchange first if the check reports it missing. Any failure surfaces as
     * MessageBusDriverException.
     */
    void BasicSend(String exchangeName,
                   String routing_key_or_topics,
                   byte[] message) throws MessageBusDriverException
    {
        String method = "BasicSend";

        // A new helper is created for each send. All channel creation, the existence check and
        // closing go through it.
        KernelAuxiliary kAux = new KernelAuxiliary();

        Channel channelAux = null;
        // This first channel is used only to check whether the exchange exists. The publish
        // happens on the channel opened below.
        channelAux = kAux.createPublishChannel(this.resourcesManager,
                                               this.connsTracker);

        // The outcome decides whether exchangeDeclare runs. The exchange type used then still
        // depends on mode.
        boolean exchangeExists = kAux.checkExchange(channelAux, exchangeName);

        Channel channel = null;
        // A second publish channel that carries the declare, if one is needed, and the publish
        // itself.
        channel = kAux.createPublishChannel(this.resourcesManager,
                                            this.connsTracker);

        // The exchange is declared only when the check reports it absent, and it is declared on
        // the same channel the publish will use.
        if (!exchangeExists)
            this.exchangeDeclare(channel, exchangeName);

        //--------------CONFIGURING THE BasicProperties--OBJECT--FOR--EACH--PUBLICATION--TO--GIVE-PER-MESSAGE-TTL--------//	
        AMQP.BasicProperties properties = null;

        // The builder is filled only when a TTL is configured. Otherwise the library's BASIC
        // preset is used.
        AMQP.BasicProperties.Builder propertiesBuilder = new AMQP.BasicProperties.Builder();
        		 
	// A TTL of 60000, for example, becomes the expiration string "60000" (milliseconds, as AMQP
	// requires a string). The content type, non-persistent mode 1 and priority 0 match the BASIC
	// preset, so the two branches differ only in expiration.
	if (this.propertiesCache.getDefaultPerMessageTTL() != -1L) {
	    //....we are not in -1 => per message TTL is active and, thus, we need to give it to each message
            propertiesBuilder.expiration(String.valueOf(this.propertiesCache.getDefaultPerMessageTTL()));

            //....content-type
            propertiesBuilder.contentType("application/octet-stream");

            //....delivery-mode (non-persistent: 1)
            propertiesBuilder.deliveryMode(1);

            //....priority
            propertiesBuilder.priority(0);

            // The resulting properties are shared by nothing else. They are rebuilt on every call,
            // so a changed TTL in the cache applies to the next send.
            properties = propertiesBuilder.build();

	} else 
            properties = MessageProperties.BASIC;

        // Only the publish is inside this try. Failures from channel creation or the exchange
        // check propagate from the helper as they are.
        try {
            // The four-argument basicPublish uses mandatory=false, so a message that matches no
            // binding is dropped by the broker without notice.
            channel.basicPublish(exchangeName,
                                 routing_key_or_topics,
                                 properties,
                                 message
                                );

        } catch (ShutdownSignalException sse) {
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault()
                                                                      .MessageBusDriverExceptionFacade(
                                                                                          new StringBuilder(
                                                                                                            "There was a ShutdownSignalException when we tried to " +
                                                                                                            "publish (PubSub-Broadcast). The exception message was: "
                                                                                                          )
                                                                                                          .append(sse.getMessage())
                                                                                                          .toString(),
                                                                                          className,
                                                                                          method
                                                                                          );

            // The same channel-versus-server split as the declare methods, using the PUBLISHING
            // codes.
            exception.CODE = Errors.PUBLISHING_CULPRIT_CHANNEL.getCode();
            exception.SHORT_DESCRIPTION = Errors.PUBLISHING_CULPRIT_CHANNEL.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.PUBLISHING_CULPRIT_CHANNEL.getLongDescription();
            throw exception;

        } catch (IOException ioe) {
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault()
                                                                      .MessageBusDriverExceptionFacade(
                                                                                          new StringBuilder(
                                                                                                            "There was a IOException when we tried to " +
                                                                                                            "publish (PubSub-Broadcast). The exception message was: "
                                                                                                          )
                                                                                                          .append(ioe.getMessage())
                                                                                                          .toString(),
                                                                                          className,
                                                                                          method
                                                                                          );

            // Marks an I/O failure during the publish as caused by the server or the network.
            exception.CODE = Errors.PUBLISHING_CULPRIT_SERVER_OR_NET.getCode();
            exception.SHORT_DESCRIPTION = Errors.PUBLISHING_CULPRIT_SERVER_OR_NET.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.PUBLISHING_CULPRIT_SERVER_OR_NET.getLongDescription();
            throw exception;
        }

        // Runs only after a successful publish. The throw paths above leave the method before it.
        kAux.closeChannel(channel);
    }

    /**
     * Builds a live subscription and returns it without storing it. The two public subscribe
     * methods decide which tag it is stored under.
     */
    private CustomConsumer NDQContinuousPushBinding(String exchangeName,
                                                   ArrayList<String> keysOrTopicsList,
                                                   LinkedBlockingQueue<MessageBean> resultsQueue) throws MessageBusDriverException
    {
        // Same check-then-declare sequence as BasicSend, but on consume channels from the
        // resources manager.
        KernelAuxiliary kAux = new KernelAuxiliary();
        Channel channelAux = null;
        channelAux = kAux.createConsumeChannel(this.resourcesManager,
                                               this.connsTracker);

        // Whether the exchange exists determines if the consume channel must declare it before the
        // queue is bound.
        boolean exchangeExists = kAux.checkExchange(channelAux, exchangeName);

        Channel channel = null;
        // This channel owns the queue, the bindings and the consumer, and it travels inside the
        // returned CustomConsumer.
        channel = kAux.createConsumeChannel(this.resourcesManager,
                                            this.connsTracker);

        // Declaring on the consume channel guarantees the exchange exists before queueBind, which
        // would otherwise fail.
        if (!exchangeExists)
            this.exchangeDeclare(channel, exchangeName);

        String queueName = null;
        // Every subscription gets its own fresh server-named queue, so two subscribers with the
        // same keys each receive a copy of every message.
        queueName = this.declareAndGetAutonamedQueue(channel);
        // After this call, messages whose key or topic matches any list entry start to accumulate
        // in the queue.
        this.bindQueueToExchange(channel, queueName, exchangeName, keysOrTopicsList);

        //-------------------------------------RECEIVING--THE--MESSAGES---------------------------------------//
        boolean autoAck = true;

        // The consumer receives the channel, the results queue where delivered messages end up as
        // MessageBean items, and the key list. The type label is built from mode, for example
        // "topics" gives "Routing_NonDurableQueue_ContinuousPush_topicsMode".
        CustomConsumer consumer = new CustomConsumer(null,
                                                     exchangeName,
                                                     new StringBuilder("Routing_NonDurableQueue_ContinuousPush_")
                                                                                    .append(this.mode)
                                                                                    .append("Mode")
                                                                                    .toString(),
                                                     channel,
                                                     resultsQueue,
                                                     this.resourcesManager,
                                                     keysOrTopicsList
                                                    );

        // Starts delivery with autoAck true, so the broker treats each message as acknowledged as
        // soon as it is sent.
        kAux.basicConsume(channel, queueName, autoAck, consumer);

        ConsumersReadyChecker checker = new ConsumersReadyChecker();
        // Runs after basicConsume so that the consumer tag read by the callers below is the one
        // the server assigned.
        checker.checkConsumerTag(consumer);

        return consumer;
    }

    /**
     * Subscribes and returns the server-assigned consumer tag. The client later uses that tag to
     * refer to this subscription.
     */
    String NonDurableQueue_ContinuousPush(String exchangeName,
                                          ArrayList<String> keysOrTopicsList,
                                          LinkedBlockingQueue<MessageBean> resultsQueue) throws MessageBusDriverException
    {
        String method = "NonDurableQueue_ContinuousPush";

        CustomConsumer consumer = null;
        // Any failure in channel creation, declaring, binding or consuming propagates from here,
        // and nothing is stored in the repository.
        consumer = this.NDQContinuousPushBinding(exchangeName,
                                                 keysOrTopicsList,
                                                 resultsQueue);
        logger.trace(new StringBuilder(logHeader)
                              .append(method).append(": the consumer with server-side consumer tag '")
                              .append(consumer.getConsumerTag()).append("' has been subscribed ")
                              .append(" to the exchange '").append(exchangeName).append("'. ")
                              .toString()
                    );

        consumer.setClientOwnedConsumerTag(consumer.getConsumerTag()); //....the server-side tag is reused as the client-owned one
        // Storing the consumer also keeps its channel, so the subscription can later be found by
        // its tag.
        this.resourcesManager.putConsumerAndChannelInRepository(consumer);

        logger.trace(new StringBuilder(logHeader)
                              .append(method)
                              .append(": the consumer with consumer tag '")
                              .append(consumer.getConsumerTag())
                              .append("' has been stored in the ")
                              .append("repository. It keeps the pointer to its parent channel.")
                              .append("  We will return that same tag to the client app.")
                              .toString()
                     );

        // The server tag and the client-owned tag are equal here, so either one identifies the
        // consumer.
        return consumer.getConsumerTag();
    }

    /**
     * Rebuilds a subscription with a new queue and a new server tag, while keeping the
     * client-owned tag the caller already holds.
     */
    String NonDurableQueue_reContinuousPush(String exchangeName,
                                            ArrayList<String> keysOrTopicsList,
                                            LinkedBlockingQueue<MessageBean> resultsQueue,
                                            String clientOwnedConsumerTag) throws MessageBusDriverException
    {
        String method = "NonDurableQueue_reContinuousPush";

        CustomConsumer consumer = null;
        // Creates a brand-new queue and bindings. Messages sent to the exchange before this point
        // are not in the new queue.
        consumer = this.NDQContinuousPushBinding(exchangeName,
                                                 keysOrTopicsList,
                                                 resultsQueue);
        logger.trace(new StringBuilder(logHeader)
                                       .append(method).append(": the consumer with client-owned consumer tag '")
                                       .append(clientOwnedConsumerTag).append("' has been RE-subscribed")
                                       .append(" to the exchange '").append(exchangeName)
                                       .append("'. Its consumer tag in the server side is: ")
                                       .append(consumer.getConsumerTag())
                                       .toString()
                   );

        // Here the server tag differs from the client-owned one. The caller's tag is attached so
        // the stored consumer is found under the tag the client already knows.
        consumer.setClientOwnedConsumerTag(clientOwnedConsumerTag);

        // Stores the rebuilt consumer and its channel under the client-owned tag assigned just
        // above.
        this.resourcesManager.putConsumerAndChannelInRepository(consumer);

        logger.trace(new StringBuilder(logHeader)
                                       .append(method).append(": the consumer with client-owned consumer tag '")
                                       .append(clientOwnedConsumerTag).append("' has been stored in the ")
                                       .append("repository. It keeps the pointer to its parent channel.")
                                       .toString()
                   );

        // Returns the tag set just above, so the caller gets back the same tag it passed in.
        return consumer.getClientOwnedConsumerTag();
    }
}
