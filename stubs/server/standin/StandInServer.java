/*
 * Stand-in for the data server and the app server, which can't be had here: one small HTTP
 * server on 127.0.0.1 that answers iTests.php by its parameter action, written from the app's
 * calls. Its data are the plain files of stubs/data. Alone:
 *   mvn -q test-compile exec:java -Dexec.mainClass=standin.StandInServer -Dexec.classpathScope=test
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	private final HttpServer server;
	private final File data;
	private final Set<String> tokens = Collections.synchronizedSet( new LinkedHashSet<String>() );
	private final List<String> requests = Collections.synchronizedList( new ArrayList<String>() );

	public StandInServer( File data_dir, int port ) throws IOException {
		data = data_dir;
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/iTests.php", this::handle );
		server.start();
	}

	public static void main( String[] args ) throws IOException {
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8080;
		StandInServer s = new StandInServer( new File( args.length > 1 ? args[1] : "stubs/data" ), port );
		System.out.println( "Stand-in server at " + s.url() );
	}

	/** The base URL up to iTests.php, for the "data_server_url" and "app_server_url" settings. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/iTests.php";
	}

	/** The push tokens that devices registered and did not unregister. */
	public Set<String> tokens() {
		return tokens;
	}

	/** The query of every request, in order. */
	public List<String> requests() {
		return requests;
	}

	public void stop() {
		server.stop( 0 );
	}

	private void handle( HttpExchange ex ) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		requests.add( String.valueOf( query ) );
		if ( query != null )
			for ( String pair : query.split( "&" ) ) {
				int eq = pair.indexOf( '=' );
				if ( eq > 0 )
					q.put( pair.substring( 0, eq ), URLDecoder.decode( pair.substring( eq + 1 ), "UTF-8" ) );
			}
		String action = String.valueOf( q.get( "action" ) );
		try {
			switch ( action ) {
			case "getUpdates":
				getUpdates( ex, q );
				break;
			case "getAbout":
				page( ex, "about" );
				break;
			case "getHelp":
				page( ex, "help" );
				break;
			case "getInfos":
			case "getArticle":
				page( ex, "article-" + q.get( "id_article" ) );
				break;
			case "register":
				tokens.add( q.get( "token" ) );
				reply( ex, 200, "text/plain", "OK".getBytes( "UTF-8" ) );
				break;
			case "unregister":
				tokens.remove( q.get( "token" ) );
				reply( ex, 200, "text/plain", "OK".getBytes( "UTF-8" ) );
				break;
			default:
				reply( ex, 400, "text/plain", ( "Unknown action " + action ).getBytes( "UTF-8" ) );
			}
		} catch ( JSONException e ) {
			reply( ex, 500, "text/plain", String.valueOf( e.getMessage() ).getBytes( "UTF-8" ) );
		}
	}

	private void page( HttpExchange ex, String name ) throws IOException {
		File f = new File( data, "pages/" + name + ".html" );
		if ( f.isFile() )
			reply( ex, 200, "text/html; charset=UTF-8", Files.readAllBytes( f.toPath() ) );
		else
			reply( ex, 404, "text/plain", "Not found".getBytes( "UTF-8" ) );
	}

	/** 403 for a wrong account; else the zip of the tests created after "from", or an empty body when there are none. */
	private void getUpdates( HttpExchange ex, Map<String, String> q ) throws IOException, JSONException {
		Properties accounts = new Properties();
		try ( FileInputStream in = new FileInputStream( new File( data, "accounts.properties" ) ) ) {
			accounts.load( in );
		}
		String user = q.get( "user" ), pass = q.get( "pass" ), from = q.get( "from" );
		if ( user == null || pass == null || !pass.equals( accounts.getProperty( user ) ) ) {
			reply( ex, 403, "text/plain", "Forbidden".getBytes( "UTF-8" ) );
			return;
		}
		JSONObject all = new JSONObject( new String( Files.readAllBytes( new File( data, "tests.json" ).toPath() ), "UTF-8" ) );
		Set<String> test_ids = new HashSet<String>();
		JSONArray tests = all.getJSONArray( "tests" );
		for ( int i = 0; i < tests.length(); i++ )
			if ( from == null || tests.getJSONObject( i ).getString( "creation" ).compareTo( from ) > 0 )
				test_ids.add( tests.getJSONObject( i ).getString( "id" ) );
		if ( test_ids.isEmpty() ) {
			reply( ex, 200, "application/zip", new byte[0] );
			return;
		}
		// Rows of a test carry its tests_id; criteria rows carry the evaluations_id of its evaluations.
		Set<String> item_ids = new LinkedHashSet<String>(), evaluation_ids = new HashSet<String>();
		for ( Iterator<String> t = all.keys(); t.hasNext(); ) {
			JSONArray rows = all.getJSONArray( t.next() );
			for ( int i = 0; i < rows.length(); i++ ) {
				JSONObject row = rows.getJSONObject( i );
				if ( row.has( "tests_id" ) && test_ids.contains( row.getString( "tests_id" ) ) && row.has( "id" ) )
					( row.has( "marque" ) ? item_ids : evaluation_ids ).add( row.getString( "id" ) );
			}
		}
		JSONObject out = new JSONObject();
		for ( Iterator<String> t = all.keys(); t.hasNext(); ) {
			String table = t.next();
			JSONArray rows = all.getJSONArray( table ), kept = new JSONArray();
			for ( int i = 0; i < rows.length(); i++ ) {
				JSONObject row = rows.getJSONObject( i );
				boolean keep = table.equals( "tests" ) ? test_ids.contains( row.getString( "id" ) )
					: row.has( "tests_id" ) ? test_ids.contains( row.getString( "tests_id" ) )
					: evaluation_ids.contains( row.optString( "evaluations_id" ) );
				if ( keep )
					kept.put( row );
			}
			out.put( table, kept );
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try ( ZipOutputStream zip = new ZipOutputStream( bytes ) ) {
			zip.putNextEntry( new ZipEntry( "tests/tests.json" ) );
			zip.write( out.toString().getBytes( "UTF-8" ) );
			for ( String id : item_ids ) {
				File picture = new File( data, "pictures/" + id + ".jpg" );
				if ( picture.isFile() ) {
					zip.putNextEntry( new ZipEntry( "tests/" + id + ".jpg" ) );
					zip.write( Files.readAllBytes( picture.toPath() ) );
				}
			}
		}
		reply( ex, 200, "application/zip", bytes.toByteArray() );
	}

	private void reply( HttpExchange ex, int status, String type, byte[] body ) throws IOException {
		ex.getResponseHeaders().set( "Content-Type", type );
		ex.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
		try ( OutputStream os = ex.getResponseBody() ) {
			os.write( body );
		}
	}
}
