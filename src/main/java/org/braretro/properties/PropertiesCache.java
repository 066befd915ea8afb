package org.braretro.properties;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;
import org.braretro.errors.Errors;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.kernel.KeysAccessor2;
import org.braretro.pojos.BoxBean;
import org.braretro.utils.TextUtils;

/** 
 * This class stores the MBD properties.<br> 
 * <br> It controls two facets of the MBD:<br>
 * <br> • The data of the AMQP nodes placed at the disposal of the MBD (publish & consume boxes).<br>
 * <br> • The general properties of the MBD.<br> 
 * <br> The topology data is read from the configuration files of the MBD ('mbdPublishBoxes.json', 'mbdConsumeBoxes.json') and the general properties come from the {@link GeneralPropertiesReader}.<br> 
 * @see org.braretro.properties.PropertiesPackageRegister
 * @see org.braretro.properties.GeneralPropertiesReader
 * @see org.braretro.kernel.KeysAccessor2
 * @see org.braretro.pojos.BoxBean
 * @see org.braretro.properties.MBDExceptionAccessorB
 * @see org.braretro.errors.Errors
*/

public final class PropertiesCache {
	
	/** A log4j instance for logging purposes. */
    private static Logger logger = Logger.getLogger(PropertiesCache.class);
    
    /** We store the class name to use it in the log messages. */
    private static String className = PropertiesCache.class.getSimpleName();
    
    /** 
     * We store the generic log header to use it in the log messages.<br>
     * */
    private static String logHeader = " MESSAGING MANAGEMENT LIBRARY: "+className+"#";
	
    
    /** The initial delay of the connection threads. */
    private long connectionThreadsInitialDelay;
    /** The execution lapse of the connection threads. */
    private long connectionThreadsExecutionLapse;
    /** The pool size of the connection threads. */
    private int connectionThreadsPoolSize;
    /** The default TTL of a message. */
    private long defaultPerMessageTTL;
    /** The default per queue TTL of the messages. */
    private long defaultPerQueueMessageTTL;
    /** The default TTL of a queue. */
    private long defaultQueueTTL;
          
                
    /** This map stores the data of each AMQP node used for publishing. */   
    private HashMap<String, BoxBean> publishBoxesData = null;
    
    /** The analogous structure for read operations. */
    private HashMap<String, BoxBean> consumeBoxesData = null;
    
    
    /** We store here the box ('host-port') that is our favorite for publishing. */
    private String favoritePublishBox = null;
    
    
    /** The analogous structure for read operations.
     * @see PropertiesCache#favoritePublishBox */
    private String favoriteConsumeBox = null;
    
    
    /** An identifier of this instance of the MBD. */
    private String instanceId = null;
    
    /**
     * Temporary copies of the data read from the configuration files,
     * used to create a new instance.
     */
    private String tmpPublishBoxesData = null;
    private String tmpConsumeBoxesData = null;
    private String tmpFavoritePublishBox = null;
    private String tmpFavoriteConsumeBox = null;
    
        
      
    /** 
     * A getter for the connectionThreadsInitialDelay value.
     * 
     * IMPORTANT: There is not a setter for this value.<br>
     * 
     * @see PropertiesCache#connectionThreadsInitialDelay 
     * */
    public long getConnectionThreadsInitialDelay() {
    	return this.connectionThreadsInitialDelay;
    }
    
    
    /** A getter for the connectionThreadsExecutionLapse value.
     * 
     * IMPORTANT: there is not a setter for this value.
     * @see PropertiesCache#connectionThreadsExecutionLapse
     * */
    public long getConnectionThreadsExecutionLapse() {
    	return this.connectionThreadsExecutionLapse;
    }
    
        
    /** A getter for the connectionThreadsPoolSize value.
     * @see PropertiesCache#connectionThreadsPoolSize
     * */
    public int getConnectionThreadsPoolSize() {
    	return this.connectionThreadsPoolSize;
    }
    
    
	/** A getter for the defaultPerMessageTTL value.
	 * 
	 * IMPORTANT: there is not a setter for this value.
	 * @see PropertiesCache#defaultPerMessageTTL
	  * */
    public long getDefaultPerMessageTTL() {
    	return this.defaultPerMessageTTL;
    }
    
    
	/** A getter for the defaultPerQueueMessageTTL value.
	 * @see PropertiesCache#defaultPerQueueMessageTTL
	 * */
    public long getDefaultPerQueueMessageTTL() {
    	return this.defaultPerQueueMessageTTL;
    }
    
