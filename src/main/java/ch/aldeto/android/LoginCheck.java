/*
 * Checks login credentials by requesting a URL on a background thread and mapping the HTTP status
 * to a listener call on the main thread. A 200 means accepted and a 403 means rejected; any other
 * status, or a failed request, is reported as an error.
 */
package ch.aldeto.android;

import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpException;

public class LoginCheck {
	// interface to communicate with activity
	public interface LoginCheckListener {
		public void onLoginOK();
		public void onLoginFailed();
		public void onError( Exception e );

	}
	
	// members
	private String url = null;
	private LoginCheckListener listener = null;
	
	public LoginCheck( String u ) {
		url = u;
	}

	public void setLoginCheckListener( LoginCheckListener l ) {
		listener = l;
	}
	
	/**
	 * Each call starts a new task with the constructor's URL, and the result goes to whichever
	 * listener is set when the request ends.
	 */
	public void checkLogin() {
		LoginChecker login_checker = new LoginChecker();
		login_checker.execute( url );
	}
	
	private class LoginChecker extends AsyncTask<String, Integer, AsyncTaskResult<Boolean>> {
		@Override
		protected AsyncTaskResult<Boolean> doInBackground( String... params ) {
			AsyncTaskResult<Boolean> result;
			try {
	    		OkHttpClient client = new OkHttpClient();
	    		Request request = new Request.Builder().url( params[0] ).build();
	    		Response response = client.newCall( request ).execute();
	    		int status = response.code();
	    		// Only the status code matters, so the response is closed before it is examined.
	    		response.close();
	    		switch ( status ) {
	    		case 200:
	    			result = new AsyncTaskResult<Boolean>( true ); // login OK
	    			break;
	    			
	    		case 403:
	    			result = new AsyncTaskResult<Boolean>( false ); // login failed
	    			break;
	    			
	    		// Any other status, for example 500, is reported through onError rather than
	    		// onLoginFailed.
	    		default:
				result = new AsyncTaskResult<Boolean>( new HttpException() ); // failed
	    		}
			} catch( Exception e ) {
				result = new AsyncTaskResult<Boolean>( e ); // failed
			}
			return result;
		}
		
		@Override
		protected void onPostExecute( AsyncTaskResult<Boolean> result ) {
			super.onPostExecute( result );
			if ( result.isError() ) {
				if ( listener != null )
					listener.onError( result.getError() );
			} else if ( result.getResult ().booleanValue() ) {
				if ( listener != null )
					listener.onLoginOK();
			} else {
				if ( listener != null )
					listener.onLoginFailed();
			}
		}
	}
}
