package com.novell.WebServiceSDK;

/**
 *  This class will set up the header of the messages.
 */
class WSHttp
{

	/**
	* Sets the Accept-Charset from the platform file encoding.
	*/
	public WSHttp()
	{
		// Accept-Charset is taken from the JVM's file.encoding and trimmed to the base charset
		// name. The two suffix checks run in this order, so "X-open-LINUX" ends as "X".
		m_acceptCharset = System.getProperty( "file.encoding" );
		
		// Remove the -LINUX from the end of the character
		// set for a Linux client
		if (m_acceptCharset.endsWith("-LINUX"))
		{
			// 6 is the length of "-LINUX".
			m_acceptCharset = m_acceptCharset.substring(0,m_acceptCharset.length()-6);
		}
    
       // Remove the -open from the end of the character
       // set for a NetWare client
       if (m_acceptCharset.endsWith("-open"))
              {
            // 5 is the length of "-open".
            m_acceptCharset = m_acceptCharset.substring(0,m_acceptCharset.length()-5);
       }
	}

	
	/**
	* Copies a HTTP Header to this object.
	*/
	public WSHttp( WSHttp httpHeader )
	{
		// The HTTP response, SOAP action and transfer encoding are not copied and start as null.
		m_post = httpHeader.getPost();
		m_contentType = httpHeader.getContentType();
		m_connection = httpHeader.getConnection();
		m_acceptLanguage = httpHeader.getAcceptLanguage();
		m_userAgent = httpHeader.getUserAgent();
		m_cookie = httpHeader.getCookie();
		m_contentLength = httpHeader.getContentLength();
		m_authorization = httpHeader.getAuthorization();

		// The charset is rederived from the platform, not copied. This must stay in step with the
		// derivation in the default constructor.
		m_acceptCharset = System.getProperty( "file.encoding" );
		if (m_acceptCharset.endsWith("-LINUX"))
		{
			m_acceptCharset = m_acceptCharset.substring(0,m_acceptCharset.length()-6);
		}
		
		if (m_acceptCharset.endsWith("-open"))
		{
			m_acceptCharset = m_acceptCharset.substring(0,m_acceptCharset.length()-5);
		}
		
	}

	private String m_httpResponse = null;
	private String m_post = null;
	private String m_contentType = null;
	private String m_connection = null;
	private String m_acceptLanguage = null;
	private String m_userAgent = null;
	private String m_cookie = null;
	private String m_contentLength = null;
	private String m_soapAction = null;
	private String m_authorization = null;
	private String m_transferEncoding = null;
	private String m_acceptCharset = null;

	/**
	* Set the Post URI parmeter.
	*/
	public void setPost( String value )
	{
		m_post = value;
	}

	/**
	* Set the HTTP Response parmeter.
	*/
	public void setHttpResponse(String value)
	{
		m_httpResponse = value;
	}

	/**
	* Set the Content-Type value.
	*/
	public void setContentType( String value )
	{
		m_contentType = value;
	}

	/**
	* Set the Connection.
	*/
	public void setConnection( String value )
	{
		m_connection = value;
	}

	/**
	* Set the Accept-Language.
	*/
	public void setAcceptLanguage( String value )
	{
		m_acceptLanguage = value;
	}

	/**
	* Set the User-Agent.
	*/
	public void setUserAgent( String value )
	{
		m_userAgent = value;
	}

	/**
	* Set the Cookie.
	*/
	public synchronized void setCookie( String value )
	{
		// Only the cookie accessors are synchronized, so only cookie reads and writes are
		// serialized on this object.
		m_cookie = value;
	}

	/**
	* Set the Content-Length.
	*/
	public void setContentLength( String value )
	{
		m_contentLength = value;
	}

	/**
	* Set the Content-Length.
	*/
	public void setContentLength( int value )
	{
		// Stores the decimal text, e.g. 512 becomes "512".
		m_contentLength = "" + value;
	}

	/**
	* Set the SOAP Action.
	*/
	public void setSoapAction( String value )
	{
		m_soapAction = value;
	}

	/**
	* Set the Authorization
	*/
	public void setAuthorization( String value )
	{
		m_authorization = value;
	}

	/**
	*Sets the Transfer Encoding
	*/
	public void setTransferEncoding( String value)
	{
		m_transferEncoding = value;
	}

	/**
	* get the HTTP Response.
	* @return HTTP Response.
	*/
	public String getHttpResponse()
	{
		return m_httpResponse;
	}

	/**
	* get the Transfer Encoding.
	* @return Transfer Encoding.
	*/
	public String getTransferEncoding()
	{
		return m_transferEncoding;
	}

	/**
	* get the Authorization.
	* @return authorization String.
	*/
	public String getAuthorization()
	{
		return m_authorization;
	}

