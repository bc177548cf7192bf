/*
 * Holds a login type and two credentials fixed at construction and derives the Basic authorization
 * value from the two credentials; the type takes no part in it.
 */
package com.novell.WebServiceSDK;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 *  The credentials given to WebService.login and logout.
 */
public class WebServiceLogin
{
	private String m_type;
	private String m_credentialOne;
	private String m_credentialTwo;

	/**
	* @param type the login type sent to the server
	* @param credentialOne the user name
	* @param credentialTwo the password
	*/
	public WebServiceLogin( String type, String credentialOne, String credentialTwo )
	{
		m_type = type;
		m_credentialOne = credentialOne;
		m_credentialTwo = credentialTwo;
	}

	public String getType()
	{
		return m_type;
	}

	public String getCredentialOne()
	{
		return m_credentialOne;
	}

	public String getCredentialTwo()
	{
		return m_credentialTwo;
	}

	/**
	* get the HTTP Authorization value.
	* @return HTTP Basic of credentialOne:credentialTwo in UTF-8.
	*/
	public String getHttpAuth()
	{
		String pair = m_credentialOne + ":" + m_credentialTwo;
		// For example "u" and "p" give "u:p" and so "Basic dTpw"; a null credential is written as
		// the text "null".
		return "Basic " + Base64.getEncoder().encodeToString( pair.getBytes( StandardCharsets.UTF_8 ) );
	}
}
