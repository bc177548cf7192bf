package com.novell.WebServiceSDK;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.Node;

/**
 *  The WebService class contains methods for connecting to a server.  You must call connect
 *  before subscribing or publishing.  After you are finished you should call disconnect, otherwise
 *  these socet connections will be left open on the server. This object will always continue to exist
 *  after the disconnect so that the connect method may be called again.
 */
public class
WebService
{
	/**
	 * These bundles are static, so setLanguage replaces them for every instance in the process.
	 */
	public static ResourceBundle m_ResBundle=ResourceBundle.getBundle("com.novell.WebServiceSDK.msg.WebServiceSDK");
	public static ResourceBundle m_HTTPBundle=ResourceBundle.getBundle("com.novell.WebServiceSDK.msg.HTTPMessages");
	private WSConnectionManager m_ConnMgr;
	private WSSoap m_SoapObject;
	private WSHttp m_HttpObject;
	private String m_LoginType;
	private String m_CredentialOne;
	private String m_CredentialTwo;
	/**
	 * -1 means unset, and publishers then keep their own default timeout.
	 */
	private long m_publisherTimeout = -1L;
	private Locale m_Locale;
	
   /**
   * Construct a WebService object.
   */
   public WebService()
   {
      WSDebug.trace(4,"WS WebService()");
      m_ConnMgr = null;   
      m_SoapObject = new WSSoap();
      m_HttpObject = new WSHttp();
      
      // toString prefixes only "POST ", so this value carries both the request target and the
      // protocol version.
      m_HttpObject.setPost("/SOAP HTTP/1.0");
      m_HttpObject.setContentType("text/xml");
      m_HttpObject.setConnection("Keep-Alive");
      m_HttpObject.setUserAgent("eMBoxSDK");
      // setLanguage writes into m_HttpObject, so it must run after that object is created.
      setLanguage(null);
      
      // Save the default locale
      m_Locale = Locale.getDefault();


   }
   
   
   /**
   * setLanguage
   *   set the language.
   *   The default locale and English are always appended with lower quality;
   *   a comma seperated list will be sent in the HTTP header.
   *   For example: en; q=0.5, da; q=1, de; q=0.1
   */
   public void setLanguage(WSLanguage language[])
   {
   	  Locale locale = null;
   	  StringBuffer buf = new StringBuffer();
   	  int added = 0;

      WSDebug.trace(4,"WS setLanguage()");

      if ( language != null)
      {
      		//Set the resource bundle for the language
      		m_ResBundle = ResourceBundle.getBundle("com.novell.WebServiceSDK.msg.WebServiceSDK", new Locale(language[0].getLanguage(),language[0].getCountry()));
      		// The first entry picks the message bundles, so when an array is given, language[0]
      		// must not be null.
      		m_HTTPBundle = ResourceBundle.getBundle("com.novell.WebServiceSDK.msg.HTTPMessages", new Locale(language[0].getLanguage(),language[0].getCountry()));
      		
      		for (int i=0; i < language.length; i++)
      		{
      			if (language[i] != null)
      			{
      				added = 1;
	      			if (i != 0)
	      				buf.append(", ");
	      				
      				buf.append(language[i].getLanguage() );
      				if (language[i].getCountry() != null)
      				{
      					buf.append("-"+ language[i].getCountry() );
      				}
      				
      				buf.append(";q=" + language[i].getQuality() );
      			}
      		}
      }
      
      //Add default language to accept parameter
      locale =  Locale.getDefault();
      
      if ( added == 1)
      	buf.append(", ");

      // With a default locale of en_US and no array, the result is "en-US;q=0.2, en;q=0.1".
      buf.append(locale.getLanguage() + "-" + locale.getCountry() + ";"+"q=0.2");
      
      buf.append(", en;q=0.1");
      m_HttpObject.setAcceptLanguage( buf.toString() );
   }
 

   /**
   * connect
   *   called once for each connection to be made.  This can never
   *   be called twice for a single connection as the data for this
   *   connection will be overwritten.
   *   
   *   @param host String for hostname or ip address
   *   @param port String for port to connect to
   */
    public WSMessage
    connect( String host, String port )
                throws WSException
    {
    	return connect(host, port, false);
    }


   /**
   * connect
   *   called once for each connection to be made.  This can never
   *   be called twice for a single connection as the data for this
   *   connection will be overwritten.
   *   
   *   @param host String for hostname or ip address
   *   @param port String for port to connect to
   *   @param secure boolean value, set true for SSL connections
   */
    public WSMessage
    connect( String host, String port, boolean secure )
                throws WSException
    {
		// close existing connections before setting the new one
		if (m_ConnMgr != null)
			m_ConnMgr.closeAllConnections();
		// Each connect replaces the connection manager. Publishers and subscribers made earlier
		// keep the old one, whose connections are closed above.
		m_ConnMgr = new WSConnectionManager(secure);
		// createPublisher throws unless m_ConnMgr is set, so this must come after the line above.
		WSPublisher publisher = createPublisher();

      WSDebug.trace(4,"WS connect(" + host + "," +port + "," + secure+")" );
      
	  publisher.setEvent("novell.embox.connmgr.serverinfo");

      m_ConnMgr.setConnection( host, port );
      // The reply to the server-info request is returned to the caller.
      return  publisher.publish();
    }

   /**
   * disconnect
   *   disconnects the connection and frees up sockets on server
   */
    public void
    disconnect()
    {
      WSDebug.trace(4,"WS disconnect()" );
      if ( m_ConnMgr != null )
      {
         m_ConnMgr.closeAllConnections();
         // With the manager cleared, login, logout and the create methods throw "notConnected"
         // until connect runs again.
         m_ConnMgr = null;
      }
    }

   
   /**
   * login
   *   Perform a login with the specified criteria.
   *   @param login a WebServiceLogin object populated with the credentials to login with.
   */
    public void
    login(
        WebServiceLogin login
        )
        throws WSException
    {
        if(m_ConnMgr == null)
		{
			throw new WSException(m_ResBundle.getString("notConnected"));
		} 	

		//save the login information
		m_LoginType = new String(login.getType());
		m_CredentialOne = new String(login.getCredentialOne());
		m_CredentialTwo = new String(login.getCredentialTwo());

		try {
            WSDebug.trace( 4 ,"WS login C1=" + m_CredentialOne + " Type=" +m_LoginType);

            // The "params" object built below is our own construct
            // for transferring connection manager data between the session API
            // and the connection API.
           	m_HttpObject.setAuthorization(login.getHttpAuth());
			WSPublisher publisher = createPublisher();
			publisher.setEvent("novell.embox.connmgr.login");
			//encode to UTF-8
			publisher.setParams(
			  "<params xmlns:CM=\"connmgr.dtd\">" +
			  "<CM:Type>" + m_LoginType + "</CM:Type>" +
			  "<CM:Param1>" + new String(m_CredentialOne.getBytes("UTF-8")) + "</CM:Param1>" + 
			  "</params>");

			 publisher.publish();
            return;
        } catch (UnsupportedEncodingException e2) {
			// On any failure, the credentials and Authorization are cleared so later requests do
			// not send them.
			m_CredentialOne = null;
			m_CredentialTwo = null;
			m_HttpObject.setAuthorization (null);
		    throw new WSException();
      	} catch (WSException e) {
			m_CredentialOne = null;
			m_CredentialTwo = null;
			m_HttpObject.setAuthorization (null);
			throw e;
		}

    } // end login

   
   /**
   * logout
   *   Perform a logout with the specified criteria.
   *   @param login a WebServiceLogin object populated with the credentials to logout with.
   */
    public void
    logout(WebServiceLogin login )
        throws WSException
    {
        if(m_ConnMgr == null)
		{
			throw new WSException(m_ResBundle.getString("notConnected"));
		}

		WSDebug.trace(4, "WS logout Type=" + login.getType());

		WSPublisher publisher = createPublisher();
		
		publisher.setEvent("novell.embox.connmgr.logout");
		publisher.setParams("<params xmlns:CM=\"connmgr.dtd\">" +
		  "<CM:Type>" + login.getType() + "</CM:Type>" + "</params>");

		publisher.publish();
		
		// These clean-up steps run only if the logout publish succeeded. If it throws, the
		// credentials, cookie and connections stay as they were.
		m_CredentialOne = null;
		m_CredentialTwo = null;
		m_HttpObject.setAuthorization (null);
		
		m_HttpObject.setCookie(null);
		m_ConnMgr.closeAllConnections();
   }


   /**
   * createSubscriber
   *   creates a subscriber object to be used to subscribe to
   *   the webserver SOAP interface.
   *
   */
    public WSSubscriber
    createSubscriber()
    throws WSException
    {
    	// The subscriber shares this object's HTTP and SOAP objects, so later changes such as
    	// cookie or language reach it too.
    	InternalWSSubscriber subscriber = new InternalWSSubscriber();

        if(m_ConnMgr == null)
		{
			throw new WSException(m_ResBundle.getString("notConnected"));
		}

        WSDebug.trace(4,"WS createSubscriber()");

        subscriber.setConnectionManager( m_ConnMgr );
        subscriber.setHttpObject(m_HttpObject);
        subscriber.setSoapObject(m_SoapObject);
        subscriber.setWebService( this );
        
        return ( subscriber );
    }


   /**
   * setPublisherTimeout
   *   Set the timeout value passed to publishers created afterwards.
   *
   *   @param timeout a long value of the timeout for the publisher.
   */
    public void
      setPublisherTimeout( long timeout )
    {
        m_publisherTimeout = timeout;
    } // end setPublisherTimeout

   /**
   * createPublisher
   *   creates a publisher object
   *
   */
    public WSPublisher
      createPublisher()
    throws WSException
    {
    	InternalWSPublisher publisher = new InternalWSPublisher();
    
        if(m_ConnMgr == null)
		{
			throw new WSException(m_ResBundle.getString("notConnected"));
		}
        WSDebug.trace(4,"WS createPublisher()");

        publisher.setConnectionManager( m_ConnMgr );
        publisher.setHttpObject(m_HttpObject);
        publisher.setSoapObject(m_SoapObject);

      // The timeout is applied only when setPublisherTimeout has been called.
      if (m_publisherTimeout != -1L)
          publisher.setTimeout(m_publisherTimeout);

      return ( publisher );
    }

   /**
   * createPublisher
   *   creates and initializes a publisher object
   *
   *   @param event a String with the event to register for.
   *   @param params a String with the parameters for the event.
   *
   */
    public WSPublisher
    createPublisher( String event, String params )
    throws WSException
    {
        WSPublisher publisher = createPublisher();
       
        publisher.setEvent(event);
        
        // Null params leave the publisher's params untouched.
        if(params != null)  //otherwise leave blank
           publisher.setParams(params);
        
        return ( publisher );
    }

    
   /**
   * createPublisher
   *   creates and initializes a publisher object
   *
   *   @param event a String with the event to register for.
   *   @param params a org.w3c.dom.Node with the parameters for the event.
   */
    public WSPublisher
    createPublisher( String event, Node params )
    throws WSException
    {
        WSPublisher publisher = createPublisher();
       
        publisher.setEvent(event);
        publisher.setParams(params);
        
        return ( publisher );
    }
}
