/*
 * Holds the player's permission name as a string constant.
 */
package com.motorola.videoplayer;

public final class Manifest {
	public static final class permission {

		public static final java.lang.String MOTO_DIVX = "android.permission.MOTO_DIVX";

	}
}