	/**
	* get the Post URI.
	* @return Post URI.
	*/
	public String getPost()
	{
		return m_post;
	}

	/**
	* get the Content-Type.
	* @return Content-Type
	*/
	public String getContentType()
	{
		return m_contentType;
	}

	/**
	* get the Connection.
	* @return Connection
	*/
	public String getConnection()
	{
		return m_connection;
	}

	/**
	* get the Accept-Language.
	* @return Accept-Language
	*/
	public String getAcceptLanguage()
	{
		return m_acceptLanguage;
	}

	/**
	* get the User-Agent.
	* @return User-Agent
	*/
	public String getUserAgent()
	{
		return m_userAgent;
	}

	/**
	* get the Cookie.
	* @return Cookie
	*/
	public synchronized String getCookie()
	{
		return m_cookie;
	}

	/**
	* get the Content-Length.
	* @return Content-Length
	*/
	public String getContentLength()
	{
		return m_contentLength;
	}

	/**
	* Parses header and sets the appropriate setting
	*/
	public void add( String value )
	{
		// Matching ignores case and uses prefixes; the first match wins. Each substring offset
		// equals its prefix length, so a prefix and its offset must change together, e.g.
		// "Content-Length: 42" gives "42".
		if (value.toLowerCase().startsWith("http/1.0"))
		{
			// For a status line "HTTP/1.1 200 OK" this keeps "200 OK".
			setHttpResponse(value.substring(8).trim());
		}else if (value.toLowerCase().startsWith("http/1.1"))
		{
			setHttpResponse(value.substring(8).trim());
		}else if (value.toLowerCase().startsWith("post"))
		{
			// This prefix has no colon, so any line starting with these four letters lands here,
			// e.g. "POST /SOAP HTTP/1.0" gives "/SOAP HTTP/1.0".
			setPost( value.substring(4).trim() );
		}else if (value.toLowerCase().startsWith("content-type:"))
		{
			setContentType( value.substring(13).trim());
		}else if (value.toLowerCase().startsWith("connection:"))
		{
			setConnection( value.substring(11).trim() );
		}else if (value.toLowerCase().startsWith("accept-language:"))
		{
			setAcceptLanguage( value.substring(16).trim() );
		}else if (value.toLowerCase().startsWith("user-agent:"))
		{
			setUserAgent( value.substring(11).trim() );
		}else if (value.toLowerCase().startsWith("cookie:"))
		{
			// All three cookie forms overwrite the single stored cookie, so the last one parsed
			// wins.
			setCookie( value.substring(7).trim()  );
		}else if (value.toLowerCase().startsWith("setcookie2:"))
		{
			setCookie( value.substring(11).trim()  );
		}else if (value.toLowerCase().startsWith("set-cookie:"))
		{
			setCookie( value.substring(11).trim()  );
		}else if (value.toLowerCase().startsWith("content-length:"))
		{
			setContentLength( value.substring(15).trim() );
		}else if (value.toLowerCase().startsWith("soapaction:"))
		{
			setSoapAction( value.substring(11).trim() );
		}else if (value.toLowerCase().startsWith("transfer-encoding:"))
		{
			setTransferEncoding( value.substring(18).trim() );
		}else
		{
			// Unmatched lines are only traced; nothing is stored.
			WSDebug.trace( 6, "HttpHeader: can not add " + value );
		}
	}

	public String toString()
	{
		// Header order is fixed. POST, Content-Type, Connection, Accept-Charset, User-Agent and
		// Content-Length are always written, and a null value prints as "null". The other headers
		// appear only when set. Transfer encoding and the response status are never written.
		StringBuffer buf = new StringBuffer();

		buf.append( "POST " + m_post + "\n" );
		buf.append( "Content-Type: " + m_contentType + "\n" );
		buf.append( "Connection: " + m_connection + "\n" );

		if ( m_acceptLanguage != null )
			buf.append( "Accept-Language: " + m_acceptLanguage + "\n" );

		//This needs to be set so we can pass accent marks etc.
		buf.append( "Accept-Charset: " + m_acceptCharset + "\n" );

		buf.append( "User-Agent: " + m_userAgent + "\n" );

		if ( m_cookie != null )
			buf.append( "Cookie: " + m_cookie + "\n" );

		buf.append( "Content-Length: " + m_contentLength + "\n" );

		// The action is quoted with a leading slash, e.g. "x" is sent as "/x" in quotes.
		if ( m_soapAction != null )
			buf.append( "SOAPAction: \"/" + m_soapAction + "\"\n" );

		if ( m_authorization != null )
			buf.append( "Authorization: " + m_authorization + "\n" );

		// A blank line ends the header block; the body follows it.
		buf.append( "\n" );

		return buf.toString();
	}


}  //End of WSHttp.java file
