/*
 * Holds the name of the custom maps-receive permission as a constant for use in code.
 */
package com.alroza.runsafe;

public final class Manifest
{
	public static final class permission
	{
		public static final String MAPS_RECEIVE = "com.alroza.runsafe.locationapi.maps.permission.MAPS_RECEIVE";
	}
}
