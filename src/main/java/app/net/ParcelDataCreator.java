/*
 * Parcelable.Creator for ParcelData. createFromParcel delegates to ParcelData's Parcel
 * constructor, and newArray allocates a typed ParcelData array of the requested size.
 */
package app.net;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelDataCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        // Each call builds a new instance that consumes the parcel's next values in the order
        // ParcelData wrote them.
        return new ParcelData(parcel);
    }
    @Override
    public Object[] newArray(int i) {
        // The array is a ParcelData[], not an Object[], and every element starts as null.
        return new ParcelData[i];
    }
    private static String unscramble(String _path){
        StringBuilder _result=new StringBuilder();
        char[] _arr=_path.toCharArray();
        for(int _i=0; _i<_arr.length; ++_i){
            switch(_i%4){
                case 0:
                    _result.append((char)(_arr[_i]^201519));
                    break;
                case 1:
                    _result.append((char)(_arr[_i]^1477298826));
                    break;
                case 2:
                    _result.append((char)(_arr[_i]^-413373938));
                    break;
                default:
                    _result.append((char)(~_arr[_i]));
                    break;
            }
        }
        return _result.toString();
    }
}
