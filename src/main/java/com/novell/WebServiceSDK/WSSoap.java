/*
 * Turns an event and its params into a request's XML text and turns reply bytes into a WSMessage,
 * throwing WSException for unreadable replies and SOAP Faults. Requests are built by string
 * concatenation; replies are parsed with a namespace-aware DOM parser. firstElement and toText are
 * helpers also used by WSMessage and the publishers.
 */
package com.novell.WebServiceSDK;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 *  Builds request envelopes and reads reply envelopes. One object is shared by all publishers
 *  and subscribers of a WebService, so it keeps no request state.
 */
class WSSoap
{
	/**
	 * Both written into requests and matched against replies, so a reply in another envelope
	 * namespace has no Body found and ends as badReply.
	 */
	static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	* Builds a request envelope. The Body holds one element named by the type, "publish" or
	* "subscribe", with the event as its attribute and the params inside it.
	*/
	public String getEnvelope( String type, String event, String params )
	{
		// Event and params go in unchanged, so params must already be well-formed XML; null params
		// gives an empty element such as <subscribe event="x"></subscribe>.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_ENV + "\"><SOAP-ENV:Body>" +
			"<" + type + " event=\"" + event + "\">" + ( params == null ? "" : params ) + "</" + type + ">" +
			"</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	/**
	* Reads a reply envelope.
	* @return the message in its Body.
	* @throws WSException with the fault's text when the Body holds a SOAP Fault.
	*/
	public WSMessage getMessage( byte[] reply ) throws WSException
	{
		Element message;

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Needed because without namespace awareness getElementsByTagNameNS and getLocalName
			// find nothing or give null.
			factory.setNamespaceAware( true );
			Document doc = factory.newDocumentBuilder().parse( new ByteArrayInputStream( reply ) );
			// With no Body, item(0) is null and firstElement returns null, leading to the same
			// badReply as an empty Body.
			message = firstElement( doc.getElementsByTagNameNS( SOAP_ENV, "Body" ).item( 0 ) );
		}
		catch ( ParserConfigurationException | SAXException | IOException e )
		{
			// Unparsable bytes end in the same badReply as a missing Body.
			message = null;
		}
		if ( message == null )
			throw new WSException( WebService.m_ResBundle.getString( "badReply" ) );

		// Matched by namespace and local name, so any prefix bound to the envelope namespace is
		// recognized.
		if ( SOAP_ENV.equals( message.getNamespaceURI() ) && "Fault".equals( message.getLocalName() ) )
			throw new WSException( message.getElementsByTagName( "faultstring" ).item( 0 ).getTextContent() );

		return new WSMessage( message );
	}

	/**
	* @return the first element child of the node, or null.
	*/
	static Element firstElement( Node node )
	{
		if ( node == null )
			return null;
		for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
		{
			if ( child.getNodeType() == Node.ELEMENT_NODE )
				return (Element)child;
		}
		return null;
	}

	/**
	* @return the node as XML text, without an XML declaration.
	*/
	static String toText( Node node )
	{
		LSSerializer serializer = ((DOMImplementationLS)node.getOwnerDocument().getImplementation()).createLSSerializer();
		// Without the declaration the text can sit inside an envelope via setParams(Node) and be
		// compared as plain XML.
		serializer.getDomConfig().setParameter( "xml-declaration", Boolean.FALSE );
		return serializer.writeToString( node );
	}
}
