/*
 * Opens a connected socket to the host and port, turning every IOException, from an unknown host
 * to a refused connection, into WSException with the unableToConnect text.
 */
package com.novell.WebServiceSDK;

import java.io.IOException;
import java.net.Socket;

/**
 *  Makes plain sockets. WSSSLSocketProvider makes TLS ones in its place.
 */
class WSSocketProvider
{
	public Socket getSocket( String host, int port ) throws WSException
	{
		try
		{
			return new Socket( host, port );
		}
		catch ( IOException e )
		{
			throw new WSException( WebService.m_ResBundle.getString( "unableToConnect" ) );
		}
	}
}
