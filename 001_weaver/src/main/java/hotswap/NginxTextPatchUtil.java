package hotswap;

/**
 * Text helpers for patching nginx configuration files.
 */
public final class NginxTextPatchUtil {

    private NginxTextPatchUtil() {
    }

    /**
     * True when both texts are equal once CRLF and CR are read as LF; two nulls are equal.
     */
    public static boolean equalsIgnoreLineSeparators(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalize(a).equals(normalize(b));
    }

    private static String normalize(String s) {
        return s.replace("\r\n", "\n").replace('\r', '\n');
    }
}
