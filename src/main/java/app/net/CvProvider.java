/*
 * Interface with a single abstract method that hands out a StringDecoders. Each implementer
 * chooses how the object is built.
 */
package app.net;

public interface CvProvider {
    /**
     * Callers obtain their StringDecoders only through this method. The interface itself says
     * nothing about caching or null results.
     */
    StringDecoders provide();
    private static String unscramble(String _path){
        StringBuilder _result=new StringBuilder();
        char[] _arr=_path.toCharArray();
        for(int _i=0; _i<_arr.length; ++_i){
            switch(_i%4){
                case 0:
                    _result.append((char)(_arr[_i]^268956));
                    break;
                case 1:
                    _result.append((char)(_arr[_i]^1483052454));
                    break;
                case 2:
                    _result.append((char)(_arr[_i]^2013254084));
                    break;
                default:
                    _result.append((char)(~_arr[_i]));
                    break;
            }
        }
        return _result.toString();
    }
}
