package weaver.monitor.robot.e10.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Unpacks a gzip log so its lines can be filtered by time (log download).
 */
public class UncompressFileGZIP {

    private static Logger logger = LogManager.getLogger(UncompressFileGZIP.class);

    private UncompressFileGZIP() {
    }

    /**
     * Unpacks the gzip file inFile into outFile and returns outFile; returns "" when inFile is
     * not gzip data or can't be read (nothing is left at outFile then), so the caller uses the
     * file as it is.
     */
    public static String doUncompressFile(String inFile, String outFile) {
        Path out = Paths.get(outFile);
        try (InputStream in = new GZIPInputStream(Files.newInputStream(Paths.get(inFile)))) {
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            return outFile;
        } catch (ZipException e) {
            logger.debug("not a gzip file: {}", inFile);
        } catch (IOException e) {
            logger.error("uncompress {} error", inFile, e);
        }
        try {
            Files.deleteIfExists(out);
        } catch (IOException ignored) {
        }
        return "";
    }
}
