package weaver.monitor.rsa;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charsets used when writing script files.
 */
public final class Charsets {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
