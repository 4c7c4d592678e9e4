/*
 * A Parcelable with no state: writeToParcel writes nothing, and CREATOR builds a fresh instance
 * without reading anything. Every Message therefore comes through a parcel round trip unchanged.
 */
package app.net;

import android.os.Parcel;
import android.os.Parcelable;

/** A tag of a {@link ParcelData}. */
public final class Message implements Parcelable {
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel parcel) {
            // Reads nothing, matching writeToParcel, so the parcel position stays where the caller
            // left it.
            return new Message();
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
