/*
 * Exposes the app's custom permission name as a string constant.
 */
package ch.aldeto.android;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "ch.aldeto.android.permission.C2D_MESSAGE";
	}
}
