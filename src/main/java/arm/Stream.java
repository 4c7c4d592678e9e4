package arm;

import android.os.Parcelable;

/** The parcelable type app.net.ParcelData's CREATOR is declared for. */
public interface Stream extends Parcelable {
}
