package com.novell.WebServiceSDK;

/**
 *  Receives the messages published to one event. Made by WebService.createSubscriber.
 */
public interface WSSubscriber
{
	/**
	* Set the event to subscribe to.
	*/
	public void setEvent( String event );

	/**
	* Starts the subscription on a connection of its own.
	* @throws WSException when the server can not be reached or refuses it.
	*/
	public void subscribe() throws WSException;

	/**
	* Waits for the next message.
	* @return the message, or null once the subscription has ended.
	*/
	public WSMessage getMessage() throws WSException;

	/**
	* Ends the subscription by closing its connection.
	*/
	public void unsubscribe();
}
