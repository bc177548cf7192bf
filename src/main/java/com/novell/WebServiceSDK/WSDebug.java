/*
 * Callers trace requests at level 4 and ignored close errors at level 6, so a threshold of 4 shows
 * requests only and 6 shows both.
 */
package com.novell.WebServiceSDK;

/**
 *  Writes trace lines to standard error. A line is written when its level is at most the
 *  threshold read once from the system property com.novell.WebServiceSDK.debug (0, silent,
 *  by default).
 */
class WSDebug
{
	/**
	 * Read once at class load, so a later change to the property has no effect; a value that is
	 * not an integer gives 0.
	 */
	private static final int m_threshold = Integer.getInteger( "com.novell.WebServiceSDK.debug", 0 ).intValue();

	/**
	* Writes the text when the level is at most the threshold.
	*/
	public static void trace( int level, String text )
	{
		if ( level <= m_threshold )
			System.err.println( text );
	}
}
