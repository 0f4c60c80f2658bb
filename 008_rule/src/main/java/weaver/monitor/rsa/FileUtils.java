package weaver.monitor.rsa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Writes script files, as commons-io FileUtils does.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Replaces the file with the text; parent folders are created. */
    public static void writeStringToFile(File file, String data, Charset charset) throws IOException {
        org.apache.commons.io.FileUtils.writeStringToFile(file, data, charset, false);
    }
}
