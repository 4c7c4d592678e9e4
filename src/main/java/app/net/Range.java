/*
 * Externalizable pair of ints, start and stop, written and read as two 4-byte ints in that order.
 * No rule relating start to stop is enforced anywhere.
 */
package app.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class Range implements Externalizable {
    public int start;
    public int stop;
    /**
     * Externalizable requires a public no-argument constructor, which deserialization calls before
     * readExternal fills the fields.
     */
    public Range(){}
    public Range(int start, int stop) {
        this.start = start;
        this.stop = stop;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // Reads in the same order writeExternal writes. A stream that ends early makes readInt
        // throw EOFException.
        start = in.readInt();
        stop = in.readInt();
    }
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes start then stop, the order readExternal expects.
        out.writeInt(start);
        out.writeInt(stop);
    }
    private static String unscramble(String _path){
        StringBuilder _result=new StringBuilder();
        char[] _arr=_path.toCharArray();
        for(int _i=0; _i<_arr.length; ++_i){
            switch(_i%4){
                case 0:
                    _result.append((char)(_arr[_i]^240987));
                    break;
                case 1:
                    _result.append((char)(_arr[_i]^1480967178));
                    break;
                case 2:
                    _result.append((char)(_arr[_i]^-390524941));
                    break;
                default:
                    _result.append((char)(~_arr[_i]));
                    break;
            }
        }
        return _result.toString();
    }
}
