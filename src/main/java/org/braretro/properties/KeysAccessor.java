package org.braretro.properties;

/**
 * 
 * <p>This class provides us with paths to properties' files we use for 
 * configuring our classes.</p>
 * <p>Our configuration properties are loaded from <b>outside the library jar</b>, i.e. 
 * through absolute paths.</p>
 * 
 *
 */
public abstract class KeysAccessor {

	/**
	 * volatile, so an instance set by one thread is visible to getDefault calls in other threads.
	 */
	private static volatile KeysAccessor DEFAULT;
	
    /**
     * Gets the default instance of the keys accessor.
     * @return {@code KeysAccessor} - our impl., thats gives us access to the 
     * paths
     * @throws IllegalStateException if no default instance has been set
     */
    public static KeysAccessor getDefault() {
        // Reading the volatile field once into a local makes the null check and the return use the
        // same value.
        KeysAccessor _DEFAULT = DEFAULT;
        if (_DEFAULT == null) {
            // Thrown whenever no instance has been set yet, including after setDefault(null).
            throw new IllegalStateException("The default KeysAccessor is null. That shouldn't happen never.");
        }
        return _DEFAULT;
    }
	
    /**
     * <p>Set our default instance of the keys accessor, meaning the instance
     * that we'll return when requested to. It can only be set once.</p>
     * @param ka {@code KeysAccessor} - the impl. to save as the default instance
     * @throws IllegalStateException if a default instance was already set
     */
    public static void setDefault(KeysAccessor ka) {
    	
        // Set-once rule. Passing null leaves the field unset, so a later setDefault call is still
        // accepted.
        if (DEFAULT != null) {
            throw new IllegalStateException();
        }
        
        DEFAULT = ka;
    }

    
    /**
     * Constructor only available to subclasses.
     */
    protected KeysAccessor(){
    	
    }
    
    /**
     * <p>A simple getter for the providing the absolute path to the folder that stores
     * the general properties file.</p>
     * @return {@code String} - the absolute path to the root folder 
     */
    public abstract String getPath2GeneralPropsFacade();
    
    /**
     * A simple getter for internally providing our impl. with the absolute path of the
     * properties file to analyze for our production box files.
     * @return {@code String} - the absolute path to the file
     */
    public abstract String getPath2PublishBoxesFacade();
    
    /**
     * A simple getter for internally providing our impl. with the absolute path of the
     * properties file to analyze for our consumption box definitions.
     * @return {@code String} - the absolute path to the file
     */
    public abstract String getPath2ConsumeBoxesFacade();
    
}
