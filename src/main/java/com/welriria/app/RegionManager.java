/*
 * Receives geofence transition broadcasts and records them in GeofenceManager. The intent's extras
 * decide whether a GeofencingEvent is built at all. An enter or exit of localRegion stores the
 * transition as nearbyState and, when useCloud is off, refreshes the push distance tag. One on
 * baseRegion stores it as trackState and runs the tracking prompt check only when the value
 * changed. Without an event whose error code is -1, geofencesAdded is cleared.
 */
package com.welriria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.location.GeofencingEvent;

import app.core.GeofenceManager;
import app.core.PushManager;
import app.core.ResortApp;

import com.google.android.gms.internal.location.zzek;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.location.Geofence;

/** The resort's geofence regions; the system reports their transitions to RegionReceiver. */
public class RegionManager {

// Receives geofence transition broadcasts
public static class RegionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = null;
        if (intent != null) {
            // Missing extras read as -1, and the event check below accepts only an error code of
            // -1.
            int code = intent.getIntExtra("gms_error_code", -1);
            int transition = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
            ArrayList<zzek> geofences = null;
            // Transition values other than 1, 2 and 4 are mapped to -1.
            switch (transition) {
                case -1:
                    break;
                case 1:
                case 2:
                case 4:
                    break;
                default:
                    transition = -1;
            }
            // The geofence list arrives as serialized parcel bytes; each entry is unmarshalled
            // into a fresh Parcel, rewound to position 0 before reading, and recycled once the
            // geofence object is created.
            ArrayList<byte[]> geofenceParcels =
                    (ArrayList<byte[]>)intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
            if (geofenceParcels != null) {
                geofences = new ArrayList<>(geofenceParcels.size());
                for (int i = 0; i < geofenceParcels.size(); ++i) {
                    byte[] bytes = geofenceParcels.get(i);
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(bytes, 0, bytes.length);
                    parcel.setDataPosition(0);
                    zzek geofence = zzek.CREATOR.createFromParcel(parcel);
                    parcel.recycle();
                    geofences.add(geofence);
                }
            }
            Location tloc = (Location) intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");
            // The event is built only when the intent carried a geofence list or an error code; an
            // intent with neither leaves it null and reaches the reset branch.
            if (geofences != null || code != -1) {
                geofencingEvent = GeofencingEvent.fromIntent(intent);
            }
        }
        // process geofencing event
        if (geofencingEvent != null && geofencingEvent.getErrorCode() == -1) {
            // Case 1 has no statements of its own and falls through to case 2, so entering and
            // exiting run the same loop; other transitions do nothing and leave geofencesAdded as
            // it was.
            switch (geofencingEvent.getGeofenceTransition()) {
                case 1: {
                    // entered
                }
                case 2: {
                    // exited
                    for (Geofence triggered : geofencingEvent.getTriggeringGeofences()) {
                        // Each triggering geofence is matched by request id, so one event can
                        // update both localRegion and baseRegion state.
                        if (triggered.getRequestId().equals("localRegion")) {
                            GeofenceManager.nearbyState = geofencingEvent.getGeofenceTransition();
                            if (!ResortApp.useCloud) {
                                PushManager.getInstance().updateDistanceTag();
                            }
                        }
                        else if (triggered.getRequestId().equals("baseRegion")) {
                            // Comparing first means a repeated report of the same transition skips
                            // the tracking prompt check.
                            if (GeofenceManager.trackState != geofencingEvent.getGeofenceTransition()) {
                                GeofenceManager.trackState = geofencingEvent.getGeofenceTransition();
                                GeofenceManager.checkTrackPrompt(GeofenceManager.getInstance());
                            }
                        }
                    }
                }
            }
        }
        // no valid event: the geofences have to be added again
        else {
            GeofenceManager.geofencesAdded = false;
        }
    }

}
}
