/*
 * Tracks every socket it opened in m_open and keeps the ones released for reuse in m_idle.
 * setConnection must run before the first new socket is made, since getSocket reads host and port.
 * All public methods are synchronized, so publishers and subscribers on different threads can
 * share one manager.
 */
package com.novell.WebServiceSDK;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 *  Hands out the sockets to one server. A socket that the server kept alive comes back through
 *  releaseSocket and is handed out again.
 */
class WSConnectionManager
{
	private WSSocketProvider m_provider;
	private String m_host;
	private int m_port;
	private Vector<Socket> m_idle = new Vector<Socket>();
	private Vector<Socket> m_open = new Vector<Socket>();

	/**
	* @param secure true for TLS sockets
	*/
	public WSConnectionManager( boolean secure ) throws WSException
	{
		m_provider = secure ? new WSSSLSocketProvider() : new WSSocketProvider();
	}

	/**
	* Set the server that sockets are opened to.
	*/
	public void setConnection( String host, String port )
	{
		m_host = host;
		// A port that is not a decimal number throws NumberFormatException here, before any socket
		// opens.
		m_port = Integer.parseInt( port );
	}

	/**
	* get a socket: one kept alive, else a new one.
	*/
	public synchronized Socket getSocket() throws WSException
	{
		if ( !m_idle.isEmpty() )
			return m_idle.remove( m_idle.size() - 1 );

		Socket socket = m_provider.getSocket( m_host, m_port );
		m_open.add( socket );
		return socket;
	}

	/**
	* Gives back a socket that the server kept alive, for reuse, unless it was closed meanwhile.
	*/
	public synchronized void releaseSocket( Socket socket )
	{
		// A socket no longer in m_open was closed while in use, so it is dropped rather than
		// reused.
		if ( m_open.contains( socket ) )
			m_idle.add( socket );
	}

	/**
	* Closes one socket.
	*/
	public synchronized void closeSocket( Socket socket )
	{
		m_open.remove( socket );
		close( socket );
	}

	/**
	* Closes every socket this object opened.
	*/
	public synchronized void closeAllConnections()
	{
		WSDebug.trace( 4, "WS closeAllConnections()" );
		// Also closes sockets still handed out, such as a subscriber's, which makes its blocked
		// read fail.
		for ( int i = 0; i < m_open.size(); i++ )
			close( m_open.get( i ) );
		m_open.clear();
		m_idle.clear();
	}

	private static void close( Socket socket )
	{
		try
		{
			socket.close();
		}
		catch ( IOException e )
		{
			WSDebug.trace( 6, "WS close: " + e );
		}
	}
}
