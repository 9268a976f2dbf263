/*
 * Stand-in for the push client library's GCMRegistrar, which no registry serves. Written from
 * the app's calls only: the device check, the stored registration id and the registration
 * request handed to the push service (Google's services package).
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar {
	public static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
	public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Fails on a device without Google's services package, which carries the push service. */
	public static void checkDevice( Context context ) {
		try {
			context.getPackageManager().getPackageInfo( PUSH_SERVICE_PACKAGE, 0 );
		} catch ( PackageManager.NameNotFoundException e ) {
			throw new IllegalStateException( "Device does not have package " + PUSH_SERVICE_PACKAGE );
		}
	}

	/** The stored registration id, "" until the push service has registered the device. */
	public static String getRegistrationId( Context context ) {
		// The stored id is returned as is, unlike the library, which gives "" once the app's
		// version has changed.
		return preferences( context ).getString( PROPERTY_REG_ID, "" );
	}

	/** Asks the push service to register this app for the given senders; the answer comes to GCMBaseIntentService. */
	public static void register( Context context, String... sender_ids ) {
		StringBuilder senders = new StringBuilder();
		for ( String id : sender_ids ) {
			if ( senders.length() > 0 )
				senders.append( ',' );
			senders.append( id );
		}
		Intent intent = new Intent( ACTION_REGISTER );
		intent.setPackage( PUSH_SERVICE_PACKAGE );
		intent.putExtra( "app", PendingIntent.getBroadcast( context, 0, new Intent(), 0 ) );
		intent.putExtra( "sender", senders.toString() );
		context.startService( intent );
	}

	static void setRegistrationId( Context context, String reg_id ) {
		preferences( context ).edit().putString( PROPERTY_REG_ID, reg_id ).commit();
	}

	private static SharedPreferences preferences( Context context ) {
		return context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
	}
}
