/*
 * Runs as a started service that feeds the shared location state. While the service exists, one
 * listener is registered with both the GPS and network providers, and each fix either provider
 * reports is written into PubVar.GPS. Whichever provider reported last is what readers see.
 * Updates are removed in onDestroy.
 */
package com.priletia.vmscity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Listens to the GPS and network providers and hands every fix to PubVar.GPS.
 */
public class LocationService extends Service {

	LocationManager lm = null;

	/**
	 * This single instance is registered with both providers, so the one removeUpdates call in
	 * onDestroy stops both.
	 */
	private final LocationListener FixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			PubVar.GPS.SetGPSInfo(location.getLatitude(), location.getLongitude(), location.getProvider(), location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// A minimum time of 0 ms and a distance of 0 m ask for every fix the provider
			// produces. Both requests share one try block, so if the GPS request throws, the
			// network request is never made.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, FixListener);
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, FixListener);
		} catch (Exception e) {
			Logger.log("[LocationService]:[onCreate]: " + e.toString(), true);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// lm stays null only if the lookup in onCreate never completed.
			if (lm != null) {
				lm.removeUpdates(FixListener);
			}
		} catch (Exception e) {
			Logger.log("[LocationService]:[onDestroy]: " + e.toString(), true);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and has to be started instead.
		return null;
	}
}
