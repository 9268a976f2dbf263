/*
 * Stand-in for the push client library's GCMBaseIntentService, which no registry serves: the
 * IntentService that hands the push service's intents to the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService() {
		super( "GCMIntentService" );
	}

	protected abstract void onError( Context context, String error_id );

	protected abstract void onMessage( Context context, Intent intent );

	protected abstract void onRegistered( Context context, String registration_id );

	protected abstract void onUnregistered( Context context, String registration_id );

	@Override
	public final void onHandleIntent( Intent intent ) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ( ACTION_REGISTRATION.equals( action ) ) {
			String reg_id = intent.getStringExtra( "registration_id" );
			String error = intent.getStringExtra( "error" );
			if ( reg_id != null ) {
				GCMRegistrar.setRegistrationId( context, reg_id );
				onRegistered( context, reg_id );
			} else if ( intent.getStringExtra( "unregistered" ) != null ) {
				String old_id = GCMRegistrar.getRegistrationId( context );
				GCMRegistrar.setRegistrationId( context, "" );
				onUnregistered( context, old_id );
			} else if ( error != null ) {
				// In this stub every error goes straight to onError; the library first hands a
				// SERVICE_NOT_AVAILABLE error to onRecoverableError and may retry the
				// registration.
				onError( context, error );
			}
		} else if ( ACTION_RECEIVE.equals( action ) ) {
			onMessage( context, intent );
		}
	}
}
