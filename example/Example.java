/*
 * Runs one whole client session in the order the library expects: connect and print the server
 * info, log in, publish one event and print its reply, then log out and disconnect. Any
 * WSException leaves main uncaught.
 */
import com.novell.WebServiceSDK.WSPublisher;
import com.novell.WebServiceSDK.WebService;
import com.novell.WebServiceSDK.WebServiceLogin;

/**
 *  Connects to a server, prints its info, logs in, publishes an event with params, prints the
 *  reply, logs out and disconnects.
 *  Usage: java Example HOST PORT USER PASSWORD [secure]
 */
public class Example
{
	public static void main( String[] args ) throws Exception
	{
		WebService service = new WebService();
		// The port stays a string, and TLS is used only when a fifth argument equals "secure", so
		// four arguments give a plain connection.
		System.out.println( "Server info: " + service.connect( args[0], args[1], args.length > 4 && args[4].equals( "secure" ) ) );

		// The same login object is handed to logout at the end.
		WebServiceLogin login = new WebServiceLogin( "password", args[2], args[3] );
		service.login( login );

		WSPublisher publisher = service.createPublisher( "example.greeting", "<params><text>Hello</text></params>" );
		System.out.println( "Reply: " + publisher.publish() );

		service.logout( login );
		service.disconnect();
	}
}
