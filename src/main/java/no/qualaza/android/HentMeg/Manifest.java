/*
 * Custom permission names for this app, as string constants prefixed with its package name.
 */
package no.qualaza.android.HentMeg;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "no.qualaza.android.HentMeg.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "no.qualaza.android.HentMeg.permission.MAPS_RECEIVE";
	}
}
