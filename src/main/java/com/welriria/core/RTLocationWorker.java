package com.welriria.core;

import android.content.Context;
import android.location.Location;

import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.core.GeofenceManager;
import app.core.ResortApp;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

/**
 * The hourly background check (GeofenceManager schedules it, with a network): the device's last
 * known location is applied to the resort's regions on the main thread, which updates the push
 * distance tag and may prompt to start tracking at the base area.
 */
public final class RTLocationWorker extends Worker {

	public RTLocationWorker(Context context, WorkerParameters parameters) {
		super(context, parameters);
	}

	@Override
	public Result doWork() {
		if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
			return Result.success();
		}
		try {
			Location location = Tasks.await(LocationServices.getFusedLocationProviderClient(getApplicationContext()).getLastLocation());
			if (location != null) {
				ResortApp.mainHandler.post(() -> GeofenceManager.getInstance().locationCallback.update(location));
			}
			return Result.success();
		} catch (Exception e) {
			return Result.retry();
		}
	}
}
