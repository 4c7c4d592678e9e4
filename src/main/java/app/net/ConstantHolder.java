/*
 * Interface whose one constant is a shared ConstantDecoder; it also carries a private static
 * character unmasker, which requires a Java version that allows private interface methods.
 */
package app.net;

public interface ConstantHolder {
    /**
     * As an interface field it is implicitly public, static and final, and is created when the
     * interface is initialized.
     */
    ConstantHolder defaultInstance = new ConstantDecoder();

    private static String unscrambleCharsE(String in) {
        StringBuilder sb = new StringBuilder();
        char[] arr = in.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            // Position mod 4 selects one of three masks or a bitwise complement; each result is
            // cut to 16 bits by the char cast.
            switch (i % 4) {
                case 0:
                    sb.append((char) (arr[i] ^ 0x437C7));
                    break;
                case 1:
                    sb.append((char) (arr[i] ^ 0x5872B144));
                    break;
                case 2:
                    sb.append((char) (arr[i] ^ 0x87229D72));
                    break;
                default:
                    sb.append((char) ~arr[i]);
                    break;
            }
        }
        return sb.toString();
    }
}