    /** A getter for the queueTTL value.
     * @see PropertiesCache#defaultQueueTTL
     * */
    public long getDefaultQueueTTL() {
    	return this.defaultQueueTTL;
    }
    
                
    /** 
     * A getter for the favoritePublishBox value.
     * 
     * @see PropertiesCache#favoritePublishBox
     * 
     * */
    public String getFavoritePublishBox() {
    	return this.favoritePublishBox;
    }      
 
    
    /** 
	 * A getter for the favoriteConsumeBox value.
	 *  
	 * @see PropertiesCache#favoriteConsumeBox
     * 
     * */
    public String getFavoriteConsumeBox() {
	  	return this.favoriteConsumeBox;
    }
    
    
    /** A setter for the instanceId field. */
    public void setInstanceId(String instanceId) {
    	this.instanceId = instanceId;
    }
    
    
    /** A getter for the instanceId field. */
    public String getInstanceId() {
    	return this.instanceId;
    }
    
    
    /** Returns the publish box stored under the given key.  
     * @see PropertiesCache#publishBoxesData 
     * */
    public BoxBean getPublishBoxBean(String key) {
    	
    	// Looks up by the map key as written in the JSON, which need not be the 'host-port' form;
    	// an unknown key returns null.
    	return this.publishBoxesData.get(key);
    }        
 
     
    /** Returns the consume box stored under the given key.  
     * @see PropertiesCache#consumeBoxesData 
     * */
    public BoxBean getConsumeBoxBean(String key) {
    	
    	// Same lookup rule as for publish boxes; an unknown key returns null.
    	return this.consumeBoxesData.get(key);
    }
    
    
    /** This checks if a certain box ('host-port') is present among the publish boxes. */
    private boolean isPublishBoxPresent(String key) {
    	boolean found = false;
    	
    	// Throws NullPointerException if the publish map was never filled, as on an instance made
    	// with the no-argument constructor.
    	Iterator<Entry<String, BoxBean>> it = this.publishBoxesData.entrySet().iterator();
    	while(it.hasNext()) {
    		Map.Entry<String, BoxBean> entry = it.next();
    		
    		BoxBean currentBox = entry.getValue();
    		if (key.equals((currentBox.getHost()+"-"+currentBox.getPort()).toLowerCase())) {
    			found = true;
    			break;
    		}
    	}
    			
        return found;
    }
    
    
    /** The same as in the previous method for the consume boxes. */
    private boolean isConsumeBoxPresent(String key) {
    	boolean found = false;
    	
    	// Same rule as for publish boxes: only the host-port form of each value is compared, never
    	// the map key, and a null map throws NullPointerException.
    	Iterator<Entry<String, BoxBean>> it = this.consumeBoxesData.entrySet().iterator();
    	while(it.hasNext()) {
    		Map.Entry<String, BoxBean> entry = it.next();
    		BoxBean currentBox = entry.getValue();
    		
    		/**
    		 * The box is identified concatenating the host with the port.
    		 */
    		if (key.equals((currentBox.getHost()+"-"+currentBox.getPort()).toLowerCase())) {
    			found = true;
    			break;
    		}
    		
    	}
    			
    	return found;
    }
    
    
    /** A method that returns the entry set of the publish boxes map.
	 * @see PropertiesCache#publishBoxesData
     * */
    protected Set<Entry<String, BoxBean>> getPublishBoxesSet() { 
    	
    	// This is the live view of the map, so removing an entry through it removes that box from
    	// this cache.
    	return this.publishBoxesData.entrySet();
    }
    
    
    /** The same as in the previous method for the consume boxes map.
	 * @see PropertiesCache#consumeBoxesData
     * */
    protected Set<Entry<String, BoxBean>> getConsumeBoxesSet() { 
    	
    	// Live view as well; changes made through it write through to the consume map.
    	return this.consumeBoxesData.entrySet();
    }
    

