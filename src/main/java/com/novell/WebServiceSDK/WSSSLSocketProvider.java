/*
 * Registers a JSSE security provider, loads a key store from a file in the working directory, and
 * builds a TLS socket factory whose trust checks go through WSTrustManager over that key store.
 * getSocket opens a socket through that factory, turns on host name checking, then starts run() on
 * a daemon thread to do the handshake while the caller waits on this object for up to 60 seconds.
 * run records success in m_handshakeComplete and notifies the waiter. m_sslSocket and
 * m_handshakeComplete hold only the latest socket's state, and getSocket reads the flag after its
 * wait.
 */
package com.novell.WebServiceSDK;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

class WSSSLSocketProvider extends WSSocketProvider implements Runnable
{
	FileInputStream	keyStoreIStream = null;
	String			providerName;
	SSLContext		m_SSLContext;
	SocketFactory	m_SocketFactory;
	SSLSocket		m_sslSocket;
	boolean			m_handshakeComplete = false;
	
	public WSSSLSocketProvider() throws WSException
	{
		String keyStoreFName = "keystore.key";
		char[] keyStorePwd = "KEYSTORE_PASSWORD".toCharArray();
		
		try
		{
			// The first provider class is tried by reflection. Only a ClassNotFoundException moves
			// on to the second class, and any other failure ends in WSException. providerName must
			// name whichever provider was registered, because the TLS context is requested from it
			// by name.
			Security.addProvider((Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
			providerName = "SunJSSE";
		}
		catch ( ClassNotFoundException e )
		{
			try
			{
				Security.addProvider((Provider)Class.forName("com.ibm.jsse.IBMJSSEProvider").newInstance());
				providerName = "IBMJSSE";
			}
			catch(Exception f)
			{
				throw new WSException(WebService.m_ResBundle.getString("unableToInitializeJSSE"));
			}
		}
		catch ( Exception e )
		{
			throw new WSException(WebService.m_ResBundle.getString("unableToInitializeJSSE"));
		}
		try
		{
			keyStoreIStream = new FileInputStream(keyStoreFName);
		}
		catch ( FileNotFoundException e )
		{
			// A missing file is not an error. The stream stays null, and KeyStore.load with a null
			// stream gives an empty key store.
			keyStoreIStream = null;
		}
		try
		{
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(keyStoreIStream, keyStorePwd);
			if (keyStoreIStream != null)
			{
				keyStoreIStream.close();
				keyStoreIStream = null;
			}

			// We have a keystore, create the trustmanager
			TrustManager[]	trustManager = { new WSTrustManager(keyStore, keyStoreFName, keyStorePwd)};

			m_SSLContext = SSLContext.getInstance("TLS", providerName);
			// Null key managers mean no client certificate is offered. A null SecureRandom lets
			// the context use its default.
			m_SSLContext.init(null, trustManager, null);
			m_SocketFactory = m_SSLContext.getSocketFactory();
		}
		catch (NoSuchProviderException e)
		{
			throw new WSException(WebService.m_ResBundle.getString("unableToInitializeJSSE"));
		}
		catch (KeyManagementException e)
		{
			throw new WSException(WebService.m_ResBundle.getString("unableToInitializeJSSE"));
		}
		catch (CertificateException e)
		{
			throw new WSException(WebService.m_ResBundle.getString("unableToInitializeJSSE"));
		}
		catch (KeyStoreException e)
		{
			throw new WSException(WebService.m_ResBundle.getString("unableToInitializeJSSE"));
		}
		catch (IOException e)
		{
			throw new WSException(WebService.m_ResBundle.getString("unableToInitializeJSSE"));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new WSException(WebService.m_ResBundle.getString("unableToInitializeJSSE"));
		}
	}

	public Socket getSocket(String host, int port) throws WSException
	{
		Socket	s;

		s = null;
		try
		{
			s = m_SocketFactory.createSocket(host, port);
		}
		catch (IOException e)
		{
			throw new WSException(WebService.m_ResBundle.getString("unableToConnect"));
		}

		// Simulate a blocking handshake
		m_sslSocket = (SSLSocket)s;
		// The server's certificate must name the host connected to.
		SSLParameters params = m_sslSocket.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		m_sslSocket.setSSLParameters(params);
		// The flag is reset before each handshake, so an earlier success is not reported for this
		// socket.
		m_handshakeComplete = false;
		Thread th = new Thread(this);
		th.setDaemon(true);
		th.start();
		try
		{
			synchronized(this)
			{
				// The wait returns early when run() calls notify, or else after 60000 ms. Either
				// way the outcome is judged only by m_handshakeComplete below.
				wait(60000);	// 60 second timeout
				WSDebug.trace(2, "SSL Handshake timeout occured");
			}
		}
		catch (InterruptedException e)
		{
		}
		// A failed handshake, a timed-out wait and an interrupted wait all end here as
		// handshakeFailure.
		if (!m_handshakeComplete)
			throw new WSException(WebService.m_ResBundle.getString("handshakeFailure"));

		return s;
	}

	public void run()
	{
		try
		{
			// On an IOException the flag stays false, and the waiter is still woken below.
			m_sslSocket.startHandshake();
			WSDebug.trace(2, "SSL Handshake complete");
			m_handshakeComplete = true;
		}
		catch (IOException e)
		{
			WSDebug.trace(2, "SSL IOException: " + e);
		}
		synchronized(this)
		{
			notify();
		}
	}
}
