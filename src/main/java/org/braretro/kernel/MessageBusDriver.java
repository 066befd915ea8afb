package org.braretro.kernel;

import java.util.concurrent.atomic.AtomicInteger;

import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.properties.PropertiesCache;
import org.braretro.threading.ThreadsDemiurge;

/** 
 * <p>MESSAGING MANAGEMENT LIBRARY: MessageBusDriver</p>
 * <p>This is the main object of the library. It provides objects {@link org.braretro.kernel.PubSub PubSub}, 
 * {@link org.braretro.kernel.Routing Routing}, and {@link org.braretro.kernel.RoundRobin RoundRobin}.</p>
 * <br />
 * @see org.braretro.kernel.PubSub PubSub
 * @see org.braretro.kernel.Routing Routing
 * @see org.braretro.kernel.RoundRobin RoundRobin
 */

	
public final class MessageBusDriver {
		
	
	/**
	 * <p>An incremental counter that provides identifier for each driver created.</p>
	 */
	private static AtomicInteger instancesCounter = new AtomicInteger(0);
	/**
	 * <p>An internal identifier for each instance of this class.</p>
	 */
	private String instanceId = null;
	/**
	 * <p>The instance of the ConnectionsTracker.</p>
	 */
	private ConnectionsTracker connsTracker = null;
	/**
	 * <p>The instance of the ResourcesManager.</p>
	 */
	private ResourcesManager resourcesManager = null;
	/**
	 * <p>The instance of the {@link org.braretro.properties.PropertiesCache PropertiesCache}.</p>
	 */
	private PropertiesCache propertiesCache = null;
	/**
	 * <p>The instance of the ThreadsDemiurge.</p>
	 */
	private ThreadsDemiurge threadsGod = null;
	/**
	* <p>The local instance of {@link org.braretro.kernel.PubSub PubSub} being offered in
	* this driver.</p>
	* <p>This is an implicit singleton: the link we create will return always the same instance to the user.</p>
	*/
	private PubSub localPubSub = null;
	/**
	* <p>The local instance of {@link org.braretro.kernel.RoundRobin RoundRobin} being offered in this driver.</p>
	* <p>This is an implicit singleton: the link we create will return always the same instance to the user.</p>
	*/
	private RoundRobin localRoundRobin = null;
	/**
	* <p>The local instance of {@link org.braretro.kernel.Routing Routing} being offered in this driver.</p>
	* <p>This is an implicit singleton: the link we create will return always the same instance to the user.</p>
	*/
	private Routing localRouting = null;
	
	
	/**
	 * <p>Helper method called by all creation methods to instantiate shared instance variables.</p>
	 * @throws MessageBusDriverException if any problem occurs when creating the driver's internal structures.
	 * @see org.braretro.exceptions.MessageBusDriverException MessageBusDriverException
	 */
	private void commonInstantiation() throws MessageBusDriverException {
		
		// Ids start at 1. After the counter reaches exactly 1000000, the reset below sets it back
		// to 1, so the next driver gets id 2, not 1.
		instanceId = String.valueOf(instancesCounter.addAndGet(1));

		// propertiesCache must already be set by the calling constructor, or this line throws a
		// NullPointerException.
		this.propertiesCache.setInstanceId(instanceId);
		
		// The order matters: the tracker is built before the manager that takes it, and both exist
		// before the threads demiurge, which takes both.
		connsTracker = new ConnectionsTracker(propertiesCache);
		resourcesManager = new ResourcesManager(connsTracker, propertiesCache);
		
		// This uses the accessor's registered default, which is why every constructor calls
		// SingletonInitializer.initAll() before reaching here.
		threadsGod = TDemiurgeAccessor.getDefault().ThreadsDemiurge(propertiesCache, resourcesManager, connsTracker);
		
		// restarts the identifiers once the counter reaches one million
		instancesCounter.compareAndSet(1000000, 1);
	}
	

	
	/**
	 * <p>Constructor that creates an instance of MessageBusDriver from the favorite boxes and the boxes data.</p>
	 * @param favPubBox the favorite <b>publish</b> box that the user will be able to work with (a String that
	 * indicates the box identification).
	 * @param favSubBox the favorite <b>consume</b> box that the user will be able to work with when using the
	 * subscription wrappers (a String that indicates the box identification).
	 * @param pubBoxesData a <code>String</code> value of the publish boxes data.
	 * @param subBoxesData a <code>String</code> value of the consume boxes data.
	 * @throws MessageBusDriverException if there is a problem regarding the identification of the boxes, both
	 * to publish and consume, or any problem regarding the paths that reference our entities.
	 */
	public MessageBusDriver(final String favPubBox, final String favSubBox, final String pubBoxesData, final String subBoxesData) throws MessageBusDriverException {
		
		// initAll() runs before PCacheAccessor.getDefault(), which throws IllegalStateException if
		// no default accessor is registered yet.
		SingletonInitializer.initAll();
		
		propertiesCache = PCacheAccessor.getDefault().init(favPubBox, favSubBox, pubBoxesData, subBoxesData);
		
		commonInstantiation();
	}
	
	
	/**
	 * <p>Constructor that takes no arguments; it delegates to {@link #MessageBusDriver(String)} with a
	 * <code>null</code> common path.</p>
	 * @throws MessageBusDriverException if there is a problem regarding the identification of the boxes, both
	 * to publish and consume, or any problem regarding the paths that reference our entities.
	 */
	public MessageBusDriver() throws MessageBusDriverException {
		
		// Passes a single null, which the next constructor spreads to all three paths, so init
		// receives null for each file path.
		this(null);
	}


