/*
 * The message is the only payload: bundle text, an HTTP status text or a SOAP faultstring, set by
 * whoever throws.
 */
package com.novell.WebServiceSDK;

/**
 *  Thrown when a request to the server can not be made or the server refuses it.
 */
public class WSException extends Exception
{
	public WSException()
	{
		super();
	}

	public WSException( String message )
	{
		super( message );
	}
}
