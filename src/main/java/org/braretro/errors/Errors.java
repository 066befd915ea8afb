/*
 * Catalog of the driver's error conditions: each constant fixes a numeric code, a one-line summary
 * and a longer explanation, set once by the private constructor and read through three getters or
 * joined by toString. Codes are grouped by their hundreds into families, one per operation:
 * channel creation, exchange and queue declaration, publishing, pulling, consuming, cancellation,
 * the results queue, argument checks, connection exhaustion and driver initialization. Every code
 * listed is distinct, but the enum has no lookup by code, so finding a constant from a number
 * means scanning values().
 */
package org.braretro.errors;

/*
 * All the AMQP-Driver errors are here:
 * code, short description and long description
 * of each one.
 */
public enum Errors {
    
	/**
	 * Codes 1 and 2 stand apart from the paired families below: each describes a single
	 * IOException, with no split by culprit.
	 */
	ACKNOWLEDGING_MESSAGE_REASON_UNKNOWN (1 , 
	    "IOException acknowledging the processing of a message", 
	    "There was a IOException when we tried to instruct the "
	    +"Rabbit server(s) to remove from memory a message, telling them "
	    +"its processing finished correctly."),
	
	RECOVERING_UNACKED_MESSAGES_REASON_UNKNOWN (2 , 
	    "IOException asking for unack'ed messages", 
	    "There was a IOException when we tried to instruct the "
	    +"Rabbit server(s) to redeliver the unacknowledged messages "
	    +"belonging to this subscription: "
	    +"when working in WORK BALANCE MODE, this demands IMMEDIATE ATTENTION (!!!)."),

	
	/*The errors in the range [101 to 1000] describe the same sort*/
	/*of errors in different contexts, sharing the same short*/
	/*description within each context. The notion of culprits*/
	/*is to be thought about as generic in some cases.*/
	
	CREATING_CHANNEL_CULPRIT_CONN (101, 
	    "Exception creating channel",
	    "There was a Exception when we tried to obtain a channel from "
		+"the designated effective connection. We believe the "
		+"connection might be closed."),
	
	/**
	 * Within a family, the code ending in 1 blames a closed channel or connection and the one
	 * ending in 2 blames the network or the server. Both share the short description, so only the
	 * code and the long text tell them apart.
	 */
	CREATING_CHANNEL_CULPRIT_SERVER_OR_NET (102,
	    "Exception creating channel",
	    "There was a Exception when we tried to obtaing a channel from "
		+"the designated effective connection. We believe there could be "
		+"a network issue, or maybe the server unexpectedly broke the"
		+" connection."),
	
	/**
	 * Code 103 sits in the channel family but has no culprit pair, and its short and long
	 * descriptions are the same text, so toString shows that sentence twice.
	 */
	CHANNEL_CONFIG_BASICQOS_PROBLEM (103,
			"There was a IOException when we tried to change the basicQos property of" +
			" the channel",
			"There was a IOException when we tried to change the basicQos property of" +
			" the channel"),
	
	DECLARING_EXCHANGE_CULPRIT_CHANNEL (201, 
	    "Exception declaring exchange",
	    "There was a Exception when we tried to declare a exchange "
		+"using the current channel. We believe the channel,"
		+" or even the connection too, could be closed. "),
	
	DECLARING_EXCHANGE_CULPRIT_SERVER_OR_NET (202,
	    "Exception declaring exchange",
	    "There was a Exception when we tried to declare a exchange "
		+"using the current channel. We believe there could be a network issue,"
		+" or maybe the server unexpectedly broke the channel, or even"
		+" the connection."),
	
	PUBLISHING_CULPRIT_CHANNEL (301, "Exception publishing",
	    "There was a Exception when we tried to publish using " 
	    +"the current channel. We believe the channel,"
		+" or even the connection too, could be closed. "),
	    
	PUBLISHING_CULPRIT_SERVER_OR_NET (302,
	    "Exception publishing",
	    "There was a Exception when we tried to publish using " 
		+"the current channel. We believe there could be a network issue,"
		+" or maybe the server unexpectedly broke the channel, or even"
		+" the connection."),
	
	DECLARING_QUEUE_CULPRIT_CHANNEL (401, "Exception declaring queue",
	"There was a Exception when we tried to declare a queue, and to get its name," 
	+" using the current channel. We believe the channel,"
	+" or even the connection too, could be closed. "),
	
	DECLARING_QUEUE_CULPRIT_SERVER_OR_NET (402, "Exception declaring queue",
	"There was a Exception when we tried to declare a queue, and to get its name, " 
	+"using the current channel. We believe there could be a network issue,"
	+" or maybe the server unexpectedly broke the channel, or even"
	+" the connection."),
	
