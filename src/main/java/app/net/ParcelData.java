/*
 * Parcelable holder for arrays of Entry, int ids and Message, plus a sequence number and a count.
 * writeToParcel writes them in a fixed order, and the Parcel constructor reads them back in that
 * same order. ParcelDataCreator, exposed as CREATOR, calls that constructor when Android rebuilds
 * an instance.
 */
package app.net;

import android.os.Parcel;
import android.os.Parcelable;

import arm.Stream;

public final class ParcelData implements Parcelable, Stream {
    public Entry[] entries;
    /**
     * Only the no-argument constructor leaves this at -1; an instance read from a parcel takes the
     * written value.
     */
    public int sequenceNumber = -1;
    public int[] ids;
    public Message[] tags;
    /**
     * Android finds this static CREATOR field to rebuild instances from a parcel.
     */
    public static final Creator<Stream> CREATOR = new ParcelDataCreator();
    public int count;
    public ParcelData() {}

    @Override
    public int describeContents() {
        // Returns 0 because nothing needing special marshalling, such as a file descriptor, is
        // reported.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the reads in the Parcel constructor, since swapping two calls
        // would misread every later field. Null arrays are written as null and come back as null.
        parcel.writeTypedArray(entries, i);
        parcel.writeIntArray(ids);
        parcel.writeTypedArray(tags, i);
        parcel.writeInt(sequenceNumber);
        parcel.writeInt(count);
    }
    public ParcelData(Parcel parcel){
        // Entries and tags are rebuilt through their own element CREATORs.
        entries=parcel.createTypedArray(Entry.CREATOR);
        ids=parcel.createIntArray();
        tags=parcel.createTypedArray(Message.CREATOR);
        sequenceNumber=parcel.readInt();
        count=parcel.readInt();
    }
    private static String unscramble(String _path){
        StringBuilder _result=new StringBuilder();
        char[] _arr=_path.toCharArray();
        for(int _i=0; _i<_arr.length; ++_i){
            switch(_i%4){
                case 0:
                    _result.append((char)(_arr[_i]^273927));
                    break;
                case 1:
                    _result.append((char)(_arr[_i]^1483826928));
                    break;
                case 2:
                    _result.append((char)(_arr[_i]^-2055326687));
                    break;
                default:
                    _result.append((char)(~_arr[_i]));
                    break;
            }
        }
        return _result.toString();
    }
}
