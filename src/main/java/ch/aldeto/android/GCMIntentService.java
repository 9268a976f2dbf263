/*
 * Handles Google Cloud Messaging callbacks for the app. Errors are only logged. Each incoming
 * message is shown as a notification whose ticker and text come from the "message" extra and which
 * opens ActSplashScreen when tapped. Registration and unregistration IDs are passed on to
 * AppServerRegistrar.
 */
package ch.aldeto.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * A fixed ID means each new message replaces the notification left by the previous one.
	 */
	private final int NOTIFICATION_ID = 111;

	@Override
	protected void onError( Context c, String e ) {
		Log.d( "Bon a Savoir", "GCM error " + e );
	}

	@Override
	protected void onMessage(Context c, Intent i) {
		Log.d( "Bon a Savoir", "GCM message " + i.getDataString() );
		NotificationManager mgr = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		Bundle b = i.getExtras();
		NotificationCompat.Builder builder = new NotificationCompat.Builder( this );
		PendingIntent contentIntent = PendingIntent.getActivity( c, 0, new Intent( c, ActSplashScreen.class ), 0 );
		Notification notification = builder.setContentIntent( contentIntent ).setSmallIcon( R.drawable.ic_launcher )
		.setTicker( b.getString( "message" ) ).setWhen( System.currentTimeMillis() )
		.setContentTitle( getString( R.string.app_name ) ).setContentText( b.getString( "message" ) ).build();
		mgr.notify( NOTIFICATION_ID, notification );
	}

	@Override
	protected void onRegistered( Context c, String rid ) {
		Log.d( "Bon a Savoir", "GCM registered " + rid );
		// Each registration creates a new AppServerRegistrar bound to this service and hands it
		// the registration ID.
		new AppServerRegistrar( this ).register( rid );
	}

	@Override
	protected void onUnregistered( Context c, String rid ) {
		Log.d( "Bon a Savoir", "GCM unregistered " + rid );
		new AppServerRegistrar( this ).unregister( rid );
	}
}
