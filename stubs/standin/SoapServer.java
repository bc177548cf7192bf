/*
 * Stand-in for the SOAP event server, which is not to be had here. It listens on loopback only,
 * answers the requests that WebService sends (server info, login, logout, publish, subscribe),
 * keeps login sessions by cookie and forwards each published message to the event's subscribers.
 *
 * Usage: java -cp target/classes:target/test-classes standin.SoapServer PORT USER PASSWORD
 *        [KEYSTORE STOREPASSWORD]   (with a key store it serves TLS)
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 * Serves SOAP-over-HTTP requests on a loopback port, with TLS when a PKCS12 key store is given,
 * and gives each accepted connection its own thread, which reads header lines and a Content-Length
 * body and passes them to answer. answer parses the first element inside the SOAP Body and
 * dispatches on its event attribute: serverinfo is answered without a session, and login compares
 * the Basic authorization header with the one user and password and returns a random session
 * cookie. Any other call needs a cookie held in m_sessions: a subscribe element keeps its
 * connection open as a chunked reply listed under its event in m_subscribers. Other calls, logout
 * included, are answered with their own params, which are then written as one chunk to each
 * subscriber of that event. m_subscribers is guarded by its own lock, and each output stream is
 * locked while written so that replies and chunks do not interleave.
 */
public class SoapServer implements Runnable
{
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final ServerSocket m_server;
	private final String m_authorization;
	/** The ids of the sessions that are logged in. */
	private final Set<String> m_sessions = ConcurrentHashMap.<String>newKeySet();
	/** Event name to the open replies of its subscribers. */
	private final Map<String, List<OutputStream>> m_subscribers = new HashMap<String, List<OutputStream>>();

	public static void main( String[] args ) throws Exception
	{
		SoapServer server = new SoapServer( Integer.parseInt( args[0] ), args[1], args[2],
			args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null );
		System.out.println( "SoapServer listening on localhost:" + server.getPort() );
		server.run();
	}

	/**
	* Binds to the port on loopback (0 picks a free one); run() then serves it.
	*/
	public SoapServer( int port, String user, String password, String keyStore, String storePassword ) throws Exception
	{
		ServerSocketFactory factory = ServerSocketFactory.getDefault();
		if ( keyStore != null )
		{
			KeyStore store = KeyStore.getInstance( "PKCS12" );
			try ( FileInputStream in = new FileInputStream( keyStore ) )
			{
				store.load( in, storePassword.toCharArray() );
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
			keys.init( store, storePassword.toCharArray() );
			SSLContext context = SSLContext.getInstance( "TLS" );
			context.init( keys.getKeyManagers(), null, null );
			factory = context.getServerSocketFactory();
		}
		m_server = factory.createServerSocket( port, 50, InetAddress.getLoopbackAddress() );
		m_authorization = "Basic " + Base64.getEncoder().encodeToString( ( user + ":" + password ).getBytes( StandardCharsets.UTF_8 ) );
	}

	public int getPort()
	{
		return m_server.getLocalPort();
	}

	public void run()
	{
		try
		{
			while ( true )
			{
				final Socket socket = m_server.accept();
				new Thread( new Runnable() { public void run() { serve( socket ); } } ).start();
			}
		}
		catch ( IOException e )
		{
			System.err.println( "SoapServer stopped: " + e );
		}
	}

	/**
	* Answers the requests on one connection until the client closes it.
	*/
	private void serve( Socket socket )
	{
		try
		{
			InputStream in = new BufferedInputStream( socket.getInputStream() );
			OutputStream out = socket.getOutputStream();
			Map<String, String> header;
			while ( ( header = readHeader( in ) ) != null )
			{
				byte[] body = new byte[Integer.parseInt( header.get( "content-length" ) )];
				new DataInputStream( in ).readFully( body );
				answer( header, body, socket, in, out );
			}
		}
		catch ( IOException e )
		{
			// The client went away.
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch ( IOException e )
			{
			}
		}
	}

	private void answer( Map<String, String> header, byte[] body, Socket socket, InputStream in, OutputStream out ) throws IOException
	{
		Element call;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware( true );
			Document doc = factory.newDocumentBuilder().parse( new ByteArrayInputStream( body ) );
			call = firstElement( doc.getElementsByTagNameNS( SOAP_ENV, "Body" ).item( 0 ) );
		}
		catch ( SAXException e )
		{
			reply( out, "500 Internal Server Error", null, fault( "Request is not well-formed XML: " + e.getMessage() ) );
			return;
		}
		catch ( Exception e )
		{
			throw new IOException( e );
		}
		String kind = call.getLocalName();
		String event = call.getAttribute( "event" );
		String cookie = header.get( "cookie" );
		String session = cookie != null && cookie.startsWith( "session=" ) ? cookie.substring( 8 ) : null;

		if ( event.equals( "novell.embox.connmgr.serverinfo" ) )
		{
			reply( out, "200 OK", null, message( event, "<params><host>" + socket.getLocalAddress().getHostName() +
				"</host><port>" + getPort() + "</port><time>" + new Date() + "</time><language>" +
				header.get( "accept-language" ) + "</language></params>" ) );
		}
		else if ( event.equals( "novell.embox.connmgr.login" ) )
		{
			if ( !m_authorization.equals( header.get( "authorization" ) ) )
			{
				reply( out, "401 Unauthorized", null, fault( "Wrong user name or password" ) );
				return;
			}
			session = UUID.randomUUID().toString();
			m_sessions.add( session );
			reply( out, "200 OK", "session=" + session, message( event, params( call ) ) );
		}
		else if ( session == null || !m_sessions.contains( session ) )
		{
			reply( out, "401 Unauthorized", null, fault( "Not logged in" ) );
		}
		else if ( kind.equals( "subscribe" ) )
		{
			subscribe( event, in, out );
		}
		else
		{
			if ( event.equals( "novell.embox.connmgr.logout" ) )
				m_sessions.remove( session );
			String message = message( event, params( call ) );
			reply( out, "200 OK", null, message );
			forward( event, message );
		}
	}

