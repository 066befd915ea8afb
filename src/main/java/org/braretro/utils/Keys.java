/*
 * Holds three static paths, for the general properties, the publish boxes and the consume boxes,
 * each starting as "./" and read back by the accessor classes. Each override method replaces its
 * path only when given a non-null, non-empty string, so null or "" keeps the current value.
 * overridePathsToProps applies one path to all three.
 */
package org.braretro.utils;

/**
 * 
 * 
 * These are all the keys and paths that should be remotely available from the
 * facade
 * 
 *
 */
final class Keys
{
	protected static String PATH_TO_GENERAL_PROPS		= "./";
	protected static String PATH_TO_PUBLISH_BOXES		= "./";
	protected static String PATH_TO_CONSUME_BOXES		= "./";

	protected static void overridePathsToProps( String generalRelativePathToProps )
	{
		Keys.overridePathsToGeneral( generalRelativePathToProps );

		Keys.overridePathsToPublish( generalRelativePathToProps );

		Keys.overridePathsToConsume( generalRelativePathToProps );
	}

	protected static void overridePathsToGeneral( String generalRelativePathToGeneral )
	{
		// A blank string such as "  " is not empty, so it is stored.
		if ( generalRelativePathToGeneral != null && !generalRelativePathToGeneral.isEmpty() )
			Keys.PATH_TO_GENERAL_PROPS = generalRelativePathToGeneral;
	}

	protected static void overridePathsToPublish( String generalRelativePathToPublish )
	{
		if ( generalRelativePathToPublish != null && !generalRelativePathToPublish.isEmpty() )
			Keys.PATH_TO_PUBLISH_BOXES = generalRelativePathToPublish;
	}

	protected static void overridePathsToConsume( String generalRelativePathToConsume )
	{
		if ( generalRelativePathToConsume != null && !generalRelativePathToConsume.isEmpty() )
			Keys.PATH_TO_CONSUME_BOXES = generalRelativePathToConsume;
	}

}
