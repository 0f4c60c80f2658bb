/*
 * Static wrappers over two libraries: zt-zip's ZipUtil for entry checks, unpacking and single
 * folder or file packing, and zip4j's ZipFile for unzip and for packing several folders into one
 * archive. None of the methods keep state.
 */
package weaver.monitor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.zeroturnaround.zip.ZipUtil;

/**
 * Zip archives of the platform server (same behaviour as the agent's ZipUtils).
 */
public class ZipUtils {

    private ZipUtils() {
    }

    public static boolean containsEntry(final File zip, final String name) {
        return ZipUtil.containsEntry(zip, name);
    }

    public static void unpack(final File zip, final File outputDir) {
        ZipUtil.unpack(zip, outputDir);
    }

    public static void unpack(final InputStream is, final File outputDir) {
        ZipUtil.unpack(is, outputDir);
    }

    /** Extracts the whole archive into the folder, which is created when missing. */
    public static void unzip(final File zip, final String outputDir) {
        File dir = new File(outputDir);
        // The result of mkdirs is ignored. Any extraction failure, including a missing or corrupt
        // archive, surfaces as IllegalStateException carrying the archive path and the cause's
        // message.
        dir.mkdirs();
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.extractAll(dir.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException("unzip " + zip.getAbsolutePath() + " failed: " + e.getMessage(), e);
        }
    }

    /** Packs the folder's content (without the folder itself). */
    public static void packDir(final File rootDir, final File zip) {
        ZipUtil.pack(rootDir, zip);
    }

    /** Packs each folder, under its own name, into one archive. */
    public static void packDirs(final File[] rootDirs, final File zip) throws ZipException {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        parameters.setCompressionLevel(CompressionLevel.NORMAL);
        // zip4j adds entries to an archive that already exists at that path instead of replacing
        // it.
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (File rootDir : rootDirs) {
                zipFile.addFolder(rootDir, parameters);
            }
        } catch (ZipException e) {
            throw e;
        } catch (IOException e) {
            throw new ZipException(e);
        }
    }

    public static void packEntry(final File fileToPack, final File destZipFile) {
        ZipUtil.packEntry(fileToPack, destZipFile);
    }
}
