package org.braretro.utils;

import org.braretro.kernel.KeysAccessor2;

/**
 * Same reads as KeysAccessorImpl, through KeysAccessor2. This one can also change the paths.
 */
final class KeysAccessorImpl2 extends KeysAccessor2
{

	/**
	 * This is a "well-know" module metadata properties file which should hold
	 * general facade engine properties. Although from the general properties
	 * manager properties can be retrieved from several property files. This
	 * file has reserved entries where the path to the files which should hold
	 * the publish and consume properties entries.
	 * 
	 * The value of {@link Keys#PATH_TO_GENERAL_PROPS} is <b>"./"</b> unless it
	 * has been overridden.
	 */
	@Override
	public String getPath2GeneralPropsFacade()
	{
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

	/**
	 * All three paths get the same value. A null or empty argument changes none of them.
	 */
	@Override
	public void overridePathsToProps( String generalRelativePathToProps )
	{
		Keys.overridePathsToProps( generalRelativePathToProps );
	}

	/**
	 * Each path is overridden on its own. A null or empty argument keeps that path's current value
	 * while the others still change.
	 */
	@Override
	public void overridePathsToProps( String generalRelativePathToProps , String relPath2PublishBoxesFile , String relPath2ConsumeBoxesFile )
	{
		Keys.overridePathsToGeneral( generalRelativePathToProps );

		Keys.overridePathsToPublish( relPath2PublishBoxesFile );

		Keys.overridePathsToConsume( relPath2ConsumeBoxesFile );
	}

}
