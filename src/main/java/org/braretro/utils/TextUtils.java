package org.braretro.utils;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class TextUtils {

	
	// the tokenizer is escaped so a single regex metacharacter splits literally
	public String[] tokenizeText( String srcString, String tokenizer ) 
	{
			// Only the first character of the tokenizer is escaped, so "|" becomes the pattern
			// "\|". A null srcString throws NullPointerException.
			return srcString.split( new StringBuilder( "\\" ).append( tokenizer ).toString() );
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
