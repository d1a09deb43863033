/*
 * Stand-in for the licence server, which cannot be had here: see README. It listens on 127.0.0.1
 * and answers every request with 403 and a JSON code, so it always refuses.
 * Start: java -cp target/classes lizenzserver.LizenzServer [port], then run the app with
 * -Dlizenzserver=http://127.0.0.1:port
 */
package lizenzserver;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LizenzServer {

	public static HttpServer starten( final int port ) throws Exception {
		
		final HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 ) ;
		server.createContext( "/", austausch -> {
			try ( InputStream rein = austausch.getRequestBody() ) {
				rein.readAllBytes() ;
			}
			final byte[] antwort = "{\"code\":\"not_licensed\"}".getBytes( StandardCharsets.UTF_8 ) ;
			austausch.getResponseHeaders().set( "Content-Type", "application/json" ) ;
			austausch.sendResponseHeaders( 403, antwort.length ) ;
			try ( OutputStream raus = austausch.getResponseBody() ) {
				raus.write( antwort ) ;
			}
		} ) ;
		server.start() ;
		return server ;
	}

	public static void main( final String[] args ) throws Exception {
		
		final HttpServer server = starten( args.length > 0 ? Integer.parseInt( args[0] ) : 8080 ) ;
		System.out.println( "http://127.0.0.1:" + server.getAddress().getPort() ) ;
	}
}
