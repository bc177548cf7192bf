/*
 * Wraps one element taken from a reply Body; only this package can make one, and both methods read
 * it without changing it.
 */
package com.novell.WebServiceSDK;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  One message from the server: the element that a reply envelope's Body holds.
 */
public class WSMessage
{
	private Element m_message;

	WSMessage( Element message )
	{
		m_message = message;
	}

	/**
	* get the params element, the first element inside the message.
	* @return params, or null when the message has none.
	*/
	public Node getParams()
	{
		// Takes the first child element whatever its name, skipping text; for a message element
		// holding a params element it gives that params element.
		return WSSoap.firstElement( m_message );
	}

	/**
	* @return the message as XML text.
	*/
	public String toString()
	{
		return WSSoap.toText( m_message );
	}
}
