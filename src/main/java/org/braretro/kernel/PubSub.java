package org.braretro.kernel;

import org.apache.log4j.Logger;
import org.braretro.properties.PropertiesCache;
import org.braretro.utils.TextUtils;

/** 
 * <p>MESSAGING MANAGEMENT LIBRARY: PubSub.</p>
 * <p>This is the class provided by MessageBusDriver that encapsulates the 
 * publish/Subscribe model.</p>
 */


public final class PubSub {


	/**
	 * <p>This class' name property.</p>
	 */
	private static String className = PubSub.class.getSimpleName();
	/**
	* <p>The Log4j logger.</p>
	*/
	private static Logger logger = Logger.getLogger(PubSub.class);
	/** 
	* <p>The log header.</p>
	*/
	private static String logHeader = new StringBuilder("MESSAGING MANAGEMENT LIBRARY: ")
		.append(className)
		.append("#: ")
		.toString();
	/**
	 * <p>The instance of the ConnectionsTracker that was created in the activity of the MBD instance.</p>
	 */
	private ConnectionsTracker connsTracker = null;
	/**
	 * <p>The instance of the ResourcesManager created in the MBD instance.</p>
	 */
	private ResourcesManager resourcesManager = null;
	/*
	 * <p>The instance of the {@link org.braretro.properties.PropertiesCache PropertiesCache} 
	 * created in the MBD instance.</p>
	 */
	private PropertiesCache propertiesCache = null;
	/**
	* <p>The local instance of {@link org.braretro.kernel.Broadcast Broadcast} being offered in this driver.</p>
	* <p>This is an implicit singleton: the link we create will return always the same instance to the user.</p>
	*/
	private Broadcast localBroadcast = null;
	
	
	/**
	 * <p>Protected constructor for this class. It cannot be directly invoked by
	 * the user; it maps the params received to the instance variables.</p>
	 * @param cTracker the instance of the {@link org.braretro.kernel.ConnectionsTracker ConnectionsTracker}
	 * that was created in the activity of the parent MBD.
	 * @param rManager the instance of the {@link org.braretro.kernel.ResourcesManager ResourcesManager}
	 * created in the parent MBD.
	 * @param pCache the instance of the {@link org.braretro.properties.PropertiesCache PropertiesCache} 
	 * created in the parent MBD.
	 */
	protected PubSub(ConnectionsTracker cTracker, ResourcesManager rManager, PropertiesCache pCache) {
		
		// The components are stored as given, so PubSub shares them with its parent driver and
		// with the Broadcast it creates.
		this.connsTracker = cTracker;
		this.resourcesManager = rManager;
		this.propertiesCache = pCache;
		
	}
	
	
	/**
	* <p>Provides the single instance for the class {@link org.braretro.kernel.Broadcast Broadcast}, an implicit singleton
	* created lazily on the first call.</p>
	* @return the single instance for the class {@link org.braretro.kernel.Broadcast Broadcast}.
	* @see org.braretro.kernel.Broadcast Broadcast
	*/
	public Broadcast Broadcast() {
		
		// Created on the first call and cached. Broadcast receives the same tracker, manager and
		// cache as this PubSub.
		if (localBroadcast != null) {

			return localBroadcast;
		}
		
		this.localBroadcast = new Broadcast(this.connsTracker, this.resourcesManager, this.propertiesCache);
		
		return localBroadcast;
	}
	
	
	/**
	 * <p>This method allows creating an alternate exchange from the application.</p>
	 * @param masterExchange the name of the exchange that will be the main exchange.
	 * @param alterExchange the name of the exchange that will be the alternative exchange.
	 * @param typeOfMaster the type of {@code masterExchange}. Not case sensitive.
	 * @param typeOfAlter the type of {@code alterExchange}. Not case sensitive.
	 * @param durabilityOfMaster indicates whether or not the masterExchange is durable.
	 * @param durabilityOfAlter indicates whether or not the alterExchange is durable.
	 * @return {@code true} if the operation was accomplished. {@code false} if any parameter is null, any
	 * exchange name is empty, any type is not recognized, or the exchanges could not be defined.
	 */
	public boolean defineAlterExchange(String masterExchange, String alterExchange, 
		String typeOfMaster, String typeOfAlter, 
		boolean durabilityOfMaster, boolean durabilityOfAlter) {
		
		String method = "defineAlterExchange";
		
		if(masterExchange == null || alterExchange == null || typeOfMaster == null ||
			typeOfAlter == null) {

			logger.error(new StringBuilder(logHeader)
				.append(method)
				.append(": sorry, we cannot operate with null parameters. ")
				.append("We won't go ahead. ")
				.toString());
			
			return false;
		}
		
		// Whitespace-only names are rejected, but non-empty names are passed on untrimmed.
		if(masterExchange.trim().isEmpty() || alterExchange.trim().isEmpty()) {

			logger.error(new StringBuilder(logHeader)
				.append(method)
				.append(": sorry, we cannot operate with empty names for the exchanges. ")
				.append("We won't go ahead. ")
				.toString());
			
			return false;
		}
		
		// Lowercasing first makes the type match case-insensitive, so "Topic" and "TOPIC" convert
		// alike. toLowerCase() uses the default locale.
		typeOfMaster = typeOfMaster.toLowerCase();
		typeOfAlter = typeOfAlter.toLowerCase();
		
		TextUtils tUtils = new TextUtils();
		typeOfMaster = tUtils.typesConversor(typeOfMaster);
		typeOfAlter = tUtils.typesConversor(typeOfAlter);
		
		// A null here means typesConversor did not recognise a type. This return logs nothing,
		// unlike the two checks above.
		if(typeOfMaster == null || typeOfAlter == null) {
			
			return false;
		}
		
		KernelAuxiliary kAux = new KernelAuxiliary();
		
		// The boolean from KernelAuxiliary is returned unchanged, so false also covers exchanges
		// that could not be defined on the broker.
		return kAux.defineAlterExchange(this.connsTracker, this.resourcesManager,
			masterExchange, alterExchange, typeOfMaster, typeOfAlter,
			durabilityOfMaster, durabilityOfAlter);
	}
	
	
}
