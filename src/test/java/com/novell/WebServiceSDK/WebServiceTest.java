/*
 * Drives WebService through connect, login, publish, subscribe, logout and disconnect against one
 * plain SoapServer started once for the class on a free loopback port. Each test makes its own
 * WebService objects, so cookies do not carry over, while the server's session set and subscriber
 * lists are shared by all tests. failure and http let a test compare a WSException's message with
 * the text the library itself looks up.
 */
package com.novell.WebServiceSDK;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;

import standin.SoapServer;

/**
 *  The jobs of WebService against the server stand-in.
 */
public class WebServiceTest
{
	/**
	 * Also used by WSSecureTest, whose TLS server checks the same credentials.
	 */
	static final String USER = "alice";
	static final String PASSWORD = "secret";
	static String port;

	interface Call
	{
		void run() throws Exception;
	}

	/**
	* @return the message of the WSException that the call throws.
	*/
	static String failure( Call call ) throws Exception
	{
		try
		{
			call.run();
		}
		catch ( WSException e )
		{
			return e.getMessage();
		}
		fail( "no WSException" );
		// Never reached, as fail throws; it only lets the method compile.
		return null;
	}

	/**
	 * The same lookup send makes for a status such as 401.
	 */
	static String http( String code )
	{
		return WebService.m_HTTPBundle.getString( code );
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		SoapServer server = new SoapServer( 0, USER, PASSWORD, null, null );
		new Thread( server ).start();
		port = "" + server.getPort();
	}

	static WebService loggedIn() throws Exception
	{
		WebService service = new WebService();
		service.connect( "localhost", port );
		service.login( new WebServiceLogin( "password", USER, PASSWORD ) );
		return service;
	}

	static WSSubscriber subscriber( WebService service ) throws Exception
	{
		WSSubscriber subscriber = service.createSubscriber();
		// Every subscriber test listens on test.news, the event the publishing test uses for its
		// first and third messages.
		subscriber.setEvent( "test.news" );
		return subscriber;
	}

	@Test
	public void connectReturnsServerInfoAndDisconnectEndsIt() throws Exception
	{
		final WebService service = new WebService();
		WSMessage info = service.connect( "localhost", port );
		// The server puts its own port in the info, so it must match the port connect was given.
		assertTrue( info.toString(), info.toString().contains( "<port>" + port + "</port>" ) );

		service.disconnect();
		final WebServiceLogin login = new WebServiceLogin( "password", USER, PASSWORD );
		String notConnected = WebService.m_ResBundle.getString( "notConnected" );
		// After disconnect every request-making method, logout included, fails with notConnected.
		assertEquals( notConnected, failure( () -> service.login( login ) ) );
		assertEquals( notConnected, failure( () -> service.logout( login ) ) );
		assertEquals( notConnected, failure( () -> service.createPublisher() ) );
		assertEquals( notConnected, failure( () -> service.createSubscriber() ) );
	}

	@Test
	public void acceptLanguageIsTheOneSetLanguageBuilt() throws Exception
	{
		WebService service = new WebService();
		service.setLanguage( new WSLanguage[] { new WSLanguage( "de", "DE", 1f ), new WSLanguage( "da", null, 0.5f ) } );
		String info = service.connect( "localhost", port ).toString();
		Locale locale = Locale.getDefault();
		// The expected value lists the set languages in order, then the default locale at 0.2 and
		// en at 0.1; an en_US default gives "en-US;q=0.2".
		assertTrue( info, info.contains( "<language>de-DE;q=1.0, da;q=0.5, " + locale.getLanguage() + "-" +
			locale.getCountry() + ";q=0.2, en;q=0.1</language>" ) );
		service.disconnect();
	}

	@Test
	public void loginThenPublishEchoesParamsInEachForm() throws Exception
	{
		WebService service = loggedIn();
		WSMessage reply = service.createPublisher( "test.text", "<params><n>1</n></params>" ).publish();
		// The server echoes the params inside a message element carrying the event, so the whole
		// reply shows both.
		assertEquals( "<message event=\"test.text\"><params><n>1</n></params></message>", reply.toString() );

		// A node from a document of its own; setParams(Node) turns it into text, so the reply
		// carries the same XML.
		Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse( new ByteArrayInputStream( "<params><n>2</n></params>".getBytes( "UTF-8" ) ) ).getDocumentElement();
		reply = service.createPublisher( "test.node", node ).publish();
		assertEquals( "<params><n>2</n></params>", WSSoap.toText( reply.getParams() ) );

		WSPublisher publisher = service.createPublisher();
		publisher.setEvent( "test.set" );
		// The reply's own params node is reused as input, then replaced by text; each publish
		// sends whichever params were set last.
		publisher.setParams( reply.getParams() );
		assertEquals( "<params><n>2</n></params>", WSSoap.toText( publisher.publish().getParams() ) );
		publisher.setParams( "<params><n>3</n></params>" );
		assertEquals( "<params><n>3</n></params>", WSSoap.toText( publisher.publish().getParams() ) );
		service.disconnect();
	}

