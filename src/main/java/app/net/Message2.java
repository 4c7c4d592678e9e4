package app.net;

import android.os.Parcel;
import android.os.Parcelable;

/** A tag of a {@link ParcelData}. */
public final class Message2 implements Parcelable {
    public static final Creator<Message2> CREATOR = new Creator<Message2>() {
        @Override
        public Message2 createFromParcel(Parcel parcel) {
            return new Message2();
        }

        @Override
        public Message2[] newArray(int size) {
            return new Message2[size];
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
