package com.novell.WebServiceSDK;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.SoapServer;

/**
 *  connect over TLS to the server stand-in, with trust from keystore.key in the working directory.
 */
public class WSSecureTest
{
	static String port;

	static void keytool( String... args ) throws Exception
	{
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty( "java.home" ) + "/bin/keytool";
		System.arraycopy( args, 0, command, 1, args.length );
		assertEquals( 0, new ProcessBuilder( command ).inheritIO().start().waitFor() );
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		new File( "server.p12" ).delete();
		new File( "keystore.key" ).delete();
		keytool( "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost",
			"-keystore", "server.p12", "-storepass", "changeit" );
		keytool( "-exportcert", "-alias", "server", "-keystore", "server.p12", "-storepass", "changeit", "-file", "server.cer" );
		SoapServer server = new SoapServer( 0, WebServiceTest.USER, WebServiceTest.PASSWORD, "server.p12", "changeit" );
		new Thread( server ).start();
		port = "" + server.getPort();
	}

	@Test
	public void trustedServerServesLoginAndPublish() throws Exception
	{
		keytool( "-importcert", "-noprompt", "-alias", "server", "-file", "server.cer",
			"-keystore", "keystore.key", "-storepass", "KEYSTORE_PASSWORD" );
		try
		{
			WebService service = new WebService();
			assertTrue( service.connect( "localhost", port, true ).toString().contains( "<port>" + port + "</port>" ) );
			service.login( new WebServiceLogin( "password", WebServiceTest.USER, WebServiceTest.PASSWORD ) );
			assertEquals( "<params><n>1</n></params>",
				WSSoap.toText( service.createPublisher( "test.tls", "<params><n>1</n></params>" ).publish().getParams() ) );
			service.disconnect();
		}
		finally
		{
			new File( "keystore.key" ).delete();
		}
	}

	@Test
	public void untrustedServerFailsTheHandshake() throws Exception
	{
		assertEquals( WebService.m_ResBundle.getString( "handshakeFailure" ),
			WebServiceTest.failure( () -> new WebService().connect( "localhost", port, true ) ) );
	}
}
