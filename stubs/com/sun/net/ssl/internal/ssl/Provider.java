/*
 * Stand-in for the JSSE provider class of JDKs up to 12, which newer JDKs no longer ship.
 * WSSSLSocketProvider registers it by this name. It is named "SunJSSE" and adds nothing, so
 * Security.addProvider leaves the JDK's own SunJSSE in place and SSLContext.getInstance("TLS",
 * "SunJSSE") gets that one.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider
{
	public Provider()
	{
		super( "SunJSSE", 1.0, "Stand-in: the JDK's own SunJSSE serves" );
	}
}
