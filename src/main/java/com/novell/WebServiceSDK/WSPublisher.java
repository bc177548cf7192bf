package com.novell.WebServiceSDK;

import org.w3c.dom.Node;

/**
 *  Publishes one event with its params to the server. Made by WebService.createPublisher.
 */
public interface WSPublisher
{
	/**
	* Set the event to publish.
	*/
	public void setEvent( String event );

	/**
	* Set the params as XML text.
	*/
	public void setParams( String params );

	/**
	* Set the params as a node.
	*/
	public void setParams( Node params );

	/**
	* Sends the event and waits for the reply.
	* @return the reply.
	* @throws WSException when the server can not be reached, does not answer in time,
	* answers with an HTTP error or a SOAP Fault.
	*/
	public WSMessage publish() throws WSException;
}
