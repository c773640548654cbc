/*
 * Holds the app's custom permission name as a nested string constant.
 */
package com.misalia.messeLeipzig;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.leipzigermesse.therapie.permission.C2D_MESSAGE";
	}
}
