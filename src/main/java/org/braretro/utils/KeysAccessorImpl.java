package org.braretro.utils;

import org.braretro.properties.KeysAccessor;

/**
 * Lets code outside this package read the static paths in Keys through KeysAccessor.
 * UtilsPackageRegister installs it as the default.
 */
final class KeysAccessorImpl extends KeysAccessor
{
	
	 /**
	 * This is a "well-know" module metadata properties file
	 * which should hold general facade engine properties. Although from the general
	 * properties manager properties can be retrieved from several property files.
	 * This file has reserved entries where the path to the files which should
	 * hold the publish and consume properties entries.
	 * 
	 * The value of {@link Keys#PATH_TO_GENERAL_PROPS} is <b>"./"</b> unless it
	 * has been overridden.
	 */
	@Override
	 public String getPath2GeneralPropsFacade()
	 {
		 // The field is read on each call, so the result reflects any override made after this
		 // accessor was registered.
		 return Keys.PATH_TO_GENERAL_PROPS;
	 }
	
	 /**
	 * This is a "well-know" module metadata properties file which should hold
	 * publish properties entries.
	 * 
	 * The value of {@link Keys#PATH_TO_PUBLISH_BOXES} is <b>"./"</b> unless it
	 * has been overridden.
	 */
	@Override
	 public String getPath2PublishBoxesFacade()
	 {
		 return Keys.PATH_TO_PUBLISH_BOXES;
	 }
	
	 /**
	 * This is a "well-know" module metadata properties file which should hold
	 * consume properties entries.
	 * 
	 * The value of {@link Keys#PATH_TO_CONSUME_BOXES} is <b>"./"</b> unless it
	 * has been overridden.
	 */
	@Override
	 public String getPath2ConsumeBoxesFacade()
	 {
		 return Keys.PATH_TO_CONSUME_BOXES;
	 }

}
