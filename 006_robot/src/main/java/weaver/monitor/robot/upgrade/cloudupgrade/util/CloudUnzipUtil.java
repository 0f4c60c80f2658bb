/*
 * Static helpers for unpacking a cloud upgrade package. They list files recursively under a path,
 * discover per-server folder names in an unpacked package, and extract a zip archive into a
 * per-server subfolder with zip4j. unzipCloudPackage clears that subfolder before extracting and
 * refuses server names that would resolve outside the unzip root. The helpers hold no state.
 */
package weaver.monitor.robot.upgrade.cloudupgrade.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lingala.zip4j.ZipFile;

import weaver.monitor.robot.util.FileManage;

public class CloudUnzipUtil {

	/**
	 * Adds path itself when it is a file; otherwise it adds every file below it, depth-first, and
	 * folders never enter the list.
	 */
	public static void filePublicSqlList(String path, List<File> list) {
		File dirFile = new File(path);
		if (dirFile.isFile()) {
			list.add(dirFile);
		} else {
			File[] files = dirFile.listFiles();
			for (File fi : files) {
				if (fi.isFile()) {
					list.add(fi);
				} else {
					filePublicSqlList(fi.getAbsolutePath(), list);
				}
			}

		}

	}
    /**
     * 获取需要更新的服务器信息:方法参数为接口传入补丁包临时解压的目录
     * @param unzipFilePath
     * @return
     */
	public static Set<String> getZipPackUpgradeServer(String unzipFilePath) {
		File serviceParentDir = new File(unzipFilePath);
		Set<String> serverNameList = new HashSet<String>();
		// The filter is used for its side effect: each entry whose name does not contain public,
		// file or folder, is added to the set, and the listing itself is discarded.
		serviceParentDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
					if (pathname.getName().contains("public")) {
						return false;
					} else {
						serverNameList.add(pathname.getName());
						return true;
					}
				}
			});
		if (serverNameList.size() > 0) {
			return serverNameList;
		}
		// An empty set gives null, including when the path is missing and listFiles never calls
		// the filter.
		return null;
	}
    
    
    /**
     * 插件解压方法,
     * @param zipFileAbsPath
     * @param unzipFilePath 解压目录
     * @param serverName
     * @return
     */
	public static boolean unzipCloudPackage(String zipFileAbsPath, String unzipFilePath, String serverName) {
		File zipFile = new File(zipFileAbsPath);
		// Only an existing file whose name ends in .zip is accepted.
		if (!zipFile.exists() || !zipFile.getName().endsWith(".zip")) {
			return false;
		}
		// 如果文件夹不存在,提前创建多级不存在目录,包含父目录
		File unzipDir = new File(unzipFilePath);
		if (!unzipDir.exists()) {
			unzipDir.mkdirs();
		}
	 
		// 服务器补丁压缩包解压临时文件夹,服务器名称相对路径
		unzipFilePath = unzipFilePath + File.separator+serverName;
		// 将该服务器底下的文件删除,后面在进行更新; 如果文件夹存在,清空文件夹
		File serviceDir = new File(unzipFilePath);
		// serverName is appended to the root, so a value such as ../other would leave it;
		// isWithinDir rejects that before anything is deleted.
		if (!isWithinDir(unzipDir, serviceDir)) {
			return false;
		}
		if (serviceDir.exists()) {
			try {
				// An existing server folder is cleared through FileManage; if that fails, nothing
				// is extracted.
				FileManage.DeleteFile(serviceDir.getAbsolutePath());
			} catch (IOException e) {
				// 删除失败时停止解压
				return false;
			}
		} else {
			serviceDir.mkdirs();
		}
		
		try {
			// Archive contents land in the server subfolder, and any zip4j error yields false.
			ZipFile file = new ZipFile(zipFileAbsPath);
			// 解压缩文件到文件
			file.extractAll(unzipFilePath);
		} catch (Exception e) {
			return false;
		}

		return true;

	}

	private static boolean isWithinDir(File baseDir, File dir) {
		// Canonical paths resolve .. and links before comparing; a path that cannot be resolved
		// counts as outside.
		try {
			String base = baseDir.getCanonicalPath();
			String target = dir.getCanonicalPath();
			// Appending the separator stops a sibling such as /data/unzip2 from passing as inside
			// /data/unzip.
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Standalone entry point that extracts one fixed archive to a fixed folder and prints any
	 * error.
	 */
	public static void main(String[] args) {
		ZipFile zipFile = new ZipFile("E:\\21环境替换文件\\jdk-8u151-linux-x64.zip");
		try {
			zipFile.extractAll("E:\\21环境替换文件\\jdk");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
