package org.braretro.kernel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;
import org.braretro.properties.PropertiesCache;

/**
 * Tracks the available publish and consume connections and selects the effective box for each kind.
 */
public final class ConnectionsTracker {

    // TRACE
    private static String className = ConnectionsTracker.class.getSimpleName();
    private static Logger logger = Logger.getLogger(ConnectionsTracker.class);
    private static String logHeader = " MESSAGING MANAGEMENT LIBRARY: " + className + "#: ";

    /**
     * We keep the name of the favorite box, the one whose availability has precedence over other
     * possibly available boxes, and that once that it is available then it is the effective box.
     */
    private String favoritePublishBox = null;
    private String favoriteConsumeBox = null;
    
    /**
     * Effective box is the box currently used for publishing or consuming. If the favorite box is available,
     * then that one is the effective box. When the effective box dies it is replaced by another available box
     * selected randomly. They're null if there isn't any available connection at some point in time. 
     */
    private volatile String effectivePublishBox = null;
    private volatile String effectiveConsumeBox = null;
    
    /**
     * Ids of the connections currently known to be available.
     */
    private CopyOnWriteArraySet<String> availablePublishConnections = null;
    private CopyOnWriteArraySet<String> availableConsumeConnections = null;
    
    /**
     * Guard the changes of the available connections and of the effective boxes.
     */
    private final Object publishConnsModificationLock = new Object();
    /**
     * Unlike the publish lock, this one is visible to the rest of the package, so other kernel
     * classes can synchronize on the same monitor.
     */
    protected final Object consumeConnsModificationLock = new Object();
    
    /*************************************
    * 
    *   UTILITY METHODS             
    * 
    //************************************/

    String getEffectivePublishBox() {
        // This is a volatile read taken without the lock, so it can return a box that is about to
        // be replaced.
        return effectivePublishBox;
    }
    
    String getEffectiveConsumeBox() {
        return effectiveConsumeBox;
    }
    
    /**
     * This is called only under publishConnsModificationLock. The set has no index, so it is
     * copied to a list, shuffled and its first element taken. An empty set yields null.
     */
    private String getRandomAvailablePublishConn()  {
        if (availablePublishConnections.isEmpty()) {
            return null;
        }
        
        ArrayList<String> connsList = new ArrayList<String>();
        Iterator<String> strIterator = availablePublishConnections.iterator();
        
        while (strIterator.hasNext()) {
            connsList.add(strIterator.next());
        }
        
        // We take a little more care in shuffling the conns to choose one randomly.
        long seed = System.nanoTime();
        
        Collections.shuffle(connsList, new Random(seed));
        
        return connsList.get(0);
    }
    
    private String getRandomAvailableConsumeConn() {
        if (availableConsumeConnections.isEmpty()) {
            return null;
        }
        
        ArrayList<String> connsList = new ArrayList<String>();
        Iterator<String> strIterator = availableConsumeConnections.iterator();
        
        while (strIterator.hasNext()) {
            connsList.add(strIterator.next());
        }
        
        // We take a little more care in shuffling the conns to choose one randomly.
        long seed = System.nanoTime();
        
        Collections.shuffle(connsList, new Random(seed));
        
        return connsList.get(0);
    }
    
    /*************************************
    * 
    *        AVAILABILITY HANDLING             
    * 
    //************************************/
    
    boolean isPublishConnectionAvailable(String connId) {
        // The lock is not needed for reading because CopyOnWriteArraySet reads are thread safe.
        return availablePublishConnections.contains(connId);
    }
    
    boolean isConsumeConnectionAvailable(String connId) {
        return availableConsumeConnections.contains(connId);
    }
            
    /**
     * The first connection to arrive while the set is empty becomes effective. The favorite box
     * takes over whenever it reports, and any other later connection leaves the effective box
     * unchanged. Adding an id that is already present changes nothing. connId must be non-null
     * because equals is called on it.
     */
    void publishConnectionIsAvailable(String connId) {
        final String method = "publishConnectionIsAvailable";
        
        synchronized (publishConnsModificationLock) {
            // Emptiness must be tested before the add, or the first-connection rule would never
            // apply.
            if (availablePublishConnections.isEmpty()) {
                effectivePublishBox = connId;
            }
            availablePublishConnections.add(connId);
            // If the connection is from the favorite box, then the favorite box IS CURRENTLY THE EFFECTIVE BOX.
            if (connId.equals(favoritePublishBox)) {
                effectivePublishBox = favoritePublishBox;                
            }            
        }
        
        logger.trace(logHeader + method + ": ***************************************************************************** ");
        logger.trace(logHeader + method + ": => CURRENTLY EFFECTIVE PUBLISH BOX: " + effectivePublishBox);
        logger.trace(logHeader + method + ": ***************************************************************************** ");
    }
        
