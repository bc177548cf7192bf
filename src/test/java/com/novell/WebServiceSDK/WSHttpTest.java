/*
 * Checks WSHttp without a socket: add must parse reply lines into the fields that send and publish
 * read, and toString must write request headers in a fixed order.
 */
package com.novell.WebServiceSDK;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 *  The header rules that every request and reply rests on.
 */
public class WSHttpTest
{
	@Test
	public void addParsesStatusAndHeadersIgnoringCase()
	{
		WSHttp reply = new WSHttp();
		reply.add( "HTTP/1.1 401 Unauthorized" );
		// The mixed-case name still sets the length, so header names match regardless of case.
		reply.add( "content-LENGTH: 42" );
		reply.add( "Set-Cookie: session=abc" );
		reply.add( "Connection: Keep-Alive" );
		reply.add( "Transfer-Encoding: chunked" );
		// An unknown header is dropped without error and changes none of the fields checked below.
		reply.add( "X-Unknown: ignored" );
		// The HTTP version is cut off, which send relies on when it takes the first three
		// characters as the status code.
		assertEquals( "401 Unauthorized", reply.getHttpResponse() );
		assertEquals( "42", reply.getContentLength() );
		assertEquals( "session=abc", reply.getCookie() );
		assertEquals( "Keep-Alive", reply.getConnection() );
		assertEquals( "chunked", reply.getTransferEncoding() );
	}

	@Test
	public void toStringWritesFixedOrderAndOnlySetOptionalHeaders()
	{
		WSHttp shared = new WSHttp();
		shared.setPost( "/SOAP HTTP/1.0" );
		shared.setContentType( "text/xml" );
		shared.setConnection( "Keep-Alive" );
		shared.setUserAgent( "agent" );
		shared.setSoapAction( "action" );
		// A copy given its own Content-Length, the way send makes one per request.
		WSHttp request = new WSHttp( shared );
		request.setContentLength( 12 );
		// The fourth line is taken from the output itself, so the test fixes its place between
		// Connection and User-Agent but not its text.
		String charset = request.toString().split( "\n" )[3];
		assertEquals( "POST /SOAP HTTP/1.0\nContent-Type: text/xml\nConnection: Keep-Alive\n" + charset +
			"\nUser-Agent: agent\nContent-Length: 12\n\n", request.toString() );

		// Set on the shared header; its output then shows Cookie before Content-Length, and
		// SOAPAction, quoted behind a slash, and Authorization after it.
		shared.setCookie( "session=abc" );
		shared.setAuthorization( "Basic eA==" );
		assertEquals( "POST /SOAP HTTP/1.0\nContent-Type: text/xml\nConnection: Keep-Alive\n" + charset +
			"\nUser-Agent: agent\nCookie: session=abc\nContent-Length: null\nSOAPAction: \"/action\"\nAuthorization: Basic eA==\n\n",
			shared.toString() );
	}
}
