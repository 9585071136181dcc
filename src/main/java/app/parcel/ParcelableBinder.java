/*
 * Travels through a Parcel as a binder rather than as data. On first write, writeToParcel creates
 * a ParcelCallbackStub around this object, caches it and writes its binder. onEvent is an
 * overridable no-op.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import creators.IndexedCreator;

public class ParcelableBinder implements Parcelable {
	public ParcelCallback binder;

	public void onEvent(int message, Bundle args) {
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		synchronized (this) {
			if (this.binder == null) {
				this.binder = new ParcelCallbackStub(this);
			}
			out.writeStrongBinder(this.binder.asBinder());
		}
	}

	public static final Parcelable.Creator<ParcelableBinder> CREATOR = new IndexedCreator(20);
}