	/**
	 * <p>This constructor takes a String relative path common to all the properties files.</p>
	 * @param commonRelativePathToAllProps the relative path that would be common to all the properties files.
	 * @throws MessageBusDriverException if there is a problem regarding the identification of the boxes, both
	 * to publish and consume, or any problem regarding the paths that reference our entities.
	 */
	public MessageBusDriver(final String commonRelativePathToAllProps) throws MessageBusDriverException {
		
		// The same value is used for all three files: publish boxes, consume boxes and general
		// properties.
		this(commonRelativePathToAllProps, commonRelativePathToAllProps, commonRelativePathToAllProps);
	}
	
	
	/**
	 * <p>Constructor that takes the relative paths to each of the properties files.</p>
	 * @param relPath2PublishBoxesFile the path to the file that contains all the boxes for publish in the 
	 * server(s)/broker(s).
	 * @param relPath2ConsumeBoxesFile the path to the file that contains all the boxes for consume in the 
	 * server(s)/broker(s).
	 * @param relPath2GeneralPropsFile the path to the general properties file.
	 * @throws MessageBusDriverException if there is a problem regarding the identification of the boxes, both
	 * to publish and consume, or any problem regarding the paths that reference our entities.
	 */
	public MessageBusDriver(final String relPath2PublishBoxesFile, final String relPath2ConsumeBoxesFile, final String relPath2GeneralPropsFile) throws MessageBusDriverException {
		
		// Same order as the other public constructors: register the accessors, build the cache,
		// then the shared components.
		SingletonInitializer.initAll();
		
		propertiesCache = PCacheAccessor.getDefault().init(relPath2PublishBoxesFile, relPath2ConsumeBoxesFile, relPath2GeneralPropsFile);
		
		commonInstantiation();
	}

	
	/**
	 * <p>Provides the single instance for the class {@link org.braretro.kernel.PubSub PubSub}, an implicit singleton
	 * created lazily on the first call.</p>
	 * @return the single instance for the class {@link org.braretro.kernel.PubSub PubSub}.
	 * @see org.braretro.kernel.PubSub PubSub
	 */
	public PubSub PubSub() {
		
		// The first call creates the instance and later calls return it. It shares this driver's
		// tracker, manager and cache with RoundRobin and Routing.
		if (localPubSub != null) {

			return localPubSub;
		}
		
		localPubSub = new PubSub(connsTracker, resourcesManager, propertiesCache);
		
		return localPubSub;
	}
	
	
	/**
	 * <p>Provides the single instance for the class {@link org.braretro.kernel.RoundRobin RoundRobin}, an implicit singleton
	 * created lazily on the first call.</p>
	 * @return the single instance for the class {@link org.braretro.kernel.RoundRobin RoundRobin}.
	 * @see org.braretro.kernel.RoundRobin RoundRobin
	 */
	public RoundRobin RoundRobin() {
		
		if (localRoundRobin != null) {

			return localRoundRobin;
		}
		
		localRoundRobin = new RoundRobin(connsTracker, resourcesManager, propertiesCache);
		
		return localRoundRobin;
	}
	

	/**
	 * <p>Provides the single instance for the class {@link org.braretro.kernel.Routing Routing}, an implicit singleton
	 * created lazily on the first call.</p>
	 * @return the single instance for the class {@link org.braretro.kernel.Routing Routing}.
	 * @see org.braretro.kernel.Routing Routing
	 */
	public Routing Routing() {
		
		if (localRouting != null) {

			return localRouting;
		}
		
		localRouting = new Routing(connsTracker, resourcesManager, propertiesCache);
		
		return localRouting;
	}
	
	
	/**
	* <p>Gets the <code>instanceId</code> value.</p>
	* @return the instanceId.
	*/
	public String getInstanceId() {
		
		return this.instanceId;
	}
	
	
}