    /**
     * Registers a consume connection as available and tells how the existing subscriptions must be handled.
     * 
     * @param connId 
     * @return "reSubscribeAll-cancelThem", "reSubscribeAll-dontCancelThem", "dontReSubscribe" or null
     */
    String consumeConnectionIsAvailable(String connId) {
        // The flags map to the results as follows. An empty set gives
        // "reSubscribeAll-dontCancelThem". When the set already has connections, the favorite
        // arriving gives "reSubscribeAll-cancelThem" and any other id gives "dontReSubscribe".
        // changedEffective is set whenever the favorite reports, even if it was already effective.
        final String method = "consumeConnectionIsAvailable";
        
        logger.trace(logHeader + method + ": The connection we're going to evaluate: " + connId);
        
        // We use these flags to know if we have to consider resubscription actions.
        boolean changedEffective = false;
        boolean thereWereConns = true;
        
        synchronized (consumeConnsModificationLock) {
            if (availableConsumeConnections.isEmpty()) {
                effectiveConsumeBox = connId;
                changedEffective = true;
                thereWereConns = false;
            }
            availableConsumeConnections.add(connId);
            // If the connection is from the favorite box, then the favorite box IS CURRENTLY THE EFFECTIVE BOX.
            if (connId.equals(favoriteConsumeBox)) {
                effectiveConsumeBox = favoriteConsumeBox;  
                changedEffective = true;
            }            
        }
        
        logger.trace(logHeader + method + ": ***************************************************************************** ");
        logger.trace(logHeader + method + ": changedEffective? " + changedEffective);
        logger.trace(logHeader + method + ": thereWereConns? " + thereWereConns);
        logger.trace(logHeader + method + ": => CURRENTLY EFFECTIVE CONSUME BOX: " + effectiveConsumeBox);
        logger.trace(logHeader + method + ": ***************************************************************************** ");
        
        if (changedEffective && thereWereConns) {
            return "reSubscribeAll-cancelThem";
        } else if (changedEffective && !thereWereConns) {
            return "reSubscribeAll-dontCancelThem";
        } else if (!changedEffective && thereWereConns) {
            return "dontReSubscribe";
        }
        
        return null;
    }
    
    /**
     * The effective box is replaced only when the dead connection was the effective one. If no
     * connection remains, the effective box becomes null.
     */
    void publishConnectionIsDead(String connId) {
        final String method = "publishConnectionIsDead";
        
        boolean effectiveChanged = false;
        
        synchronized (publishConnsModificationLock) {
            availablePublishConnections.remove(connId);
            if (connId.equals(effectivePublishBox)) {
                effectivePublishBox = getRandomAvailablePublishConn();
                if (effectivePublishBox != null) {
                    effectiveChanged = true;
                }
            }
        }
        
        // The volatile field is read outside the lock, so this log can reflect a later change.
        if (effectivePublishBox == null) {
            logger.warn(logHeader + method + ": Attention: we run out of available publish connections.");
        }
        
        if (effectiveChanged) {
            logger.warn(logHeader + method + ": Attention: The effective publish connection HAS CHANGED. The new effective " +
                    "publish box is: " + effectivePublishBox);
        }
    }
    
    /**
     * Removes a dead consume connection.
     * 
     * @param connId
     * @return true if the effective consume box changed to another available connection
     */
    boolean consumeConnectionIsDead(String connId) {
        // It returns true only when the dead connection was effective and another one was
        // available to replace it. It returns false when another connection died or none remain.
        final String method = "consumeConnectionIsDead";
                
        boolean effectiveChanged = false;
        
        synchronized (consumeConnsModificationLock) {
            availableConsumeConnections.remove(connId);
            if (connId.equals(effectiveConsumeBox)) {
                effectiveConsumeBox = getRandomAvailableConsumeConn();
                if (effectiveConsumeBox != null) {
                    effectiveChanged = true;
                }
            }
        }
        
        if (effectiveConsumeBox == null) {
            logger.warn(logHeader + method + ": Attention: we run out of available consume connections. For the moment we " 
                    + "cannot try to resubscribe the existent subscriptions, if there were any. ");
        }
        
        if (effectiveChanged) {
            logger.warn(logHeader + method + ": Attention: The effective consume connection HAS CHANGED. We will try to RE-SUBSCRIBE " + 
                    "all the existent listening actions (if any) using the new selected connection. The new effective consume box is: " + effectiveConsumeBox);
        }
        
        return effectiveChanged;
    }
    
    /*************************************
    * 
    *           CONSTRUCTOR 
    * 
    //************************************/
    
    protected ConnectionsTracker(PropertiesCache propsCache) { 
        // Favorites are read once at construction. If a favorite is null, equals never matches it,
        // so only the first-connection rule selects the effective box.
        this.favoritePublishBox = propsCache.getFavoritePublishBox();
        this.favoriteConsumeBox = propsCache.getFavoriteConsumeBox();
        this.availablePublishConnections = new CopyOnWriteArraySet<String>();
        this.availableConsumeConnections = new CopyOnWriteArraySet<String>();
    }
    
}