	@Test
	public void unreachablePortThrowsUnableToConnect() throws Exception
	{
		// Binding port 0 finds a free port; closing it leaves no listener there, so the connection
		// is refused.
		ServerSocket closed = new ServerSocket( 0 );
		final String closedPort = "" + closed.getLocalPort();
		closed.close();
		assertEquals( WebService.m_ResBundle.getString( "unableToConnect" ),
			failure( () -> new WebService().connect( "localhost", closedPort ) ) );
	}

	@Test
	public void silentServerTimesOutAfterPublisherTimeout() throws Exception
	{
		// Listens but never accepts: the system completes the connection from its backlog, the
		// request is written, and the reply read waits for the timeout.
		final ServerSocket silent = new ServerSocket( 0 );
		final WebService service = new WebService();
		// 500 ms instead of the default 60000; connect's server-info request obeys it, as the
		// timing shows.
		service.setPublisherTimeout( 500 );
		long start = System.currentTimeMillis();
		assertEquals( WebService.m_ResBundle.getString( "timeout" ),
			failure( () -> service.connect( "localhost", "" + silent.getLocalPort() ) ) );
		long elapsed = System.currentTimeMillis() - start;
		// 450 leaves room for clock granularity, and below 5000 proves the 500 ms setting was used
		// rather than the default.
		assertTrue( "" + elapsed, elapsed >= 450 && elapsed < 5000 );
		silent.close();
	}

	@Test
	public void malformedParamsGiveTheFaultText() throws Exception
	{
		WebService service = loggedIn();
		// The unclosed <params> makes the whole envelope ill-formed, so the server answers 500
		// with a SOAP Fault whose faultstring becomes the message.
		final WSPublisher publisher = service.createPublisher( "test.bad", "<params>" );
		assertTrue( failure( () -> publisher.publish() ).startsWith( "Request is not well-formed XML" ) );
		// The fault's reply was read to its end, so the kept-alive connection still serves.
		assertNotNull( service.createPublisher( "test.good", "<params/>" ).publish() );
		service.disconnect();
	}

	@Test
	public void wrongPasswordIsRefusedAndLeavesNoSession() throws Exception
	{
		final WebService service = new WebService();
		service.connect( "localhost", port );
		// A 401 throws from send with the HTTP text, not the faultstring.
		assertEquals( http( "401" ), failure( () -> service.login( new WebServiceLogin( "password", USER, "wrong" ) ) ) );
		// The refused login stored no cookie, so this request carries no session.
		assertEquals( http( "401" ), failure( () -> service.createPublisher( "test.e", "<params/>" ).publish() ) );
		service.disconnect();
	}

	@Test
	public void logoutEndsOnlyItsOwnSession() throws Exception
	{
		final WebService first = loggedIn();
		WebService second = loggedIn();
		// Each WebService keeps its own cookie, so logging out the first ends only its session.
		first.logout( new WebServiceLogin( "password", USER, PASSWORD ) );
		assertEquals( http( "401" ), failure( () -> first.createPublisher( "test.e", "<params/>" ).publish() ) );
		assertNotNull( second.createPublisher( "test.e", "<params/>" ).publish() );
		second.disconnect();
	}

	@Test
	public void subscriberReceivesWhatIsPublishedToItsEvent() throws Exception
	{
		WebService listener = loggedIn();
		WSSubscriber subscriber = subscriber( listener );
		// subscribe returns once the reply header is read, and the server registers the subscriber
		// before writing that header, so nothing published after this is missed.
		subscriber.subscribe();

		WebService talker = loggedIn();
		// The server replies first and then forwards on the same connection thread before reading
		// the next request, so the messages reach the subscriber in publish order.
		talker.createPublisher( "test.news", "<params><n>1</n></params>" ).publish();
		talker.createPublisher( "test.other", "<params><n>2</n></params>" ).publish();
		talker.createPublisher( "test.news", "<params><n>3</n></params>" ).publish();
		// test.other never reaches this subscriber, so the second message read is n=3.
		assertEquals( "<params><n>1</n></params>", WSSoap.toText( subscriber.getMessage().getParams() ) );
		assertEquals( "<params><n>3</n></params>", WSSoap.toText( subscriber.getMessage().getParams() ) );

		subscriber.unsubscribe();
		// The closed socket makes the read fail, which getMessage reports as null.
		assertNull( subscriber.getMessage() );
		talker.disconnect();
		listener.disconnect();
	}

	@Test
	public void disconnectEndsASubscriptionAndNoSessionGetsNone() throws Exception
	{
		WebService listener = loggedIn();
		WSSubscriber subscriber = subscriber( listener );
		subscriber.subscribe();
		// disconnect closes every socket of the listener, the subscriber's included, so its read
		// ends in null.
		listener.disconnect();
		assertNull( subscriber.getMessage() );

		WebService anonymous = new WebService();
		anonymous.connect( "localhost", port );
		final WSSubscriber refused = subscriber( anonymous );
		// Without a login there is no cookie, the server answers 401, and subscribe closes its
		// socket before rethrowing.
		assertEquals( http( "401" ), failure( () -> refused.subscribe() ) );
		anonymous.disconnect();
	}
}
