package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.zeroturnaround.zip.ZipUtil;

public class ZipUtils {

	public static boolean containsEntry(final File zip, final String name) {
		return ZipUtil.containsEntry(zip, name);
	}

	/**
	 * 
	 * 函数描述： 解压文件
	 * 
	 * @param zip
	 *            解压包
	 */
	public static void unpack(final File zip, final File outputDir) {
		ZipUtil.unpack(zip, outputDir);
	}

	public static void unpack(final InputStream is, final File outputDir) {
		ZipUtil.unpack(is, outputDir);
	}

	/**
	 * 
	 * 函数描述： 压缩文件夹
	 * 
	 * @param rootDir
	 *            文件夹
	 * @param zip
	 *            压缩包
	 */
	public static void packDir(final File rootDir, final File zip) {
		ZipUtil.pack(rootDir, zip);
	}

	/**
	 * Each folder in the array goes into the one archive through zip4j with deflate at normal
	 * level, unlike the single-folder packDir, which goes through zt-zip.
	 */
	public static void packDirs(final File[] rootDirs, final File zip)
			throws ZipException {

		ZipFile zipFile = new ZipFile(zip);

		// Initiate Zip Parameters which define various properties such
		// as compression method, etc.
		ZipParameters parameters = new ZipParameters();

		// set compression method to deflate compression
		parameters.setCompressionMethod(CompressionMethod.DEFLATE);

		// set compression level to normal compression
		parameters.setCompressionLevel(CompressionLevel.NORMAL);

		for (File rootDir : rootDirs) {
			// Add folder to the zip file
			zipFile.addFolder(rootDir, parameters);
		}

	}

	/**
	 * Each string becomes a File, so relative paths resolve against the working directory.
	 */
	public static void packDirs(final Collection<String> rootDirs,
			final File zip) throws ZipException {
		ZipFile zipFile = new ZipFile(zip);

		// Initiate Zip Parameters which define various properties such
		// as compression method, etc.
		ZipParameters parameters = new ZipParameters();

		// set compression method to deflate compression
		parameters.setCompressionMethod(CompressionMethod.DEFLATE);

		// set compression level to normal compression
		parameters.setCompressionLevel(CompressionLevel.NORMAL);

		for (String rootDir : rootDirs) {
			// Add folder to the zip file
			zipFile.addFolder(new File(rootDir), parameters);
		}
	}

	/**
	 * 
	 * 函数描述： 压缩文件
	 * 
	 * @param fileToPack
	 *            文件
	 * @param destZipFile
	 *            压缩包
	 */
	public static void packEntry(final File fileToPack, final File destZipFile) {
		ZipUtil.packEntry(fileToPack, destZipFile);
	}

	public static void packEntries(final File[] filesToPack,
			final File destZipFile) {
		ZipUtil.packEntries(filesToPack, destZipFile);
	}

	/**
	 * 
	 * 函数描述：增加文件
	 * 
	 * @param path
	 *            相对路径
	 * @param file
	 *            增加的文件
	 */
	public static void addEntry(File zip, String path, File file, File destZip) {
		// The path names the new entry inside the archive, and the result is written to destZip.
		ZipUtil.addEntry(zip, path, file, destZip);
	}

	/**
	 * Any IOException raised while closing is swallowed.
	 */
	public static void closeQuietly(java.util.zip.ZipFile zf) {
		ZipUtil.closeQuietly(zf);
	}

	public static void main(final String[] args) throws ZipException {
		File log = new File(
				"C:\\Users\\Administrator\\Desktop\\downlog2017-02-01\\sqlcount_2017-02-01.log");

		// Swaps the last four characters for ".zip", so "a.log" gives "a.zip" in the same folder;
		// a name shorter than four characters throws StringIndexOutOfBoundsException.
		ZipUtils.packEntry(log,
				new File(log.getParentFile(), log.getName()
						.substring(0, log.getName().length() - 4) + ".zip"));

		System.out.println(11);
	}
}
