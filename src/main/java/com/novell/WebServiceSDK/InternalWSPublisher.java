/*
 * Sends one publish request per call and turns the reply into a WSMessage. The setters run before
 * publish; the connection manager, HTTP header and SOAP object are shared with other publishers
 * and subscribers, so only event, params and timeout belong to this object. publish borrows a
 * socket, writes through send, reads exactly Content-Length body bytes and returns the socket for
 * reuse only when the server kept it alive. send and readLine also serve InternalWSSubscriber,
 * which reads the body itself as chunks.
 */
package com.novell.WebServiceSDK;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Node;

/**
 *  The publisher that WebService hands out. It shares the WebService's connection manager, HTTP
 *  header and SOAP object.
 */
class InternalWSPublisher implements WSPublisher
{
	private WSConnectionManager m_ConnMgr;
	private WSHttp m_HttpObject;
	private WSSoap m_SoapObject;
	private String m_event;
	private String m_params;
	/**
	 * Milliseconds a reply may take, unless setTimeout is called.
	 */
	private long m_timeout = 60000L;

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

	public void setTimeout( long timeout )
	{
		m_timeout = timeout;
	}

	public void setEvent( String event )
	{
		m_event = event;
	}

	public void setParams( String params )
	{
		m_params = params;
	}

	/**
	 * The node becomes text at once, so later changes to the node do not reach the request.
	 */
	public void setParams( Node params )
	{
		m_params = WSSoap.toText( params );
	}

	public WSMessage publish() throws WSException
	{
		WSDebug.trace( 4, "WS publish(" + m_event + ")" );
		Socket socket = m_ConnMgr.getSocket();
		boolean keepAlive = false;

		try
		{
			// The timeout applies to each blocking read of the reply, not to the exchange as a
			// whole.
			socket.setSoTimeout( (int)m_timeout );
			WSHttp reply = send( socket, m_HttpObject, m_SoapObject.getEnvelope( "publish", m_event, m_params ) );
			// Reading exactly this many bytes leaves a kept-alive socket at the start of its next
			// reply, which is what makes reuse possible.
			byte[] body = new byte[Integer.parseInt( reply.getContentLength() )];
			new DataInputStream( socket.getInputStream() ).readFully( body );
			// Set only after the whole body was read, so any exception before this point leaves it
			// false and the socket is closed, not reused.
			keepAlive = "Keep-Alive".equalsIgnoreCase( reply.getConnection() );
			// A SOAP Fault throws WSException here, after keepAlive was set, so a 500 reply with
			// Keep-Alive still returns its socket for reuse.
			return m_SoapObject.getMessage( body );
		}
		catch ( SocketTimeoutException e )
		{
			// Caught ahead of IOException because SocketTimeoutException extends it; the order
			// gives a timeout its own text.
			throw new WSException( WebService.m_ResBundle.getString( "timeout" ) );
		}
		catch ( IOException e )
		{
			throw new WSException( WebService.m_ResBundle.getString( "noReply" ) );
		}
		finally
		{
			// A socket whose reply was not read to its end is never reused.
			if ( keepAlive )
				m_ConnMgr.releaseSocket( socket );
			else
				m_ConnMgr.closeSocket( socket );
		}
	}

	/**
	* Writes a copy of the shared header and the envelope, then reads the reply's status and
	* header lines. A cookie in the reply is stored in the shared header, so later requests send it.
	* @return the reply header; the body is left on the socket.
	* @throws WSException with the HTTPMessages text when the status is neither 200 nor 500,
	* which carries a SOAP Fault.
	*/
	static WSHttp send( Socket socket, WSHttp shared, String envelope ) throws IOException, WSException
	{
		byte[] body = envelope.getBytes( StandardCharsets.UTF_8 );
		// A copy, so Content-Length never lands in the shared header; the length counts UTF-8
		// bytes, so "é" counts as 2.
		WSHttp header = new WSHttp( shared );
		header.setContentLength( body.length );
		OutputStream out = socket.getOutputStream();
		out.write( header.toString().getBytes( StandardCharsets.UTF_8 ) );
		out.write( body );
		out.flush();

		InputStream in = socket.getInputStream();
		WSHttp reply = new WSHttp();
		for ( String line = readLine( in ); line.length() > 0; line = readLine( in ) )
			reply.add( line );

		// Storing the cookie in the shared header carries the login session to every later request
		// of the same WebService.
		if ( reply.getCookie() != null )
			shared.setCookie( reply.getCookie() );

		String status = reply.getHttpResponse();
		if ( !status.startsWith( "200" ) && !status.startsWith( "500" ) )
			throw new WSException( WebService.m_HTTPBundle.getString( status.substring( 0, 3 ) ) );
		return reply;
	}

	/**
	* Reads one line that ends in a newline, without its line end.
	*/
	static String readLine( InputStream in ) throws IOException
	{
		// Reads one byte per call with no buffering, so nothing past the newline is taken and the
		// body can still be read from the same stream; each byte becomes one char, with no UTF-8
		// decoding.
		StringBuffer line = new StringBuffer();
		int c;

		while ( ( c = in.read() ) != '\n' )
		{
			if ( c == -1 )
				throw new EOFException();
			// Carriage returns are dropped, so "HTTP/1.0 200 OK\r\n" gives "HTTP/1.0 200 OK".
			if ( c != '\r' )
				line.append( (char)c );
		}
		return line.toString();
	}
}