	BINDING_QUEUE_CULPRIT_CHANNEL (501, "Exception binding queue",
			"There was a Exception when we tried to bind a queue to a exchange" 
			+" using the current channel. We believe the channel,"
			+" or even the connection too, could be closed. "),
			
	BINDING_QUEUE_CULPRIT_SERVER_OR_NET (502, "Exception binding queue",
			"There was a Exception when we tried to to bind a queue to a exchange " 
			+"using the current channel. We believe there could be a network issue,"
			+" or maybe the server unexpectedly broke the channel, or even"
			+" the connection."),
	
	BASICGET_CULPRIT_CHANNEL (601, "Exception pulling one item",
			"There was a Exception when we tried to pull one item" 
			+" using the current channel. We believe the channel,"
			+" or even the connection too, could be closed. "),
			
	BASICGET_CULPRIT_SERVER_OR_NET (602, "Exception pulling an item",
			"There was a Exception when we tried to pull one item " 
			+"using the current channel. We believe there could be a network issue," 
			+" or maybe the server unexpectedly broke the channel, or even"
			+" the connection."),
	
	BASICCONSUME_CULPRIT_CHANNEL (701, "Exception executing a basicConsume action",
	"There was a Exception when we tried to execute a basicConsume" 
	+" using the current channel. We believe the channel,"
	+" or even the connection too, could be closed. "),
	
	BASICCONSUME_CULPRIT_SERVER_OR_NET (702, "Exception executing a basicConsume action",
	"There was a Exception when we tried to execute a basicConsume " 
	+"using the current channel. We believe there could be a network issue," 
	+" or maybe the server unexpectedly broke the channel, or even"
	+" the connection."),
	
	CONSUMER_NEXTDELIVERY_CULPRIT_CHANNEL (801, "Exception while waiting for an item to be pushed to us",
	"There was a Exception when we were waiting for an item" 
	+" using the current channel. We believe the channel,"
	+" or even the connection too, could be closed. "),
	
	/**
	 * The 800 family has three members: 801 follows the channel-culprit pattern, while 802 and 803
	 * name a cancelled or an interrupted consumer instead of a network cause.
	 */
	CONSUMER_NEXTDELIVERY_CONSUMER_CANCELLED (802, "Exception while waiting for an item to be pushed to us",
	"There was a Exception when we were waiting for an item" 
	+" using the current channel. The consumer was unexpectedly cancelled. "),
	
	CONSUMER_NEXTDELIVERY_CONSUMER_INTERRUPTED (803, "Exception while waiting for an item to be pushed to us",
	"There was a Exception when we were waiting for an item" 
	+" using the current channel. The consumer was interrupted because of some error. "),
	
	/**
	 * Code 901 covers a deliberate cancellation that failed; in 802, by contrast, the cancellation
	 * itself was the unexpected event.
	 */
	CONSUMER_CANCELLATION (901, "Exception when we tried to cancel the consumer",
	"There was a Exception when we were trying to cancel the consumer on purpose."),
	
	/**
	 * The long text points to too small a queue capacity, or a reader that does not drain the
	 * queue fast enough, as the likely causes of a full queue.
	 */
	RESULTS_QUEUE_ILLEGAL_STATE (1001, "Exception related to the state of the results queue",
			"There was a Exception. Probably, the results queue is full. It could be because" 
			+" the capacity set for this queue is too small, or it might be that" 
			+" you're not removing the messages from the queue (or not fast enough)"),
			
	/**
	 * Codes 1101 to 1104 are argument checks: per their texts, the action is refused when a
	 * destination, routing key or pattern is null or empty, or when a message or callback queue is
	 * null.
	 */
	ILLEGAL_DESTINATION (1101, "The exchange, subscription tag or queue name provided is not valid",
			"The exchange, subscription tag or queue name provided is not valid:"
			+" it's null or empty. We won't perform the requested action."),
			
	ILLEGAL_ROUTING_KEY_OR_ROUTING_TOPICS_PATTERN (1102, "The routing key or routing topics"
			+" pattern is not valid",
			"The routing key or routing topics pattern provided is not valid:"
			+" it's null or empty. We won't perform the requested action."),
			
	NULL_MESSAGE (1103, "The message provided is null",
			"The message provided is null. We won't send it."),
			
	NULL_QUEUE (1104, "The queue provided is null",
			"The queue provided as a callback object is null. We won't use it."),
			
	/**
	 * Code 1201 is a timeout case, and its text suggests retrying within seconds before contacting
	 * the broker's administrator.
	 */
	UNAVAILABLE_CONSUMER_TAG (1201, "The server-broker didn't returned a consumer tag on time",
			"The broker didn't send back a consumer tag in a reasonable time. There could"
			+" be network issues, or it could be overloaded, or experiencing problems."
			+" You can retry this action later (seconds) or contact the brokers' administrator"
			+" if the problem persists."),
			
