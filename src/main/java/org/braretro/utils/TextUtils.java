package org.braretro.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class TextUtils {

	
	// the tokenizer is quoted so it splits literally, metacharacters included
	public String[] tokenizeText( String srcString, String tokenizer ) 
	{
			// The whole tokenizer is quoted, so "." or "a|b" split only where that text stands.
			// A null srcString throws NullPointerException.
			return srcString.split( Pattern.quote( tokenizer ) );
	}
	

	public String inputStreamToString(FileInputStream inputStream, String encoding) throws IOException {
		// A null or blank encoding falls back to UTF-8.
		if ( encoding == null || encoding.trim().isEmpty() )
			return IOUtils.toString( inputStream, "UTF-8" );
		
		else
			return IOUtils.toString( inputStream, encoding );
	}

	// maps type aliases to exchange types; null when the alias is unknown
	public String typesConversor( String type )
	{
		// A null type throws NullPointerException, because switch on String dereferences it.
		// Matching is case-sensitive.
		switch ( type ) 
		{
		case "routing":
		case "direct":
		case "keys":
			return "direct";

		case "topics":
		case "topic":
		case "patterns":					
			return "topic";

		case "fanout":
		case "broadcast":					
			return "fanout";

		default:
			return null;
		}
	}
	
}
