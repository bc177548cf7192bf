/*
 * Acts as the trust manager for the TLS context built over the loaded key store. Server checks
 * (checkServerTrusted and isServerTrusted) try isChainTrusted first and then isTrustedByDefault,
 * while client checks use isChainTrusted alone. getAcceptedIssuers reports every certificate in
 * the key store. The shown methods read only the KeyStore; the path and password are stored but
 * not used. With the no-argument constructor keyStore stays null, so the chain check catches the
 * failure and returns false, and getAcceptedIssuers returns null.
 */
package com.novell.WebServiceSDK;

import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A chain is trusted if one of its certificates is an entry in the given key store and the
 * certificates below it validate up to it. Server chains not trusted there fall back to the
 * platform's default trust store.
 */
class WSTrustManager implements javax.net.ssl.X509TrustManager
{
	private KeyStore  keyStore;
	private char[]    keyStorePassword;
	private String    keyStorePath;
	
	public WSTrustManager()
	{
	}
	
	public WSTrustManager(KeyStore keyStore,
							String keyStorePath,
							char[] keyStorePassword)
	{
		this.keyStore = keyStore;
		this.keyStorePath = keyStorePath;
		this.keyStorePassword = keyStorePassword;
	}

	public boolean isClientTrusted(java.security.cert.X509Certificate[] cert) 
	{
		
		WSDebug.trace(3, "TrustManager isClientTrusted");
		return isChainTrusted(cert);
	}

   public boolean isServerTrusted(java.security.cert.X509Certificate[] cert) 
   {
   		if (isChainTrusted(cert))
   			return true;
   		if (cert == null || cert.length == 0)
   			return false;
   		// No auth type is passed here, so the leaf key's algorithm name, such as "RSA", is used in
   		// its place. A null or empty chain returns false before cert[0] is read.
   		return isTrustedByDefault(cert, cert[0].getPublicKey().getAlgorithm());
   }

	private boolean isTrustedByDefault(java.security.cert.X509Certificate[] chain, String auth)
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initialising with a null KeyStore loads the platform's default trust store. The
			// first X509TrustManager decides: if it throws, the exception is logged and false is
			// returned.
			tmf.init((KeyStore) null);
			TrustManager[] managers = tmf.getTrustManagers();
			for (int i = 0; i < managers.length; i++)
			{
				if (managers[i] instanceof X509TrustManager)
				{
					((X509TrustManager) managers[i]).checkServerTrusted(chain, auth);
					return true;
				}
			}
		}
		catch (Exception e)
		{
			WSDebug.trace(3, "TrustManager isTrustedByDefault(): " + e);
		}
		return false;
	}

	public java.security.cert.X509Certificate[] getAcceptedIssuers()
	{
		WSDebug.trace(3, "TrustManager getAcceptedIssuers()");
		java.security.cert.X509Certificate[]	certificates;
		int i;
		Enumeration list;

		certificates = null;
		try
		{
			// An empty store gives null rather than an empty array. The array is filled in alias
			// order. An entry with no certificate leaves a null element, and a non-X.509 one
			// causes a ClassCastException, which makes the method return null.
			if (keyStore.size() > 0)
			{
				certificates = new java.security.cert.X509Certificate[keyStore.size()];
				i = 0;
				list = keyStore.aliases();
				while (list.hasMoreElements())
				{
					certificates[i++] =
							(java.security.cert.X509Certificate)keyStore.getCertificate((String)list.nextElement());
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("getAcceptedIssuers Exception: " + e.toString());
			certificates = null;
		}
		return certificates;
	}

	private boolean isChainTrusted(java.security.cert.X509Certificate[] chain)
	{
		WSDebug.trace(3, "TrustManager isChainTrusted()");
		java.security.cert.X509Certificate x509cert;
		int i;
		boolean trusted;
		
		trusted = false;
		try
		{
			// Walks from the root end toward the leaf. The first match trusts the chain once the
			// certificates below it validate up to it, and a null chain or a failed validation ends
			// as false through the handler.
			for (i = chain.length - 1 ; i >= 0 ; --i)
			{
				x509cert = chain[i];
				if(keyStore.getCertificateAlias(x509cert) != null)
				{
					// The matched store certificate is the only trust anchor, and revocation
					// checking is off.
					PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(x509cert, null)));
					params.setRevocationEnabled(false);
					CertPathValidator.getInstance("PKIX").validate(
							CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain).subList(0, i)), params);
					trusted = true;
					// The first match from the root end decides the result. If that validation
					// fails, the exception ends the walk with false, and lower entries are not
					// tried.
					break;
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("isChainTrusted Exception: " + e.toString());
			trusted = false;
		}
		WSDebug.trace(3, "TrustManager isChainTrusted(): " + trusted);
		return trusted;
	}

    public void checkServerTrusted(java.security.cert.X509Certificate[] cert , String auth) throws java.security.cert.CertificateException
	{
		if (isChainTrusted(cert))
			return;
		if (!isTrustedByDefault(cert, auth))
			throw new java.security.cert.CertificateException();
	}

   public void checkClientTrusted(java.security.cert.X509Certificate[] cert , String auth) 
   	throws java.security.cert.CertificateException
	{
		// Client chains have no default-store fallback.
		if(!isChainTrusted(cert))
			throw new java.security.cert.CertificateException();
	} 
}