	/**
	 * Codes 1301 and 1302 split exhaustion of publishing connections from exhaustion of consuming
	 * connections, each read as every box of that role being down.
	 */
	PUBLISH_CONNECTIONS_EXHAUSTED (1301, "We run out of publish connections: all boxes down",
			"It seems all the publishing boxes are down, thus making us run out of" +
			" connections. Please, check the boxes state ASAP."),
			
	CONSUME_CONNECTIONS_EXHAUSTED (1302, "We run out of consume connections: all boxes down",
			"It seems all the consuming boxes are down, thus making us run out of" +
			" connections. Please, check the boxes state ASAP."),
	
	/**
	 * Codes 1401 to 1404 pair null or too-short box parameters (odd codes) with malformed JSON
	 * (even codes), for publish and then consume boxes. Codes 1405 to 1407 check the favorite
	 * boxes and whether they belong to the given sets, and 1408 covers failures reading the
	 * topology files.
	 */
	DRIVER_INIT_BAD_PUBLISH_BOXES (1401, "Null or too short info for the publish boxes",
					"It seems the parameter that should specify the publish boxes is null " +
					"or is too short as to be valid. Please, check it out."),
					
	DRIVER_INIT_MALFORMED_JSON_PUBLISH_BOXES (1402, "The parameter passed with the publish " +
					"boxes info is not a valid JSON",
	        "When it was tried to deserialize the parameter carrying the info for" +
			" the set of publish boxes there was a JSON " +
			"Syntax exception. It's malformed."),
	        
    DRIVER_INIT_BAD_CONSUME_BOXES (1403, "Null or too short info for the consume boxes",
					"It seems the parameter that should specify the consume boxes is null " +
					"or is too short as to be valid. Please, check it out."),
					
	DRIVER_INIT_MALFORMED_JSON_CONSUME_BOXES (1404, "The parameter passed with the consume " +
					 "boxes info is not a valid JSON",
	        "When it was tried to deserialize the parameter carrying the info for" +
			" the set of consume boxes there was a JSON " +
			"Syntax exception. It's malformed."),
			
	DRIVER_INIT_BAD_FAVORITE_BOXES (1405, "There's a problem with the parameters specifying" +
					" the fav boxes",
					"It seems either the parameter passed as favorite publish box, or the" +
					" one for the favorite consume box, or both of them, are" +
					" null or too short as to be valid."),
	
	DRIVER_INIT_FAV_PUBLISH_BOX_INCOHERENT (1406, "The box indicated as favorite publish box is" +
					" not in the set passed", 
					"It seems there's an inconsistency between the parameter passed as favorite" +
					" publish box and the set provided for the publishing boxes. The fav box is" +
					" not there, in that set."),
										
	DRIVER_INIT_FAV_CONSUME_BOX_INCOHERENT (1407, "The box indicated as favorite consume box is" +
					" not in the set passed",
					"It seems there's an inconsistency between the parameter passed as favorite" +
					" consume box and the set provided for the consuming boxes. The fav box is" +
					" not there, in that set."),
					
	DRIVER_INIT_FAILED_ACCESS_TOPOLOGY_DATA (1408, "There were problems reading the topology" +
					" data from the configuration files",
					"It seems there was a FileNotFoundException or an IOException, or " +
					"some other similar problem, when trying to access one or more " +
					"configuration files to get the topology data, that is: the data " +
					"about the AMQP boxes");
	
	
	/**
	 * Final and set only by the constructor, so each constant's three values never change.
	 */
	private final int code;
	private final String shortDescription;
	private final String longDescription;
	
	/**
	 * Each constant's argument list above calls this constructor, in the order code, short
	 * description, long description.
	 */
	private Errors (int code, String shortDescription, String longDescription){
		this.code = code;
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
	}

	/**
	 * For example, PUBLISHING_CULPRIT_SERVER_OR_NET returns 302.
	 */
	public int getCode() {
		return code;
	}


	/**
	 * Several constants of one family can share this text, so it does not identify a constant by
	 * itself.
	 */
	public String getShortDescription() {
		return shortDescription;
	}


	/**
	 * Holds the likely causes and, in some entries, advice on what to check or when to retry.
	 */
	public String getLongDescription() {
		return longDescription;
	}
	
	/**
	 * Joins code, short and long description with ": " between them; for example,
	 * CONSUMER_CANCELLATION gives "901: Exception when we tried to cancel the consumer: There was
	 * a Exception when we were trying to cancel the consumer on purpose.". Because this replaces
	 * the default, it no longer yields the constant's name: use name() for that, and note that
	 * valueOf still expects the name.
	 */
	@Override
	public String toString(){
		return new StringBuilder(String.valueOf(code))
		.append(": ")
		.append(shortDescription)
		.append(": ")
		.append(longDescription)
		.toString();
	}
	
	
}
