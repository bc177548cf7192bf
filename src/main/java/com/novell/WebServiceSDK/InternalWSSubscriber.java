/*
 * Runs one subscription on a socket of its own: subscribe sends the request and reads only the
 * reply header, after which each getMessage call reads one chunk of the still-open reply. The
 * caller calls subscribe once, then getMessage until it returns null. The socket is only ever
 * closed, never handed back for reuse.
 */
package com.novell.WebServiceSDK;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 *  The subscriber that WebService hands out. The server answers the subscription with a reply
 *  that stays open and carries one SOAP message per chunk.
 */
class InternalWSSubscriber implements WSSubscriber
{
	private WSConnectionManager m_ConnMgr;
	private WSHttp m_HttpObject;
	private WSSoap m_SoapObject;
	private WebService m_WebService;
	private String m_event;
	private Socket m_socket;

	public void setConnectionManager( WSConnectionManager connMgr )
	{
		m_ConnMgr = connMgr;
	}

	public void setHttpObject( WSHttp httpObject )
	{
		m_HttpObject = httpObject;
	}

	public void setSoapObject( WSSoap soapObject )
	{
		m_SoapObject = soapObject;
	}

	public void setWebService( WebService webService )
	{
		m_WebService = webService;
	}

	public void setEvent( String event )
	{
		m_event = event;
	}

	public void subscribe() throws WSException
	{
		WSDebug.trace( 4, "WS subscribe(" + m_event + ")" );
		// May be a socket a publisher left kept alive; unsubscribe closes it rather than releasing
		// it.
		m_socket = m_ConnMgr.getSocket();
		try
		{
			// Messages may be far apart, so reads wait without a timeout.
			m_socket.setSoTimeout( 0 );
			// The reply header is dropped; send already threw for a status other than 200 or 500.
			InternalWSPublisher.send( m_socket, m_HttpObject, m_SoapObject.getEnvelope( "subscribe", m_event, null ) );
		}
		catch ( IOException e )
		{
			// Closes the socket so a refused subscription leaves nothing open.
			unsubscribe();
			throw new WSException( WebService.m_ResBundle.getString( "noReply" ) );
		}
		catch ( WSException e )
		{
			unsubscribe();
			throw e;
		}
	}

	public WSMessage getMessage() throws WSException
	{
		try
		{
			InputStream in = m_socket.getInputStream();
			// A chunk is its size in hex on a line, the bytes, and a line end; size 0 ends the reply.
			int size = Integer.parseInt( InternalWSPublisher.readLine( in ).trim(), 16 );
			if ( size == 0 )
			{
				unsubscribe();
				return null;
			}
			byte[] chunk = new byte[size];
			new DataInputStream( in ).readFully( chunk );
			// Consumes the line end after the chunk so the next call starts at the next size line.
			InternalWSPublisher.readLine( in );
			return m_SoapObject.getMessage( chunk );
		}
		catch ( IOException e )
		{
			// The connection was closed by unsubscribe, disconnect, logout or the server.
			return null;
		}
	}

	public void unsubscribe()
	{
		WSDebug.trace( 4, "WS unsubscribe(" + m_event + ")" );
		// Before subscribe the socket is null and nothing happens; afterwards it stays set, so a
		// later getMessage fails to read and returns null.
		if ( m_socket != null )
			m_ConnMgr.closeSocket( m_socket );
	}
}