	/**
	* Keeps the connection as a subscriber of the event until the client closes it.
	*/
	private void subscribe( String event, InputStream in, OutputStream out ) throws IOException
	{
		synchronized ( out )
		{
			synchronized ( m_subscribers )
			{
				if ( !m_subscribers.containsKey( event ) )
					m_subscribers.put( event, new ArrayList<OutputStream>() );
				m_subscribers.get( event ).add( out );
			}
			out.write( "HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes( StandardCharsets.ISO_8859_1 ) );
			out.flush();
		}
		try
		{
			while ( in.read() != -1 )
			{
			}
		}
		finally
		{
			synchronized ( m_subscribers )
			{
				m_subscribers.get( event ).remove( out );
			}
		}
	}

	/**
	* Writes the message as one chunk to each subscriber of the event.
	*/
	private void forward( String event, String message )
	{
		List<OutputStream> subscribers;
		synchronized ( m_subscribers )
		{
			if ( !m_subscribers.containsKey( event ) )
				return;
			subscribers = new ArrayList<OutputStream>( m_subscribers.get( event ) );
		}
		byte[] bytes = message.getBytes( StandardCharsets.UTF_8 );
		for ( OutputStream out : subscribers )
		{
			try
			{
				synchronized ( out )
				{
					out.write( ( Integer.toHexString( bytes.length ) + "\r\n" ).getBytes( StandardCharsets.ISO_8859_1 ) );
					out.write( bytes );
					out.write( "\r\n".getBytes( StandardCharsets.ISO_8859_1 ) );
					out.flush();
				}
			}
			catch ( IOException e )
			{
				synchronized ( m_subscribers )
				{
					m_subscribers.get( event ).remove( out );
				}
			}
		}
	}

	/**
	* Reads the request line and header lines; names are lower-cased.
	* @return the header, or null when the client closed the connection.
	*/
	private static Map<String, String> readHeader( InputStream in ) throws IOException
	{
		Map<String, String> header = new HashMap<String, String>();
		StringBuilder line = new StringBuilder();
		int c;
		while ( ( c = in.read() ) != -1 )
		{
			if ( c != '\n' )
			{
				if ( c != '\r' )
					line.append( (char)c );
				continue;
			}
			if ( line.length() == 0 )
				return header;
			int colon = line.indexOf( ":" );
			if ( colon > 0 )
				header.put( line.substring( 0, colon ).trim().toLowerCase(), line.substring( colon + 1 ).trim() );
			line.setLength( 0 );
		}
		return null;
	}

	private static void reply( OutputStream out, String status, String cookie, String envelope ) throws IOException
	{
		byte[] body = envelope.getBytes( StandardCharsets.UTF_8 );
		String head = "HTTP/1.0 " + status + "\r\nContent-Type: text/xml; charset=utf-8\r\nConnection: Keep-Alive\r\n" +
			( cookie == null ? "" : "Set-Cookie: " + cookie + "\r\n" ) + "Content-Length: " + body.length + "\r\n\r\n";
		synchronized ( out )
		{
			out.write( head.getBytes( StandardCharsets.ISO_8859_1 ) );
			out.write( body );
			out.flush();
		}
	}

	private static String envelope( String content )
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_ENV +
			"\"><SOAP-ENV:Body>" + content + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	private static String message( String event, String params )
	{
		return envelope( "<message event=\"" + event + "\">" + params + "</message>" );
	}

	private static String fault( String text )
	{
		return envelope( "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" +
			text.replace( "&", "&amp;" ).replace( "<", "&lt;" ) + "</faultstring></SOAP-ENV:Fault>" );
	}

	/**
	* @return the content of the request's call element as XML text.
	*/
	private static String params( Element call )
	{
		LSSerializer serializer = ((DOMImplementationLS)call.getOwnerDocument().getImplementation()).createLSSerializer();
		serializer.getDomConfig().setParameter( "xml-declaration", Boolean.FALSE );
		StringBuilder text = new StringBuilder();
		for ( Node child = call.getFirstChild(); child != null; child = child.getNextSibling() )
			text.append( serializer.writeToString( child ) );
		return text.toString();
	}

	private static Element firstElement( Node node )
	{
		for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
		{
			if ( child.getNodeType() == Node.ELEMENT_NODE )
				return (Element)child;
		}
		return null;
	}
}
