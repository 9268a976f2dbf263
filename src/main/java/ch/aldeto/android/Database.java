/*
 * Installs a test database in three asynchronous stages chained through callbacks: download a zip
 * over HTTP, extract it under the data path, then load a JSON file of tables into SQLite. Each
 * stage runs in an AsyncTask, and on success its onPostExecute starts the next stage on the main
 * thread. Stages report start, progress, finish and errors to an optional UpdateListener. Before a
 * stage starts, the code checks whether that stage's output file is already on disk and skips
 * ahead if so, so a run left partway resumes from the remaining zip or JSON file. The zip and the
 * JSON file are deleted once the stage reading them ends, whether or not it succeeded, and a
 * separate reset path removes the database, two stored preferences and the extracted files.
 */
package ch.aldeto.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.security.auth.login.LoginException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Database {
	// interface to communicate with activity
	public interface UpdateListener {
		/**
		 * Each stage reports Started, then Progress with done/total counts, then Finished; all
		 * calls come from AsyncTask callbacks on the main thread.
		 */
		public void onDownloadStarted();
		public void onDownloadProgress( int done, int total );
		public void onDownloadFinished();
		public void onUnzipStarted();
		public void onUnzipProgress( int done, int total );
		public void onUnzipFinished();
		public void onInstallStarted();
		public void onInstallProgress( int done, int total );
		public void onInstallFinished();
		/**
		 * Called instead of starting the next stage; for downloads it follows onDownloadFinished,
		 * while for unzip and install no Finished call comes before it.
		 */
		public void onError( Exception e );
	}

	// members
	private UpdateListener listener = null;
	private Context context;
	private String url = null;
	private String data_path = null;
	private String zip_path = null;
	private String json_path = null;
	
	/**
	 * dpath is joined to file names by plain concatenation, so it must end with a separator:
	 * "/data/app/" gives zip_path "/data/app/tests.zip" and json_path
	 * "/data/app/tests/tests.json".
	 */
	public Database( Context c, String dpath ) {
		context = c;
		data_path = dpath;
		zip_path = data_path + "tests.zip";
		// The zip is expected to extract to a tests/ folder holding tests.json, because populateDB
		// looks only at this path.
		json_path = data_path + "tests/tests.json";
	}
	
	public void setUpdateListener( UpdateListener l ) {
		listener = l;
	}
	
	// entry point for the DB update process
	public void update( String u ) {
		// The URL is kept in a field because downloadTests reads it later, and it is used only
		// when no zip is already on disk.
		url = u;
		downloadTests();
	}
	
	// download the tests file
	private void downloadTests() {
		// An existing zip, for example one from an earlier run that stopped before extraction, is
		// reused without downloading again.
		File zip = new File( zip_path );
		if ( zip.exists() )
			unzipTests();
		else {
			DownloadFile download_file = new DownloadFile();
			download_file.execute( url, zip_path );
		}
	}
	
	// class to download the tests files
	private class DownloadFile extends AsyncTask<String, Integer, AsyncTaskResult<Integer>> {
		private File zip_file;
		@Override
		protected AsyncTaskResult<Integer> doInBackground(String... param) {
			int total_bytes = 0;
			try {
				zip_file = new File( param[1] );
				OkHttpClient client = new OkHttpClient();
	    		// Setting Accept-Encoding explicitly stops OkHttp from requesting gzip and
	    		// decompressing it transparently, so the bytes written match the Content-Length
	    		// used as the progress total.
	    		Request request = new Request.Builder().header( "Accept-Encoding", "" ).url( param[0] ).build();
	    		Response response = client.newCall( request ).execute();
	    		int status = response.code();
	    		switch ( status ) {
	    		case HttpURLConnection.HTTP_OK:
	    			byte buffer[] = new byte[ 8192 ];
	    			ResponseBody entity = response.body();
	    			// contentLength() is -1 when the server sends no length, so the listener may
	    			// receive -1 as the total.
	    			int file_size = (int) entity.contentLength();
	    			InputStream input = entity.byteStream();
	    			OutputStream output = new FileOutputStream( zip_file );
	    			int read_bytes;
	    			// Loops until read() returns -1; a zero-byte body leaves total_bytes at 0,
	    			// which onPostExecute treats as an empty zip.
	    			while ( ( read_bytes = input.read( buffer ) ) >= 0 ) {
	    				output.write( buffer, 0, read_bytes );
	    				// The same value is published as progress and returned as the size.
	    				total_bytes += read_bytes;
	    				if ( !isCancelled() )
	    					publishProgress( total_bytes, file_size );
	    			}
	    			output.flush();
	    			output.close();
	    			input.close();
	    			entity.close();
	    			response.close();
	    			break;
	    			
	    		// A 403 becomes a LoginException so the listener can tell a rejected login from
	    		// other HTTP failures, which become HttpException.
	    		case HttpURLConnection.HTTP_FORBIDDEN:
				response.close();
				return new AsyncTaskResult<Integer>( new LoginException() );
				
	    		default:
				response.close();
				return new AsyncTaskResult<Integer>( new HttpException() );
	    		}
			} catch( Exception e ) {
				// Failures are returned as the result rather than thrown, so onPostExecute can
				// report them on the main thread.
				return new AsyncTaskResult<Integer>( e );
			}
			return new AsyncTaskResult<Integer>( total_bytes );
		}
		
		@Override
		protected void onPreExecute() {
			if ( listener != null )
				listener.onDownloadStarted();
		}
		
		@Override
		protected void onProgressUpdate( Integer... progress ) {
			if ( listener != null )
				listener.onDownloadProgress( progress[0], progress[1] );
		}
		
		@Override
		protected void onPostExecute( AsyncTaskResult<Integer> result ) {
			// onDownloadFinished fires whether or not the download failed.
			if ( listener != null )
				listener.onDownloadFinished();
			if ( result.isError() ) {
				if ( listener != null )
					listener.onError( result.getError() );
			} else {
				int size = result.getResult().intValue();
				// An empty body means there is nothing to install. The file is removed so the next
				// update downloads again, and the listener gets onInstallFinished directly,
				// skipping the unzip and install callbacks.
				if ( size == 0 ) { // empty zip file
					zip_file.delete();
					if ( listener != null )
						listener.onInstallFinished();
				} else
					unzipTests();
			}
		}
	}
	
	// unzip tests file
	private void unzipTests() {
		// A tests.json already on disk means extraction happened earlier, so loading starts
		// directly.
		File json = new File( json_path );
		if ( json.exists() )
			populateDB();
		else {
			UnzipFile unzip_file = new UnzipFile();
			unzip_file.execute( zip_path, data_path );
		}
	}
	
	// class used to unzip the downloaded file
	private class UnzipFile extends AsyncTask<String, Integer, AsyncTaskResult<Integer>> {
		private File zip_file;
		@Override
		protected AsyncTaskResult<Integer> doInBackground(String... param) {
			int total_files = 0;
			try {
				zip_file = new File( param[0] );
				String out_path = param[1];
				ZipFile zf = new ZipFile( zip_file );
				InputStream input;
				byte buffer[] = new byte[ 8192 ];
				int unzipped_files = 0;
				total_files = zf.size();
				for ( Enumeration<? extends ZipEntry> zes = zf.entries(); zes.hasMoreElements(); ) {
					ZipEntry ze = zes.nextElement();
					// Entry names are appended to out_path directly and checked before anything is
					// written.
					String path = out_path + ze.getName();
					checkInsideDir( out_path, path );
					// The count is posted before the entry is written and then incremented, so for
					// 3 entries the listener sees 0/3, 1/3 and 2/3, never 3/3.
					if ( !isCancelled() )
						publishProgress( unzipped_files++, total_files );
					if ( ze.isDirectory() )
						dirChecker( path );
					else {
						// Parent directories are created first because FileOutputStream fails when
						// they are missing, and a zip need not list its directory entries.
						dirChecker( path.substring( 0, path.lastIndexOf( '/' ) ) );
						input = zf.getInputStream( ze );
						FileOutputStream output = new FileOutputStream( path );
						int read_bytes;
						while ( ( read_bytes = input.read( buffer ) ) != -1 )
							output.write( buffer, 0, read_bytes );
						input.close();
						output.close();
					}
				}
				zf.close();
			} catch ( Exception e ) {
				return new AsyncTaskResult<Integer>( e );
			}
			return new AsyncTaskResult<Integer>( total_files );
		}
		
		/**
		 * Resolves both paths with getCanonicalPath, which removes .. segments, and throws unless
		 * the entry is the base itself or lies under it. With base /data/app, entry ../x resolves
		 * to /data/x and fails the whole extraction. The trailing separator keeps a sibling such
		 * as /data/app2 from passing as inside.
		 */
		private void checkInsideDir( String dir, String path ) throws IOException {
			String base = new File( dir ).getCanonicalPath();
			String target = new File( path ).getCanonicalPath();
			String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
			if ( !target.equals( base ) && !target.startsWith( prefix ) )
				throw new IOException( "Zip entry outside of target directory: " + path );
		}
		
		/**
		 * mkdirs creates every missing ancestor at once.
		 */
		private void dirChecker( String dir ) {
			File f = new File( dir );
			if ( !f.isDirectory() )
				f.mkdirs();
		}
		
		@Override
		protected void onPreExecute() {
			if ( listener != null )
				listener.onUnzipStarted();
		}
		
		@Override
		protected void onProgressUpdate( Integer... progress ) {
			if ( listener != null )
				listener.onUnzipProgress( progress[0], progress[1] );
		}
		
		@Override
		protected void onPostExecute( AsyncTaskResult<Integer> result ) {
			// The zip is removed whether extraction succeeded or not, so after an error the next
			// update downloads it again; files already extracted stay in place.
			zip_file.delete(); // delete zip file
			if ( result.isError() ) {
				if ( listener != null )
					listener.onError( result.getError() );
			} else {
				if ( listener != null )
					listener.onUnzipFinished();
				populateDB();
			}
		}
	}
	
	// populate database with data from JSON file
	private void populateDB() {
		// Without a tests.json there is nothing to load, and the process is reported as finished;
		// this also covers a zip that held no such file.
		File json = new File( json_path );
		if ( !json.exists() ) {
			if ( listener != null )
				listener.onInstallFinished();
		} else {
			PopulateData populate_data = new PopulateData();
			populate_data.execute( json_path );
		}
	}
	
	// class used to populate the database with data from JSON file
	private class PopulateData extends AsyncTask<String, Integer, AsyncTaskResult<Integer>> {
		/**
		 * The database is opened when the task object is built, on the thread calling populateDB,
		 * and closed in doInBackground's finally block whatever the outcome.
		 */
		private SQLiteDatabase db = new DBOpenHelper( context ).getWritableDatabase();
		private File json_file;
		
		@Override
		protected AsyncTaskResult<Integer> doInBackground( String... param ) {
			int total_tables = 0;
			try {
				json_file = new File( param[0] );
				
				// read data from JSON file
				FileInputStream is = new FileInputStream( json_file );
				byte buffer[] = new byte[8192];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int read_bytes;
				while ( ( read_bytes = is.read( buffer ) ) != -1 )
					bytes.write( buffer, 0, read_bytes );
				is.close();
				// The whole file is held in memory and decoded as UTF-8 before parsing.
				String json = bytes.toString( "UTF-8" );
				
				// iterate on all tables
				JSONObject data = new JSONObject( json );
				total_tables = data.length();
				int tables_done = 0;
				for ( Iterator<String> tables = data.keys(); tables.hasNext(); ) {
					String table = tables.next();
					// As in the unzip stage, progress is posted before each table, so it runs from
					// 0 to total-1.
					if ( !isCancelled() )
						publishProgress( tables_done++, total_tables );
					JSONArray rows = data.getJSONArray( table );
					populateTable( table, rows );
				}
			} catch ( FileNotFoundException e ) {
				e.printStackTrace();
				return new AsyncTaskResult<Integer>( new Exception( "JSON file not found" ) );
				
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
				return new AsyncTaskResult<Integer>( new Exception( "Error converting JSON file" ) );
				
			} catch ( IOException e ) {
				e.printStackTrace();
				return new AsyncTaskResult<Integer>( new Exception( "Error reading JSON file" ) );
				
			} catch( JSONException e ) {
				e.printStackTrace();
				return new AsyncTaskResult<Integer>( new Exception( "Error parsing JSON file" ) );
				
			} catch( SQLException e ) {
				e.printStackTrace();
				return new AsyncTaskResult<Integer>( new Exception( "Error writing database" ) );
				
			} finally {
				db.close();
			}
			return new AsyncTaskResult<Integer>( total_tables );
		}
		
		@Override
		protected void onPreExecute() {
			if ( listener != null )
				listener.onInstallStarted();
		}
		
		@Override
		protected void onProgressUpdate( Integer... progress ) {
			if ( listener != null )
				listener.onInstallProgress( progress[0], progress[1] );
		}
		
		@Override
		protected void onPostExecute( AsyncTaskResult<Integer> result ) {
			// The JSON file is deleted even after an error, and the zip is already gone, so the
			// next update starts with a fresh download.
			json_file.delete();
			if ( result.isError() ) {
				if ( listener != null )
					listener.onError( result.getError() );
			} else if ( listener != null )
				listener.onInstallFinished();
		}
		
		/**
		 * Builds one insert from the keys of the first row and runs it for every row in a single
		 * transaction. It returns the rows inserted, or 0 for an empty array or a constraint
		 * failure. For first row {"id":"1","text":"a"} in table q the statement is insert into q
		 * (id, text) values (?, ?).
		 */
		private int populateTable( String table, JSONArray rows ) throws JSONException {
			int count = 0;
			if ( rows.length() > 0 ) {
				// build insert SQL statement
				String columns = "";
				String values = "";
				String comma = "";
				JSONObject row = rows.getJSONObject( 0 );
				for ( Iterator<String> keys = row.keys(); keys.hasNext(); ) {
					String key = keys.next();
					columns += comma + key;
					values += comma + "?";
					comma = ", ";
				}
				SQLiteStatement st = db.compileStatement( "insert into " + table + " ("+ columns + ") values ("+values+")" );
				
				// start a transaction
				db.beginTransaction();
				try {
					// loop on all rows
					Iterator<String> keys;
					for ( int i = 0; i < rows.length(); i++ ) {
						// build SQL statement and execute it
						row = rows.getJSONObject( i );
						keys = row.keys();
						int bind = 1;
						// Values are bound by position, in the order each row yields its keys, and
						// always as strings. They match the columns only when every row has the
						// same keys in the same order as row 0.
						while ( keys.hasNext() ) {
							String key = keys.next();
							st.bindString( bind++, row.getString( key ) );
						}
						st.executeInsert();
						count++;
					}
					// This is reached only after every row is inserted. endTransaction in the
					// finally block commits when this flag is set and rolls back otherwise,
					// including when a JSONException escapes, so each table is loaded whole or not
					// at all.
					db.setTransactionSuccessful();
					
				// constraint violation: transaction rolled back, nothing counted
				} catch ( SQLiteConstraintException e ) {
					e.printStackTrace();
					count = 0;
				} finally {
					st.close();
					db.endTransaction();
				}
			}
			return count;
		}
	}
	
	// remove DB, stored login data and downloaded files
	public void resetToFreeTests() {
		context.deleteDatabase( DBOpenHelper.DATABASE_NAME );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove( "password" );
		edit.remove( "lastdate" );
		edit.commit();
		DeleteFiles delete_files = new DeleteFiles();
		delete_files.execute( data_path + "tests", zip_path );
	}
	
	// delete all files recursively
	private class DeleteFiles extends AsyncTask<String, Void, Void> {
		/**
		 * Deletes children before their directory because File.delete removes only empty
		 * directories; paths that do not exist are ignored.
		 */
		void rmRecursive( File file_or_dir ) {
			if ( file_or_dir.exists() ) {
				if ( file_or_dir.isDirectory() ) {
					File children[] = file_or_dir.listFiles();
					for ( File f : children )
						rmRecursive( f );
				}
				file_or_dir.delete();
			}
		}
		@Override
		protected Void doInBackground( String... params ) {
			for ( String path : params )
				rmRecursive( new File( path ) );
			return null;
		}
		
	}
}
