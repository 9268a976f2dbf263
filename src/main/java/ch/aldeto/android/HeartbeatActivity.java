package ch.aldeto.android;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

// keep track of the Activity's foreground / background status
// status are:
//	- APP_STARTED: first Activity start
//	- APP_RUNNING: switching between Activities of the running application
//	- APP_FOREGROUNDED: application brought back from background

public class HeartbeatActivity extends Activity {
	/**
	 * Static so the state is shared by every activity that extends this class, not kept per
	 * instance.
	 */
	private static Handler heartbeat_handler = new Handler();
	private static Runnable heartbeat_runnable;
	private static final int HEARTBEAT_TIMEOUT = 1000;
	private static boolean heartbeat_ok = false;
	private static int start_counter = 0;
	
	public static final int APP_STARTED = 1;
	public static final int APP_RUNNING = 2;
	public static final int APP_FOREGROUNDED = 3;
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d( "Bon a Savoir", "HeartbeatActivity onStart()" );

		// clear the HEARTBEAT handler: this start is not a foreground
		heartbeat_handler.removeCallbacks( heartbeat_runnable );
		
		start_counter++;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d( "Bon a Savoir", "HeartbeatActivity onPause()" );
		
		// activity is on pause: heartbeat is ok
		heartbeat_ok = true;
		
		// set a runnable to reset HEARTBEAT, in case we're going in background
		heartbeat_runnable = new Runnable() {
			@Override
			public void run() {
				heartbeat_ok = false;
			}
		};
		// If no activity starts within 1000 ms, heartbeat_ok turns false and the next start is
		// reported as APP_FOREGROUNDED.
		heartbeat_handler.postDelayed( heartbeat_runnable, HEARTBEAT_TIMEOUT ); 
	}
	
	public int getAppRunningStatus() {
		int app_status;
		
		// start_counter only grows, so APP_STARTED is reported only on the first onStart of the
		// process.
		if ( start_counter == 1 ) // first activity to start
			app_status = APP_STARTED;
		else if ( heartbeat_ok ) // heartbeat still alive = Application running
			app_status = APP_RUNNING;
		else // heartbeat timeout expired = back from background
			app_status = APP_FOREGROUNDED;
		
		return app_status;
	}
}