    /** 
	 * Returns the first publish box ('host-port') whose third host segment contains the given area, or null if there is none.
     * 
     * */
    private String closestPublishBoxToApp(String ipArea) {
    	
    	TextUtils tUtils = new TextUtils();
    	// A null area throws NullPointerException; spaces around the area are ignored.
    	ipArea = ipArea.trim();
    	
    	String closestBox2Host = null;
    	// HashMap iteration order is unspecified, so when several boxes match, which one is
    	// returned does not follow their order in the file.
    	Iterator<Entry<String, BoxBean>> it = this.publishBoxesData.entrySet().iterator();

	       while(it.hasNext()) {
	    	   Map.Entry<String, BoxBean> entry = it.next();
	    	   String[] ipSegments = tUtils.tokenizeText(entry.getValue().getHost(), ".");    	   
	    	   if (ipSegments[2].contains(ipArea)) {
	    		   // Builds the same 'host-port' form that the presence checks compare against.
	    		   closestBox2Host = new StringBuilder(String.valueOf(entry.getValue().getHost())).append("-").append(entry.getValue().getPort()).toString();
	    		   break;
	    	   }	    	 
	       }
	        
	       return closestBox2Host;
    }
    
    
    /** 
     * @see PropertiesCache#closestPublishBoxToApp
     * */
    private String closestConsumeBoxToApp(String ipArea) {
    	
    	TextUtils tUtils = new TextUtils();
    	ipArea = ipArea.trim();
    	
    	String closestBox2Host = null;
    	Iterator<Entry<String, BoxBean>> it = this.consumeBoxesData.entrySet().iterator();

	       while(it.hasNext()) {
	    	   Map.Entry<String, BoxBean> entry = it.next();
	    	   
	    	   String[] ipSegments = tUtils.tokenizeText(entry.getValue().getHost(), ".");
	    	   // Same three-part requirement and substring match as for publish boxes.
	    	   if (ipSegments[2].contains(ipArea)) {
	    		   
	    		   closestBox2Host = new StringBuilder(String.valueOf(entry.getValue().getHost())).append("-").append(entry.getValue().getPort()).toString();
	    		   break;
	    	   }	    	 
	       }
	        
	       return closestBox2Host;
    }
        
    
    /**  
	 * Reads the topology data and the favorite boxes into the temporary fields.    
	 *
     * @return true if the method could get the data from the configuration files.
     * */
    private boolean getTopologyDataFromFiles(String relPath2PublishBoxesFile,
    		                                 String relPath2ConsumeBoxesFile,
    		                                 String relPath2GeneralPropsFile) {
    	
    	final String method = "getTopologyDataFromFiles";
    	    	

    	// Only a null or blank path falls back to the default from KeysAccessor2; a path that is
    	// set but wrong is kept and fails when the file is opened.
    	if ( (relPath2PublishBoxesFile == null) || (relPath2PublishBoxesFile.trim().isEmpty()) ) {   		
    		logger.warn(logHeader+method+": IMPORTANT: the relative path to the configuration file with the Publish Boxes information is not valid: "+relPath2PublishBoxesFile+".We will try to use the default path.");
    		relPath2PublishBoxesFile = KeysAccessor2.getDefault().getPath2PublishBoxesFacade();
    	}
    	
    	if ( (relPath2ConsumeBoxesFile == null) || (relPath2ConsumeBoxesFile.trim().isEmpty()) ) {   		
    		logger.warn(logHeader+method+": IMPORTANT: the relative path to the configuration file with the Consume Boxes information is not valid: "+relPath2ConsumeBoxesFile+".We will try to use the default path.");
    		relPath2ConsumeBoxesFile = KeysAccessor2.getDefault().getPath2ConsumeBoxesFacade();
    	}
    	
    	if ( (relPath2GeneralPropsFile == null) || (relPath2GeneralPropsFile.trim().isEmpty()) ) {   		
    		logger.warn(logHeader+method+": IMPORTANT: the relative path to the configuration file with the General information is not valid: "+relPath2GeneralPropsFile+".We will try to use the default path.");
    		relPath2GeneralPropsFile = KeysAccessor2.getDefault().getPath2GeneralPropsFacade();
    	}
    		
    	logger.info(logHeader+method+": to locate the configuration file with the Publish Boxes data for this driver instance we will use this relative path: "+relPath2PublishBoxesFile);
    	logger.info(logHeader+method+": to locate the configuration file with the Consume Boxes data for this driver instance we will use this relative path: "+relPath2ConsumeBoxesFile);
    	logger.info(logHeader+method+": to locate the configuration file with the General data for this driver instance we will use this relative path: "+relPath2GeneralPropsFile);
    	
    	    	
    	String publishBoxesData = null;
    	String consumeBoxesData  = null;
    	TextUtils tUtils = new TextUtils();
    	
    	/** Load the *.json with the topology of publishing boxes. */   		
        try {                				            	         	            	
        	// The file name is appended with no separator, so the path must end with one: 'conf/'
        	// gives 'conf/mbdPublishBoxes.json', but 'conf' gives 'confmbdPublishBoxes.json'.
        	publishBoxesData = tUtils.inputStreamToString(new FileInputStream(relPath2PublishBoxesFile+ConfigFileConstants.PUBLISH_BOX_FILE), "UTF-8");
	     
        } catch(FileNotFoundException ex) {
	        	
        	logger.error(logHeader+method+": we could not find the file 'mbdPublishBoxes.json' in the relative path: "+relPath2PublishBoxesFile);
        	logger.error(logHeader+method+": there was a FileNotFoundException. The exception message was: "+ex.getMessage());
	        		
        	return false;
	        	
        } catch (IOException ex) {
        	
        	logger.error(logHeader+method+": there was a IOException when we tried to read the info of the publish boxes from the 'mbdPublishBoxes.json' file. The exception message was: "+ex.getMessage());
        	return false;	        	
        }	        
   	        	        	
        // Temporary fields are written one at a time as each step succeeds; a later failure leaves
        // the earlier ones holding the new data and the rest holding whatever they held before.
        this.tmpPublishBoxesData = publishBoxesData;
    		
    		
    	/** Load the *.json with the topology of consume boxes. */
        try {
        	// Same path rule as above: the path must end with a separator.
        	consumeBoxesData = tUtils.inputStreamToString(new FileInputStream(relPath2ConsumeBoxesFile+ConfigFileConstants.CONSUME_BOX_FILE), "UTF-8");
        		
        } catch(FileNotFoundException ex) {
        		
        	logger.error(logHeader+method+": we could not find the file 'mbdConsumeBoxes.json' in the relative path: "+relPath2ConsumeBoxesFile);
	        logger.error(logHeader+method+": there was a FileNotFoundException. The exception message was: "+ex.getMessage());
	        	
	        return false;	        		
	        		
        } catch (IOException ex) {
        		
        	logger.error(logHeader+method+": there was a IOException when we tried to read the info of the consume boxes from the 'mbdConsumeBoxes.json' file. The exception message was: "+ex.getMessage());
        	return false;	        	
	         
        }	        
   	        	        	

        this.tmpConsumeBoxesData = consumeBoxesData; 
	    	    	    	    	
    	    	
    	/** Load the general properties of our library. */
    	GeneralPropertiesReader generalProperties = null;
    	try {
    		// Any exception here, checked or unchecked, becomes a false result instead of
    		// propagating.
    		generalProperties = GeneralPropertiesReader.getInstance();
    			    			
    	} catch (Exception ex) {		
				
		    logger.error(logHeader+method+": there was a "+ex.getClass().getSimpleName()+" when we tried to access the file 'mbdGeneral.properties' in this path: "+relPath2GeneralPropsFile);			
		    return false;					
		}	 			
    	
    	/**
    	 * We store the favorite boxes in the temporary fields;
    	 * they will be used when instantiating.
    	 */
    	this.tmpFavoritePublishBox = generalProperties.getFavoritePublishBox(); 
    	this.tmpFavoriteConsumeBox = generalProperties.getFavoriteConsumeBox();   	  	
    	
    	
    	return true;
    }
    		    
    
    /**
     * Leaves both box maps null; on such an instance only propertiesCache is usable, since the
     * lookups and presence checks would throw NullPointerException.
     */
    protected PropertiesCache() {
    }
    
    
    /**
     * Creates an instance from the given favorite boxes and the JSON data of the publish and consume boxes.
     * 
     * @throws MessageBusDriverException if the data is missing, malformed or inconsistent.
     * */
    protected PropertiesCache(String favPubBox, String favSubBox, String pubBoxesData, String subBoxesData)
    		throws MessageBusDriverException {
    	
    	final String method = "PropertiesCache";
    	
    	// The thread and TTL values are copied as primitives at construction, so later changes in
    	// GeneralPropertiesReader do not reach this instance.
    	GeneralPropertiesReader generalProperties = GeneralPropertiesReader.getInstance();
    	this.connectionThreadsInitialDelay = generalProperties.getConnectionThreadsInitialDelay();
    	this.connectionThreadsExecutionLapse = generalProperties.getConnectionThreadsExecutionLapse();
    	this.connectionThreadsPoolSize = generalProperties.getConnectionThreadsPoolSize();
    	this.defaultPerMessageTTL = generalProperties.getDefaultPerMessageTTL();
    	this.defaultPerQueueMessageTTL = generalProperties.getDefaultPerQueueMessageTTL();
    	this.defaultQueueTTL = generalProperties.getDefaultQueueTTL();
    	
    	// serializeNulls only affects writing JSON; it changes nothing for the fromJson calls
    	// below.
    	Gson gson = new GsonBuilder().serializeNulls().create();
    	// The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds
    	// BoxBean values instead of generic maps.
    	Type boxesMapType = new TypeToken<HashMap<String, BoxBean>>() {}.getType();
    	MessageBusDriverException exception = null;
    	
    	// Null or short input is rejected before parsing; length is measured after trimming, so
    	// padding spaces do not count toward the 33-character minimum.
    	if ( (pubBoxesData == null) || (pubBoxesData.trim().length() < 33) ) {
    		exception = MBDExceptionAccessorB.getDefault().MessageBusDriverExceptionFacade(" There's been a FATAL ERROR during the initialization of the essential properties used by the Messaging Management Library. The information provided at creation time seems to be incorrect. The publish boxes data passed as a parameter do not seem to be valid: "+pubBoxesData, className, method);
    		exception.CODE = Errors.DRIVER_INIT_BAD_PUBLISH_BOXES.getCode();
    		exception.SHORT_DESCRIPTION = Errors.DRIVER_INIT_BAD_PUBLISH_BOXES.getShortDescription();
    		exception.LONG_DESCRIPTION = Errors.DRIVER_INIT_BAD_PUBLISH_BOXES.getLongDescription();
    		throw exception;
    	}
    	
    	try {
    		// Only JsonSyntaxException is translated; other runtime exceptions from Gson pass
    		// through unwrapped.
    		this.publishBoxesData = gson.fromJson(pubBoxesData, boxesMapType);
    		
    	} catch (JsonSyntaxException ex) {
    		exception = MBDExceptionAccessorB.getDefault().MessageBusDriverExceptionFacade(" There's been a FATAL ERROR during the initialization of the essential properties used by the Messaging Management Library. The information provided at creation time seems to be incorrect. There was a JsonSyntaxException when we tried to deserialize the publish boxes data into a pojo. The exception message was: "+ex.getMessage(), className, method);
    		exception.CODE = Errors.DRIVER_INIT_MALFORMED_JSON_PUBLISH_BOXES.getCode();
    		exception.SHORT_DESCRIPTION = Errors.DRIVER_INIT_MALFORMED_JSON_PUBLISH_BOXES.getShortDescription();
    		exception.LONG_DESCRIPTION = Errors.DRIVER_INIT_MALFORMED_JSON_PUBLISH_BOXES.getLongDescription();
    		throw exception;
    	}
    	
    	// Consume data is checked only after the publish data has parsed, so when both are bad the
    	// error code reports the publish side.
    	if ( (subBoxesData == null) || (subBoxesData.trim().length() < 33) ) {
    		exception = MBDExceptionAccessorB.getDefault().MessageBusDriverExceptionFacade(" There's been a FATAL ERROR during the initialization of the essential properties used by the Messaging Management Library. The information provided at creation time seems to be incorrect. The consume boxes data passed as a parameter do not seem to be valid: "+subBoxesData, className, method);
    		exception.CODE = Errors.DRIVER_INIT_BAD_CONSUME_BOXES.getCode();
    		exception.SHORT_DESCRIPTION = Errors.DRIVER_INIT_BAD_CONSUME_BOXES.getShortDescription();
    		exception.LONG_DESCRIPTION = Errors.DRIVER_INIT_BAD_CONSUME_BOXES.getLongDescription();
    		throw exception;
    	}
    	
    	try {
    		this.consumeBoxesData = gson.fromJson(subBoxesData, boxesMapType);
    		
    	} catch (JsonSyntaxException ex) {
    		exception = MBDExceptionAccessorB.getDefault().MessageBusDriverExceptionFacade(" There's been a FATAL ERROR during the initialization of the essential properties used by the Messaging Management Library. The information provided at creation time seems to be incorrect. There was a JsonSyntaxException when we tried to deserialize the consume boxes data into a pojo. The exception message was: "+ex.getMessage(), className, method);
    		exception.CODE = Errors.DRIVER_INIT_MALFORMED_JSON_CONSUME_BOXES.getCode();
    		exception.SHORT_DESCRIPTION = Errors.DRIVER_INIT_MALFORMED_JSON_CONSUME_BOXES.getShortDescription();
    		exception.LONG_DESCRIPTION = Errors.DRIVER_INIT_MALFORMED_JSON_CONSUME_BOXES.getLongDescription();
    		throw exception;
    	}
    	
    	// Both favorites are checked together and share one error code; each must be at least 14
    	// characters after trimming.
    	if ( (favPubBox == null) || (favPubBox.trim().length() < 14) || (favSubBox == null) || (favSubBox.trim().length() < 14) ) {
    		exception = MBDExceptionAccessorB.getDefault().MessageBusDriverExceptionFacade(" There's been a FATAL ERROR during the initialization of the essential properties used by the Messaging Management Library. The information provided at creation time seems to be incorrect. There seems to be a problem with the parameters passed as favorite boxes: - Favorite Publish Box: "+favPubBox+" || - Favorite Consume Box: "+favSubBox, className, method);
    		exception.CODE = Errors.DRIVER_INIT_BAD_FAVORITE_BOXES.getCode();
    		exception.SHORT_DESCRIPTION = Errors.DRIVER_INIT_BAD_FAVORITE_BOXES.getShortDescription();
    		exception.LONG_DESCRIPTION = Errors.DRIVER_INIT_BAD_FAVORITE_BOXES.getLongDescription();
    		throw exception;
    	}
    	
    	// This must run after both maps are parsed, because the presence checks iterate them. The
    	// favorite is trimmed and lowercased, and each box lowercased, for the comparison only.
    	if (!isPublishBoxPresent(favPubBox.trim().toLowerCase())) {
    		exception = MBDExceptionAccessorB.getDefault().MessageBusDriverExceptionFacade(" There's been a FATAL ERROR during the initialization of the essential properties used by the Messaging Management Library. The information provided at creation time seems to be incorrect. The box indicated as 'favorite publish box' is NOT present among the boxes chosen as 'publish boxes'. The information is inconsistent.", className, method);
    		exception.CODE = Errors.DRIVER_INIT_FAV_PUBLISH_BOX_INCOHERENT.getCode();
    		exception.SHORT_DESCRIPTION = Errors.DRIVER_INIT_FAV_PUBLISH_BOX_INCOHERENT.getShortDescription();
    		exception.LONG_DESCRIPTION = Errors.DRIVER_INIT_FAV_PUBLISH_BOX_INCOHERENT.getLongDescription();
    		throw exception;
    	}
    	
    	if (!isConsumeBoxPresent(favSubBox.trim().toLowerCase())) {
    		exception = MBDExceptionAccessorB.getDefault().MessageBusDriverExceptionFacade(" There's been a FATAL ERROR during the initialization of the essential properties used by the Messaging Management Library. The information provided at creation time seems to be incorrect. The box indicated as 'favorite consume box' is NOT present among the boxes chosen as 'consume boxes'. The information is inconsistent.", className, method);
    		exception.CODE = Errors.DRIVER_INIT_FAV_CONSUME_BOX_INCOHERENT.getCode();
    		exception.SHORT_DESCRIPTION = Errors.DRIVER_INIT_FAV_CONSUME_BOX_INCOHERENT.getShortDescription();
    		exception.LONG_DESCRIPTION = Errors.DRIVER_INIT_FAV_CONSUME_BOX_INCOHERENT.getLongDescription();
    		throw exception;
    	}
    	
    	// The favorites are stored exactly as passed, without the trim and lowercasing used for
    	// the check, so the getters can return surrounding spaces or capitals.
    	this.favoritePublishBox = favPubBox;
    	this.favoriteConsumeBox = favSubBox;
    }
    
    
    /**
     * Reads the configuration files and creates a new instance with their data.
     * 
     * @throws MessageBusDriverException if the configuration files could not be read or their data is not valid.
     * */
    protected PropertiesCache propertiesCache(String relPath2PublishBoxesFile, String relPath2ConsumeBoxesFile,
    		String relPath2GeneralPropsFile) throws MessageBusDriverException {
    	
    	final String method = "propertiesCache";
    	MessageBusDriverException exception = null;
    	
    	// This instance serves as scratch space: reading the files fills its temporary fields,
    	// which then feed the new instance.
    	if (!getTopologyDataFromFiles(relPath2PublishBoxesFile, relPath2ConsumeBoxesFile, relPath2GeneralPropsFile)) {
    		exception = MBDExceptionAccessorB.getDefault().MessageBusDriverExceptionFacade(" There's been a FATAL ERROR during the initialization of the essential properties used by the Messaging Management Library. For some reason we could not access one or more of the configuration files that store the topological data, that is: the data of the AMQP boxes.", className, method);
    		exception.CODE = Errors.DRIVER_INIT_FAILED_ACCESS_TOPOLOGY_DATA.getCode();
    		exception.SHORT_DESCRIPTION = Errors.DRIVER_INIT_FAILED_ACCESS_TOPOLOGY_DATA.getShortDescription();
    		exception.LONG_DESCRIPTION = Errors.DRIVER_INIT_FAILED_ACCESS_TOPOLOGY_DATA.getLongDescription();
    		throw exception;
    	}
    	
    	// Returns a separate instance; its temporary fields stay null and the box maps of this
    	// instance are not touched.
    	return new PropertiesCache(this.tmpFavoritePublishBox, this.tmpFavoriteConsumeBox, this.tmpPublishBoxesData,
    			this.tmpConsumeBoxesData);
    }
      
}
