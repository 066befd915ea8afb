package org.braretro.kernel;

/** 
 * <p>MESSAGING MANAGEMENT LIBRARY: KeysAccessor2.</p>
 * <p>Accessor class providing access to the paths of the publish boxes, consume boxes and general
 * properties facades. Through this class we can override the paths that point to the properties
 * files and get our paths set up in the library.</p>
 */


public abstract class KeysAccessor2 {

	
	/**
	 * <p>Holds a singleton instance of a class extending 
	 * <code>KeysAccessor2</code>. It can be set only once.</p>
	 * @see #setDefault(KeysAccessor2) setDefault(KeysAccessor2 accessor)
	 */
	private static volatile KeysAccessor2 DEFAULT;
	
	
	/**
	 * <p>Public method to get the unique instance of the {@link org.braretro.kernel.KeysAccessor2 KeysAccessor2}
	 * instance serving as accessor.</p>
	 * @return the {@link org.braretro.kernel.KeysAccessor2 KeysAccessor2} instance.
	 * @throws IllegalStateException if the default instance was not set yet.
	 * @see #DEFAULT DEFAULT (static class instance variable)
	 */
	public static KeysAccessor2 getDefault() {
		
		// DEFAULT is volatile and is read once into a local, so the null check and the return use
		// the same value.
		KeysAccessor2 a = DEFAULT;
		
		if (a != null) {
			
			return a;
		
		} else {
			
			// Reached when setDefault has not yet been called, or was called with null.
			throw new IllegalStateException("The default KeysAccessor2 is null. That shouldn't happen never.");
		}
	}
	
	
	/**
	 * <p>Public method to set the <code>KeysAccessor2</code> value.</p>
	 * @param accessor the <code>KeysAccessor2</code> to be assigned to the single 
	 * {@link #DEFAULT DEFAULT} instance of this class.
	 * @throws IllegalStateException if the user attempts to re-assign this default
	 * instance.		
	 */
	public static void setDefault(KeysAccessor2 accessor) {
		
		// setDefault(null) passes this check and leaves DEFAULT null, so a later call can still
		// set it. After a non-null assignment, every further call throws.
		if(DEFAULT != null) {
            
			throw new IllegalStateException();
            
        } else {
        		
        	// Once set, the same accessor is returned by every getDefault() for the life of the
        	// class loader.
        	DEFAULT = accessor;
        }
	}
	
	
	/**
	 * <p>Protected constructor for this <code>KeysAccessor2</code>.</p>
	 * @see #setDefault(KeysAccessor2) setDefault(KeysAccessor2 accessor)
	 */
	protected KeysAccessor2() {}
	
	
	/**
	 * <p>Returns the path to the file describing our <b>publish</b> boxes.</p>
	 * @return the path to the publish boxes facade.
	 */
	public abstract String getPath2PublishBoxesFacade();
	
	
	/**
	 * <p>Returns the path to the file describing our <b>consume</b> boxes.</p>
	 * @return the path to the consume boxes facade.
	 */
	public abstract String getPath2ConsumeBoxesFacade();
	
	
	/**
	 * <p>Returns the path to the general properties file that is needed to construct the library.</p>
	 * @return the path to the general properties facade.
	 */
	public abstract String getPath2GeneralPropsFacade();
	
	
	/**
	 * <p>Overrides the paths to the three properties facades using the common base path supplied.</p>
	 * @param commonPath the base path to be the prefix common to all the paths to the properties files.
	 * @see #overridePathsToProps(String, String, String) overridePathsToProps(String generalPropsPath,
	 * String publishBoxesPath, String consumeBoxesPath)
	 */
	public abstract void overridePathsToProps(String commonPath);
	

	/**
	 * <p>Overrides the paths to the properties files supplied through the params.</p>
	 * @param generalPropsPath the path to the general properties file. 
	 * @param publishBoxesPath the path to the file that describes the <b>publish</b> boxes.
	 * @param consumeBoxesPath the path to the file that describes the <b>consume</b> boxes.
	 * @see #overridePathsToProps(String) overridePathsToProps(String commonPath)
	 */
	public abstract void overridePathsToProps(String generalPropsPath, String publishBoxesPath, String consumeBoxesPath);


}
