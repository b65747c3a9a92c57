package app.ipc;

import app.parcel.CastSessionTask;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable that writes a lazily created callback binder into the parcel.
 */
public class ServiceBinderParcelable implements Parcelable {
    public AppearanceSettings binder;

    /**
     * CastSessionTask(19) is the creator used when a parcel holding this object is read back.
     */
    public static final Parcelable.Creator<ServiceBinderParcelable> CREATOR =
            new CastSessionTask(19);

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Locking on this means concurrent writes create only one binder, and every parcel written
        // afterwards carries that same binder.
        synchronized (this) {
            if (binder == null) {
                binder = new DialogShowListener(this);
            }
            dest.writeStrongBinder(binder.asBinder());
        }
    }

    public void onResult(int resultCode, Bundle resultData) {
        // No-op; subclasses may override to handle results.
    }
}
