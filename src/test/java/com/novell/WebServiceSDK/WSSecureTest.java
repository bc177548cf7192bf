/*
 * Runs the TLS path end to end. startServer makes a fresh RSA key pair with keytool, exports its
 * certificate and starts a TLS SoapServer with it. The trusted test imports that certificate into
 * keystore.key, checks connect, login and publish, then checks that a host name mismatch and a
 * chain not signed by the trusted certificate are refused. keystore.key is deleted in startServer
 * and again after the trusted test, so the untrusted test finds no trust in whichever order JUnit
 * runs the two.
 */
package com.novell.WebServiceSDK;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.SoapServer;

/**
 *  connect over TLS to the server stand-in, with trust from keystore.key in the working directory.
 */
public class WSSecureTest
{
	static String port;

	/**
	 * Runs the keytool of the running Java, shows its output in the test console and fails the
	 * test on a non-zero exit code.
	 */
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
		// Files from an earlier run go first, since keytool -genkeypair refuses an alias the key
		// store already holds.
		new File( "server.p12" ).delete();
		new File( "keystore.key" ).delete();
		new File( "other.p12" ).delete();
		keytool( "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost",
			"-keystore", "server.p12", "-storepass", "changeit" );
		keytool( "-exportcert", "-alias", "server", "-keystore", "server.p12", "-storepass", "changeit", "-file", "server.cer" );
		// Port 0 lets the server take a free port, read back by getPort; the key store makes it
		// serve TLS.
		SoapServer server = new SoapServer( 0, WebServiceTest.USER, WebServiceTest.PASSWORD, "server.p12", "changeit" );
		new Thread( server ).start();
		port = "" + server.getPort();
	}

	@Test
	public void trustedServerServesLoginAndPublish() throws Exception
	{
		// Only this test creates keystore.key, which the finally deletes again.
		keytool( "-importcert", "-noprompt", "-alias", "server", "-file", "server.cer",
			"-keystore", "keystore.key", "-storepass", "KEYSTORE_PASSWORD" );
		try
		{
			WebService service = new WebService();
			// The info echoes the server's port, which shows the handshake and the first request
			// went through.
			assertTrue( service.connect( "localhost", port, true ).toString().contains( "<port>" + port + "</port>" ) );
			service.login( new WebServiceLogin( "password", WebServiceTest.USER, WebServiceTest.PASSWORD ) );
			assertEquals( "<params><n>1</n></params>",
				WSSoap.toText( service.createPublisher( "test.tls", "<params><n>1</n></params>" ).publish().getParams() ) );
			service.disconnect();

			// The certificate names localhost, so a connection by address fails, and a handshake
			// that succeeded before does not pass a later one.
			assertEquals( WebService.m_ResBundle.getString( "handshakeFailure" ),
				WebServiceTest.failure( () -> new WebService().connect( "127.0.0.1", port, true ) ) );
			// One provider object makes both calls, so the second refusal does not come from a
			// fresh setup.
			final WSSSLSocketProvider provider = new WSSSLSocketProvider();
			provider.getSocket( "localhost", Integer.parseInt( port ) ).close();
			assertEquals( WebService.m_ResBundle.getString( "handshakeFailure" ),
				WebServiceTest.failure( () -> provider.getSocket( "127.0.0.1", Integer.parseInt( port ) ) ) );

			// A trusted certificate does not vouch for another one that it did not sign.
			keytool( "-genkeypair", "-keyalg", "RSA", "-alias", "other", "-dname", "CN=localhost",
				"-keystore", "other.p12", "-storepass", "changeit" );
			keytool( "-exportcert", "-alias", "other", "-keystore", "other.p12", "-storepass", "changeit", "-file", "other.cer" );
			// Leaf first: other.cer names localhost too but is self-signed, so the trusted
			// server.cer next to it does not vouch for it.
			X509Certificate[] chain = { certificate( "other.cer" ), certificate( "server.cer" ) };
			KeyStore store = KeyStore.getInstance( KeyStore.getDefaultType() );
			// load(null, null) makes an empty store in memory, which then holds only the server
			// certificate.
			store.load( null, null );
			store.setCertificateEntry( "server", chain[1] );
			try
			{
				// Must throw CertificateException; returning normally reaches fail.
				new WSTrustManager( store, "keystore.key", null ).checkServerTrusted( chain, "RSA" );
				fail( "chain trusted" );
			}
			catch ( CertificateException e )
			{
			}
		}
		finally
		{
			// Leaves no trust behind for untrustedServerFailsTheHandshake.
			new File( "keystore.key" ).delete();
		}
	}

	/**
	 * Reads one certificate as keytool -exportcert wrote it; try-with-resources closes the stream.
	 */
	static X509Certificate certificate( String file ) throws Exception
	{
		try ( FileInputStream in = new FileInputStream( file ) )
		{
			return (X509Certificate)CertificateFactory.getInstance( "X.509" ).generateCertificate( in );
		}
	}

	@Test
	public void untrustedServerFailsTheHandshake() throws Exception
	{
		// With no keystore.key the server's freshly made certificate is not trusted, so connect
		// reports handshakeFailure.
		assertEquals( WebService.m_ResBundle.getString( "handshakeFailure" ),
			WebServiceTest.failure( () -> new WebService().connect( "localhost", port, true ) ) );
	}
}
