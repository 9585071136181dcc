/*
 * Stand-in for ARCore's availability check (stubs/android; ARCore is not served here): only the
 * members the app calls. This machine has no AR-capable device, so the answer is always
 * "not capable", which keeps the 3D map off.
 */
package com.google.ar.core;

import android.content.Context;

public final class ArCoreApk {

	public enum Availability {
		UNSUPPORTED_DEVICE_NOT_CAPABLE;

		public boolean isTransient() {
			return false;
		}

		public boolean isSupported() {
			return false;
		}
	}

	private static final ArCoreApk INSTANCE = new ArCoreApk();

	private ArCoreApk() {
	}

	public static ArCoreApk getInstance() {
		return INSTANCE;
	}

	public Availability checkAvailability(Context context) {
		return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
	}
}
