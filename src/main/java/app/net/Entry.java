/*
 * A Parcelable with no state: writeToParcel writes nothing and CREATOR builds a new Entry without
 * reading the parcel, so a round trip yields a fresh empty object.
 */
package app.net;

import android.os.Parcel;
import android.os.Parcelable;

/** An entry of a {@link ParcelData}. */
public final class Entry implements Parcelable {
    public static final Creator<Entry> CREATOR = new Creator<Entry>() {
        @Override
        public Entry createFromParcel(Parcel parcel) {
            return new Entry();
        }

        @Override
        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
